/*
 * Stores the chosen ScanFormat in private SharedPreferences and exposes it as a StateFlow, which
 * changes as soon as a new format is set. It also reduces a scanned string to the key used for
 * comparison.
 */
package com.ixvirel.scanner.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsRepository(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _scanFormat = MutableStateFlow(loadFormat())
    val scanFormat: StateFlow<ScanFormat> = _scanFormat.asStateFlow()

    fun setScanFormat(format: ScanFormat) {
        prefs.edit().putString(KEY_SCAN_FORMAT, format.name).apply()
        _scanFormat.value = format
    }

    private fun loadFormat(): ScanFormat {
        val name = prefs.getString(KEY_SCAN_FORMAT, "DATA_MATRIX")
        // An unknown stored name makes valueOf throw, and that case falls back to DATA_MATRIX, the
        // same value used when nothing is stored.
        return runCatching { ScanFormat.valueOf(name!!) }.getOrDefault(ScanFormat.DATA_MATRIX)
    }

    companion object {
        private const val PREFS_NAME = "stamper_settings"
        private const val KEY_SCAN_FORMAT = "scan_format"
    }
}

/**
 * Returns only the portion before the first `/`, trimmed, for comparison.
 */
fun normalizeForCompare(raw: String): String {
    val trimmed = raw.trim()
    val slash = trimmed.indexOf('/')
    // Example: "  AB12 / 7 " becomes "AB12", and "/x" gives an empty key; text with no slash is
    // only trimmed.
    return if (slash >= 0) trimmed.substring(0, slash).trim() else trimmed
}

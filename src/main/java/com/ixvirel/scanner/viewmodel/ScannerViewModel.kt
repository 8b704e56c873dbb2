package com.ixvirel.scanner.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvirel.scanner.StamperApp
import com.ixvirel.scanner.audio.SoundPoolHelper
import com.ixvirel.scanner.data.MismatchLog
import com.ixvirel.scanner.data.MismatchRepository
import com.ixvirel.scanner.settings.ScanFormat
import com.ixvirel.scanner.settings.SettingsRepository
import com.ixvirel.scanner.settings.normalizeForCompare
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds all scanner + history state.
 *
 * Core state machine:
 *   FIRST  -> user scans first serial; we remember and move to SECOND
 *   SECOND -> user scans second serial; we compare the normalized keys
 *             - match    -> MATCH feedback
 *             - mismatch -> MISMATCH feedback AND log to the repository
 *
 * After each comparison the pair is reset after a short delay.
 */
class ScannerViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: MismatchRepository =
        (application as StamperApp).repository

    private val settings = SettingsRepository(application)

    private val _uiState = MutableStateFlow(ScannerUiState(scanFormat = settings.scanFormat.value))
    val uiState: StateFlow<ScannerUiState> = _uiState.asStateFlow()

    /** Mismatch records for the history screen. */
    val mismatches: StateFlow<List<MismatchLog>> =
        repository.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Guards against duplicate detections of the same barcode within a short window. */
    private var lastAcceptedCompareKey: String? = null
    private var lastAcceptedAt: Long = 0L

    private var cooldownJob: Job? = null
    private var armTimeoutJob: Job? = null

    private val soundHelper = SoundPoolHelper(application)

    init {
        // Keep ui state reflecting persisted settings (scan format).
        viewModelScope.launch {
            settings.scanFormat.collect { format ->
                _uiState.update { it.copy(scanFormat = format) }
            }
        }
    }

    fun setScanFormat(format: ScanFormat) {
        settings.setScanFormat(format)
        // Reset scan workflow when the format changes.
        resetPairKeepingFormat(format)
    }

    /**
     * Arms the scanner. An auto-timeout disarms it if nothing arrives in time.
     */

    fun armScan() {
        val s = _uiState.value
        if (!s.scanningEnabled) return
        if (s.armed) return // already armed

        // Cancels any stale timeout so an earlier job cannot disarm this new arming early.
        armTimeoutJob?.cancel()
        _uiState.update { it.copy(armed = true) }

        armTimeoutJob = viewModelScope.launch {
            delay(ARM_TIMEOUT_MS)
            _uiState.update { it.copy(armed = false) }
        }
    }


    fun disarmScan() {
        armTimeoutJob?.cancel()
        _uiState.update { it.copy(armed = false) }
    }

    fun onBarcodeDetected(raw: String) {
        val compareKey = normalizeForCompare(raw)
        if (compareKey.isEmpty()) return

        // Debounce: ignore repeated detections of the same value in quick succession.
        val now = System.currentTimeMillis()
        // The debounce check runs before the analysisActive check, so ignored detections never
        // refresh lastAcceptedAt and cannot stretch the 900 ms window.
        if (compareKey == lastAcceptedCompareKey && (now - lastAcceptedAt) < DEBOUNCE_MS) return

        val state = _uiState.value
        // analysisActive is set to false once a pair is compared, so further scans are ignored
        // until resetPair restores the default state.
        if (!state.analysisActive) return

        // The key and time are recorded only for detections that pass both guards.
        lastAcceptedCompareKey = compareKey
        lastAcceptedAt = now

        disarmScan()

        when (state.step) {
            ScanStep.FIRST -> {
                _uiState.update {
                    it.copy(
                        step = ScanStep.SECOND,
                        firstValue = raw,
                        firstCompareKey = compareKey,
                        feedback = FeedbackKind.NONE,
                        armed = false
                    )
                }
            }

            ScanStep.SECOND -> {
                // A SECOND step without a stored first value drops the scan, although it has
                // already been recorded for debouncing and the scanner is disarmed.
                val firstRaw = state.firstValue ?: return
                // Falls back to normalizing the stored raw value when no key was saved, so both
                // sides are always compared in normalized form.
                val firstKey = state.firstCompareKey ?: normalizeForCompare(firstRaw)

                val match = firstKey == compareKey
                if (match) {
                    soundHelper.playSuccess()
                    _uiState.update {
                        it.copy(
                            feedback = FeedbackKind.MATCH,
                            lastComparedFirst = firstKey,
                            lastComparedSecond = compareKey,
                            scanningEnabled = false,
                            armed = false
                        )
                    }
                } else {
                    soundHelper.playError()
                    // Log mismatch automatically.
                    viewModelScope.launch {
                        // Logging runs in its own coroutine, so the MISMATCH feedback is shown
                        // without waiting for the write.
                        repository.logMismatch(firstKey, compareKey)
                    }
                    _uiState.update {
                        it.copy(
                            feedback = FeedbackKind.MISMATCH,
                            lastComparedFirst = firstKey,
                            lastComparedSecond = compareKey,
                            scanningEnabled = false,
                            armed = false
                        )
                    }
                }

                // After a short pause we reset for the next pair.
                scheduleReset()
            }
        }
    }

    private fun scheduleReset() {
        // Cancelling first leaves at most one pending reset, so a later comparison restarts the
        // 1.2 s pause.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            delay(RESET_DELAY_MS)
            // Reset the workflow for the next pair.
            resetPair()
        }
    }

    fun resetPair() {
        resetPairKeepingFormat(_uiState.value.scanFormat)
    }

    private fun resetPairKeepingFormat(format: ScanFormat) {
        cooldownJob?.cancel()
        armTimeoutJob?.cancel()
        // Clearing the key lets the same barcode be accepted right after a reset; lastAcceptedAt
        // can stay stale because the key check fails first.
        lastAcceptedCompareKey = null
        // Replaces the whole state with defaults, so only the scan format survives a reset.
        _uiState.value = ScannerUiState(scanFormat = format)
    }

    /** Delete all stored mismatch records. */
    fun clearHistory() {
        viewModelScope.launch { repository.clearAll() }
    }

    /**
     * Builds a CSV string of the current history.
     */
    suspend fun exportCsv(): String {
        val items = repository.getAll()
        val sb = StringBuilder()
        sb.appendLine("timestamp,first_scanned_value,second_scanned_value")
        for (m in items) {
            sb.append(m.timestamp).append(',')
                .append(escapeCsv(m.firstScannedValue)).append(',')
                .append(escapeCsv(m.secondScannedValue))
                .appendLine()
        }
        return sb.toString()
    }

    // Quotes a field only when it contains a comma, quote or newline; inner quotes are doubled.
    private fun escapeCsv(value: String): String {
        val needsQuotes = value.contains(',') || value.contains('"') || value.contains('\n')
        // For example, a,"b" becomes "a,""b""".
        val escaped = value.replace("\"", "\"\"")
        return if (needsQuotes) "\"" + escaped + "\"" else escaped
    }

    override fun onCleared() {
        super.onCleared()
        cooldownJob?.cancel()
        armTimeoutJob?.cancel()
        soundHelper.release()
    }

    companion object {
        private const val RESET_DELAY_MS = 1_200L
        private const val DEBOUNCE_MS = 900L
        private const val ARM_TIMEOUT_MS = 8_000L
    }
}

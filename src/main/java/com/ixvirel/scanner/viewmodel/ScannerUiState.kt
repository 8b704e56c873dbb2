/*
 * Immutable snapshot of scanner state, with a default Data Matrix format.
 */
package com.ixvirel.scanner.viewmodel

import com.ixvirel.scanner.settings.ScanFormat

/**
 * armed defaults to false, so analysisActive stays false until armed is set, even though
 * scanningEnabled starts true.
 */
data class ScannerUiState(
    val step: ScanStep = ScanStep.FIRST,
    val firstValue: String? = null,
    val firstCompareKey: String? = null,
    val feedback: FeedbackKind = FeedbackKind.NONE,
    val lastComparedFirst: String? = null,
    val lastComparedSecond: String? = null,
    val scanningEnabled: Boolean = true,
    val armed: Boolean = false,
    val scanFormat: ScanFormat = ScanFormat.DATA_MATRIX,
) {
    /** True when scanning is enabled and armed. */
    val analysisActive: Boolean get() = scanningEnabled && armed
}

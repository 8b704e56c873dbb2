/*
 * Maps each of three scan modes to the ML Kit barcode format constants a detector should accept,
 * and gives each mode a long and a short text label.
 */
package com.ixvirel.scanner.settings

import com.google.mlkit.vision.barcode.common.Barcode

enum class ScanFormat {
    BARCODE,
    QR,
    DATA_MATRIX;

    fun mlKitFormats(): IntArray = when (this) {
        // BARCODE enables nine linear symbologies together, so choosing this one setting accepts
        // any of them.
        BARCODE -> intArrayOf(
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR,
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_ITF,
        )
        QR -> intArrayOf(Barcode.FORMAT_QR_CODE)
        DATA_MATRIX -> intArrayOf(Barcode.FORMAT_DATA_MATRIX)
    }

    fun displayName(): String = when (this) {
        BARCODE -> "Barcode (1D)"
        QR -> "QR Code"
        DATA_MATRIX -> "Data Matrix"
    }

    fun shortLabel(): String = when (this) {
        BARCODE -> "Barcode"
        QR -> "QR"
        DATA_MATRIX -> "Data Matrix"
    }
}

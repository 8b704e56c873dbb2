// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), with ML Kit's format values.
package com.google.mlkit.vision.barcode.common

/**
 * Holds only rawValue, whereas ML Kit's Barcode also gives the format and bounds.
 */
class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
    }
}

// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose decoder is a
// native Android library that the JVM can't load. It decodes plane 0's luminance for real with
// ZXing, reading only the formats that the options name.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)
}

class BarcodeScannerOptions private constructor(internal val formats: IntArray) {
    class Builder {
        private var formats = IntArray(0)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = intArrayOf(format, *moreFormats)
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(formats: IntArray) : Closeable {
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to formats.map { ZXING_FORMATS.getValue(it) },
                DecodeHintType.TRY_HARDER to true
            )
        )
    }

    /** A frame with no barcode of the asked formats gives an empty list. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val media = image.mediaImage
        val plane = media.planes[0]
        val data = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, media.height, 0, 0, media.width, media.height, false
        )
        // Decodes on the calling thread and returns an already-completed Task holding at most one
        // barcode, whereas ML Kit runs detection in the background and can report every barcode in
        // the frame.
        return try {
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            // Only the text is kept, whereas ML Kit's Barcode also gives the format, bounding box
            // and corner points.
            Tasks.forResult(listOf(Barcode(result.text)))
        } catch (e: ReaderException) {
            Tasks.forResult(emptyList())
        }
    }

    override fun close() = reader.reset()

    private companion object {
        val ZXING_FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
        )
    }
}

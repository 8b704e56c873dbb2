/*
 * Feeds CameraX frames to an ML Kit barcode scanner one at a time and passes the first non-blank
 * trimmed raw value to the callback. A busy flag drops frames that arrive while one is being
 * processed. The lock on the analyzer decides who closes a scanner replaced by updateFormat:
 * updateFormat closes it when no frame is in flight, and otherwise the in-flight frame's
 * completion listener does.
 */
package com.ixvirel.scanner.camera

import android.annotation.SuppressLint
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.ixvirel.scanner.settings.ScanFormat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Analyzes camera frames for barcodes in a scan format that can be switched at runtime.
 */
class BarcodeAnalyzer(
    initialFormat: ScanFormat,
    private val onBarcode: (rawValue: String) -> Unit
) : ImageAnalysis.Analyzer {

    private val tag = "StamperAnalyzer"
    /**
     * Kept apart from the scanner, so the duplicate check and the log line read the latest format
     * without taking the lock.
     */
    private val formatRef = AtomicReference(initialFormat)
    @Volatile
    private var scanner: BarcodeScanner = createScanner(initialFormat)
    /**
     * True from when a frame is handed to ML Kit until its completion listener runs.
     */
    private val busy = AtomicBoolean(false)

    /** Switch active barcode format. */
    fun updateFormat(format: ScanFormat) {
        val previous = formatRef.getAndSet(format)
        if (previous == format) return
        synchronized(this) {
            // A frame in flight closes its scanner itself once it completes.
            if (!busy.get()) scanner.close()
            scanner = createScanner(format)
        }
        Log.d(tag, "Scan format switched to ${format.name}")
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // Skipped frames must still be closed, or CameraX stops delivering new ones.
        if (busy.get()) {
            imageProxy.close()
            return
        }
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }
        busy.set(true)

        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        // Captured under the lock so the completion listener can tell whether this scanner was
        // replaced while the frame was processing.
        val activeScanner = synchronized(this) { scanner }
        activeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                val raw = barcodes.asSequence()
                    .mapNotNull { it.rawValue }
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() }
                if (raw != null) {
                    Log.d(tag, "Detected [${formatRef.get()}] raw='$raw'")
                    onBarcode(raw)
                }
            }
            .addOnFailureListener { e ->
                Log.e(tag, "ML Kit barcode processing failed", e)
            }
            .addOnCompleteListener {
                // The complete listener runs after both success and failure, so the flag is always
                // cleared and the frame closed, along with its scanner if the format switched.
                synchronized(this) {
                    if (activeScanner !== scanner) activeScanner.close()
                    busy.set(false)
                }
                imageProxy.close()
            }
    }

    fun close() {
        synchronized(this) { scanner.close() }
    }

    private fun createScanner(format: ScanFormat): BarcodeScanner {
        val formats = format.mlKitFormats()
        // Expects mlKitFormats to return at least one entry, since first() throws on an empty
        // list. With three entries, the first is the required argument and the other two are
        // passed as varargs.
        val opts = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(formats.first(), *formats.drop(1).toIntArray())
            .build()
        return BarcodeScanning.getClient(opts)
    }
}

// Stand-in for CameraX (androidx.camera:camera-core), which the registry does not serve; the
// camera is a device. Only the members that BarcodeAnalyzer and MainActivity call.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** No sensor, so there is nothing to draw on the provider's surface. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

/** Holds the analyzer and its executor; the stand-in camera feeds each bound one. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

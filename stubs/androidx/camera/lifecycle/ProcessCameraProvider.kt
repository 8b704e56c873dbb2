// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served). The
// camera has no sensor: showPicture hands it a PNG file, which it delivers as one frame to every
// bound ImageAnalysis, through the analysis' executor, with the picture's luminance in plane 0.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private val analyses = mutableListOf<ImageAnalysis>()

    /**
     * Unlike CameraX, which binds the use cases to the owner's lifecycle on the chosen camera and
     * returns a Camera, this stub ignores owner and selector, returns nothing and keeps only the
     * ImageAnalysis use cases.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        analyses += useCases.filterIsInstance<ImageAnalysis>()
    }

    fun unbindAll() = analyses.clear()

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance) }

        fun showPicture(png: File) {
            val picture = ImageIO.read(png)
            for (analysis in instance.analyses) {
                val analyzer = analysis.analyzer ?: continue
                analysis.executor!!.execute { analyzer.analyze(Frame(LumaImage(picture))) }
            }
        }
    }
}

private class Frame(override var image: Image?) : ImageProxy {
    override val imageInfo = object : ImageInfo {
        // Fixed at 0 here, whereas CameraX reports each frame's rotation relative to the display.
        override val rotationDegrees = 0
    }

    override fun close() {
        image?.close()
        image = null
    }
}

private class LumaImage(picture: BufferedImage) : Image() {
    private val w = picture.width
    private val h = picture.height
    private val luma = ByteBuffer.allocate(w * h).apply {
        for (y in 0 until h) for (x in 0 until w) {
            val rgb = picture.getRGB(x, y)
            put(((rgb shr 16 and 0xFF) * 77 + (rgb shr 8 and 0xFF) * 150 + (rgb and 0xFF) * 29 shr 8).toByte())
        }
        flip()
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = luma
    })

    override fun close() {
        mIsImageValid = false
    }
}

// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): ML Kit runs only on a device.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val mediaImage: Image) {
    companion object {
        /** The stand-in decoder reads any rotation, so the rotation is not kept. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}

// Stand-in for CameraX's PreviewView (androidx.camera:camera-view, not served): a plain black view,
// as the stand-in camera has no sensor to show.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}

// Stand-in for the phone's screen (Android's renderer), which Robolectric does not draw: a
// TextureView gets its SurfaceTexture once it is laid out, as a hardware draw would give it, so
// its listener runs; and a PixelCopy of a Surface yields the picture that the screen is told it
// shows, scaled to the bitmap.
package standins

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class ShadowScreenTextureView : ShadowView() {

    @Implementation
    protected fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val view = realView as TextureView
        reflector(TextureViewReflector::class.java, view).onSizeChanged(w, h, oldw, oldh)
        if (view.surfaceTexture == null && w > 0 && h > 0) {
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, w, h)
        }
    }

    @ForType(TextureView::class)
    interface TextureViewReflector {
        @Direct
        fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    }
}

@Implements(PixelCopy::class)
class ShadowScreenPixelCopy {
    companion object {
        /** The picture on screen; with none, a copy finds no data. */
        @JvmStatic
        var onScreen: Bitmap? = null

        @JvmStatic
        @Implementation
        fun request(
            source: Surface,
            srcRect: Rect?,
            dest: Bitmap,
            listener: PixelCopy.OnPixelCopyFinishedListener,
            listenerThread: Handler
        ) {
            // Source and srcRect are ignored in this stub: the whole onScreen picture is scaled
            // into dest, while Android's PixelCopy copies that rectangle, or all, of the given
            // Surface.
            val picture = onScreen
            picture?.let { Canvas(dest).drawBitmap(it, null, Rect(0, 0, dest.width, dest.height), Paint(Paint.FILTER_BITMAP_FLAG)) }
            listenerThread.post {
                listener.onPixelCopyFinished(if (picture != null) PixelCopy.SUCCESS else PixelCopy.ERROR_SOURCE_NO_DATA)
            }
        }
    }
}

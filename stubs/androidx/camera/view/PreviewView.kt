/*
 * Stand-in for CameraX (androidx.camera), not the real library: a view that shows the camera
 * preview. It draws the latest frame from its surfaceProvider scaled to fill the view and centred
 * (the overflow is cut off), and black while there is no frame.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview
import kotlin.math.max

/** Shows the frames of a [Preview]. */
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var frame: Bitmap? = null
    private val frameMatrix = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Pass to [Preview.setSurfaceProvider]; takes frames on the main thread. */
    val surfaceProvider = Preview.SurfaceProvider { bitmap ->
        frame = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val f = frame ?: return
        val scale = max(width.toFloat() / f.width, height.toFloat() / f.height)
        frameMatrix.setScale(scale, scale)
        frameMatrix.postTranslate((width - f.width * scale) / 2f, (height - f.height * scale) / 2f)
        canvas.drawBitmap(f, frameMatrix, paint)
    }
}

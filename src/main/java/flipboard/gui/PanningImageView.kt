package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import flipboard.model.Image
import flipboard.util.Load

/**
 * An image view for images wider than itself: it fills its height and slowly pans from side to side
 * across the image while [startPanning] is in effect; [panBy] moves the image along with a swipe.
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    // null while the super constructor runs, which may already set a drawable
    private val imageMatrixForPan: Matrix? = Matrix()
    private var panOffset = 0f
    private var panDirection = -1
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    /** Loads and shows [image]. */
    fun setImage(image: Image?) {
        stopPanning()
        panOffset = 0f
        if (image == null) {
            setImageDrawable(null)
        } else {
            Load.createLoader(context).loadImage(image).intoImageView(this)
        }
    }

    /** Starts panning slowly across the image, turning back at each edge. */
    fun startPanning() {
        if (animator != null) {
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val range = maxPanOffset()
                if (range > 0f) {
                    panOffset += panDirection * PAN_SPEED_PX_PER_FRAME
                    if (panOffset <= -range || panOffset >= 0f) {
                        panDirection = -panDirection
                    }
                    applyPan()
                }
            }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the image [dx] pixels against the direction of a swipe. */
    fun panBy(dx: Int) {
        panOffset -= dx
        applyPan()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyPan()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyPan()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    private fun scale(): Float {
        val d = drawable ?: return 1f
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || height == 0) {
            return 1f
        }
        return Math.max(height.toFloat() / d.intrinsicHeight, width.toFloat() / d.intrinsicWidth)
    }

    private fun maxPanOffset(): Float {
        val d = drawable ?: return 0f
        return Math.max(0f, d.intrinsicWidth * scale() - width)
    }

    private fun applyPan() {
        val matrix = imageMatrixForPan
        if (drawable == null || matrix == null) {
            return
        }
        panOffset = Math.max(-maxPanOffset(), Math.min(0f, panOffset))
        val s = scale()
        matrix.reset()
        matrix.setScale(s, s)
        matrix.postTranslate(panOffset, 0f)
        imageMatrix = matrix
        invalidate()
    }

    companion object {
        private const val PAN_SPEED_PX_PER_FRAME = 0.5f
    }
}

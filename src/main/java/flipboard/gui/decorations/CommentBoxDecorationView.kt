/*
 * Draws the outline above a comment box: a thick top line broken by a gap, with a thinner pointed
 * peak drawn inside that gap. The peak starts at one eighth of the width and is as wide as the
 * view is tall, and setting inverted swaps the paint color and requests a redraw.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import flipboard.app.R

class CommentBoxDecorationView : View {
    /**
     * Stroke widths are raw pixels, not scaled by screen density.
     */
    val lineStrokeWidth = 5f // 5px
    val peakStrokeWidth = 2f // 2px
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    constructor(context: Context) : super(context) {
        paint.color = ContextCompat.getColor(getContext(), R.color.add_comment_bar)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        paint.color = ContextCompat.getColor(getContext(), R.color.add_comment_bar)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.color = ContextCompat.getColor(getContext(), R.color.add_comment_bar)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    var inverted: Boolean = false
    set(value) {
        field = value
        paint.color = if (value)
            ContextCompat.getColor(getContext(), R.color.textColorHyperlink)
        else
            ContextCompat.getColor(getContext(), R.color.add_comment_bar)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val editBoxPaddingStart = paddingLeft.toFloat()
        val editBoxPaddingTop = paddingTop.toFloat()
        val editBoxPaddingEnd = (width - paddingRight).toFloat()
        val editBoxPaddingBottom = (height - paddingBottom).toFloat()
        // Example: width 800, height 40 and no padding give peakLeft 100 and peakRight 140, so the
        // two top lines run 0–100 and 140–800 at y 0.
        val commentPeakLeft = (width * 0.125).toFloat()
        // The gap is as wide as the full height, padding ignored, so the diagonal edge rises at 45
        // degrees when there is no vertical padding.
        val commentPeakRight = commentPeakLeft + height
        // draw sides
        paint.strokeWidth = lineStrokeWidth
        canvas.drawLine(editBoxPaddingStart, editBoxPaddingTop, commentPeakLeft, editBoxPaddingTop, paint)
        canvas.drawLine(commentPeakRight, editBoxPaddingTop, editBoxPaddingEnd, editBoxPaddingTop, paint)
        // draw comment peak
        paint.strokeWidth = peakStrokeWidth
        // The path is reused on every draw, so it is cleared first or earlier segments would pile
        // up.
        path.reset()
        path.moveTo(commentPeakLeft, editBoxPaddingTop) // top
        path.lineTo(commentPeakLeft, editBoxPaddingBottom) // bottom-left
        // This moves to the point where the previous segment ended, so the peak is one vertical
        // edge at peakLeft and one diagonal back up to the top at peakRight.
        path.moveTo(commentPeakLeft, editBoxPaddingBottom) // bottom
        path.lineTo(commentPeakRight, editBoxPaddingTop) // top-right
        canvas.drawPath(path, paint)
    }
}

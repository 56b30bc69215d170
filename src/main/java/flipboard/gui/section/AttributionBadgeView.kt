/*
 * Draws a round colored badge behind an icon, with a white outline. setAttribution picks the icon
 * and the fill color from an AttributionType. onDraw paints the filled circle first, then its
 * outline, and then lets ImageView draw the icon on top. The two Paint objects are built in every
 * constructor and reused on each draw.
 */
package flipboard.gui.section

import flipboard.app.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView

class AttributionBadgeView : ImageView {
    /**
     * The color is set only in setAttribution, so a badge drawn before that call uses the Paint's
     * default color.
     */
    private val fillPaint: Paint
    private val strokePaint: Paint

    constructor(context: Context) : super(context) {
        this.fillPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        this.strokePaint = Paint().apply {
            // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
            color = -1
            style = Paint.Style.STROKE
            // getDimensionPixelSize converts the dimension to whole pixels before it is turned
            // into a float width.
            strokeWidth = this@AttributionBadgeView.resources.getDimensionPixelSize(R.dimen.attribution_stroke_width).toFloat()
            isAntiAlias = true
        }
    }

    /**
     * All three constructors repeat the same Paint setup, so a change to one paint must be made in
     * each of them.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.fillPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        this.strokePaint = Paint().apply {
            color = -1
            style = Paint.Style.STROKE
            strokeWidth = this@AttributionBadgeView.resources.getDimensionPixelSize(R.dimen.attribution_stroke_width).toFloat()
            isAntiAlias = true
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.fillPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        this.strokePaint = Paint().apply {
            color = -1
            style = Paint.Style.STROKE
            strokeWidth = this@AttributionBadgeView.resources.getDimensionPixelSize(R.dimen.attribution_stroke_width).toFloat()
            isAntiAlias = true
        }
    }

    /**
     * Both resource ids come from the enum constant, so the icon and the fill always change
     * together.
     */
    fun setAttribution(type: AttributionType) {
        this.setImageResource(type.iconResId)
        this.fillPaint.color = ContextCompat.getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        // For a 48×40 view with a 4 px stroke, the center is (24, 20) and the radius is (40 − 4) /
        // 2 = 18. The stroke is centered on that edge, so it reaches 18 + 2 = 20 px from the
        // center and just touches the shorter sides.
        val circleCenterX = width / 2f
        val circleCenterY = height / 2f
        // Shrink the radius by the stroke width so the border stays inside the view
        val radius = (Math.min(width, height) - this.strokePaint.strokeWidth) / 2f
        canvas.drawCircle(circleCenterX, circleCenterY, radius, this.fillPaint)
        // The outline is drawn after the fill, so it covers the fill's edge.
        canvas.drawCircle(circleCenterX, circleCenterY, radius, this.strokePaint)
        // The superclass draws last, so the icon sits over the circle and is not hidden by it.
        super.onDraw(canvas)
    }

    /**
     * Each constant pairs a drawable resource with a color resource. ADD and LIKE share the same
     * color.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.ic_image_add_white_24dp, R.color.brand_red),
        LIKE(R.drawable.ic_action_heart_filled_white_24dp, R.color.brand_red),
        TWEET(R.drawable.ic_social_twitter, R.color.twitter_blue)
    }
}

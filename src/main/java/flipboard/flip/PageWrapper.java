package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Holds one page of a {@link FlipView} and draws it as two halves that fold around the middle line.
 * <p/>
 * {@link #angle} is how far this page has been flipped away: 0 while it lies flat, {@link Utils#MAX_ANGLE} once its
 * second half (bottom or right) has been turned over onto its first half. {@link #coverAngle} is the angle of the
 * page in front of this one: the back of that page's turning half carries this page's first half, so the first half
 * of this page only shows once the page in front has been turned past the middle.
 */
public class PageWrapper extends FrameLayout {

    private static final Property<PageWrapper, Float> END_ANGLE = new Property<PageWrapper, Float>(Float.class, "endAngle") {
        @Override
        public Float get(PageWrapper wrapper) {
            return wrapper.getEndAngle();
        }

        @Override
        public void set(PageWrapper wrapper, Float value) {
            wrapper.setEndAngle(value);
        }
    };

    /** The wrapped page */
    public final View view;
    /** Whether this is an over-flip page (head or tail) rather than a page of the adapter */
    public final boolean fake;
    /** Animates {@link #setEndAngle(float)} */
    final ObjectAnimator animator;

    float angle;
    float coverAngle = Utils.MAX_ANGLE;
    PageWrapper next;
    boolean initialized;

    private FlipView.Orientation orientation = FlipView.Orientation.VERTICAL;
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final Paint shadePaint = new Paint();

    public PageWrapper(View view, boolean fake) {
        super(view.getContext());
        this.view = view;
        this.fake = fake;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        animator = ObjectAnimator.ofFloat(this, END_ANGLE, 0f);
        shadePaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    public final float getEndAngle() {
        return angle;
    }

    /**
     * Turns this page to the given angle; the page behind it follows, since its first half rides on this page.
     */
    public final void setEndAngle(float endAngle) {
        boolean crossedMiddle = (angle < Utils.MAX_ANGLE / 2f) != (endAngle < Utils.MAX_ANGLE / 2f);
        angle = endAngle;
        if (next != null) {
            next.coverAngle = endAngle;
            next.invalidate();
        }
        invalidate();
        if (crossedMiddle && getParent() instanceof FlipView) {
            ((FlipView) getParent()).updateDrawingOrder();
        }
    }

    final void setOrientation(FlipView.Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    /**
     * @return whether this page is still between its resting positions, i.e. a flip on it is not finished
     */
    final boolean canScroll() {
        return !fake && (animator.isRunning() || angle > 0f && angle < Utils.MAX_ANGLE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float firstRotation = Utils.MAX_ANGLE - coverAngle;
        if (firstRotation < Utils.MAX_ANGLE / 2f) {
            drawHalf(canvas, true, firstRotation);
        }
        if (angle < Utils.MAX_ANGLE / 2f) {
            drawHalf(canvas, false, angle);
        }
    }

    private void drawHalf(Canvas canvas, boolean firstHalf, float rotation) {
        int width = getWidth();
        int height = getHeight();
        boolean vertical = orientation == FlipView.Orientation.VERTICAL;
        int save = canvas.save();
        if (rotation > 0f) {
            // Fold the half around the middle line
            float degrees = (float) Math.toDegrees(rotation);
            camera.save();
            if (vertical) {
                camera.rotateX(firstHalf ? -degrees : degrees);
            } else {
                camera.rotateY(firstHalf ? degrees : -degrees);
            }
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-width / 2f, -height / 2f);
            matrix.postTranslate(width / 2f, height / 2f);
            canvas.concat(matrix);
        }
        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        if (vertical) {
            if (firstHalf) {
                bottom = height / 2f;
            } else {
                top = height / 2f;
            }
        } else {
            if (firstHalf) {
                right = width / 2f;
            } else {
                left = width / 2f;
            }
        }
        canvas.clipRect(left, top, right, bottom);
        super.dispatchDraw(canvas);
        if (rotation > 0f) {
            // Darken the half as it turns away from the light
            shadePaint.setAlpha((int) (Utils.clamp(rotation / (Utils.MAX_ANGLE / 2f), 0f, 1f) * 140));
            canvas.drawRect(left, top, right, bottom, shadePaint);
        }
        canvas.restoreToCount(save);
    }
}

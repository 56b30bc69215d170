/*
 * Shows three stacked copies of one arrow image whose alpha pulses between 0.1 and 0.7, as a
 * loading indicator. Every constructor builds the children through setupChevrons, so they exist
 * before the view is attached. Attaching starts one repeating animator per chevron with a
 * staggered start delay, and detaching cancels them. The three animator fields carry that state
 * from one callback to the other.
 */
package flipboard.gui.firstrun;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.app.R;

/**
 * Loading indicator.
 * Three "chevrons" that fade in/out in sequence.
 */
public class AnimatedChevronView extends LinearLayout {
    /**
     * Set only in onAttachedToWindow, so these stay null until the first attach, which
     * cancelAnimator allows for.
     */
    private ObjectAnimator bottomChevronAnimator;
    private ObjectAnimator middleChevronAnimator;
    private ObjectAnimator topChevronAnimator;
    private View bottomChevron;
    private View middleChevron;
    private View topChevron;

    public AnimatedChevronView(Context context) {
        super(context);
        setupChevrons(context);
    }

    public AnimatedChevronView(Context context, AttributeSet attr) {
        super(context, attr);
        setupChevrons(context);
    }

    public AnimatedChevronView(Context context, AttributeSet attr, int themeResID) {
        super(context, attr, themeResID);
        setupChevrons(context);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimatedChevronView(Context context, AttributeSet attr, int themeResID1, int themeResID2) {
        super(context, attr, themeResID1, themeResID2);
        setupChevrons(context);
    }

    private void setupChevrons(Context context) {
        // Children are added top, middle, bottom in that order, and a vertical LinearLayout stacks
        // them in the order they are added.
        setOrientation(VERTICAL);
        topChevron = createChevron(context);
        middleChevron = createChevron(context);
        bottomChevron = createChevron(context);
    }

    private View createChevron(Context context) {
        ImageView chevron = new ImageView(context);
        LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        chevron.setLayoutParams(param);
        chevron.setImageResource(R.drawable.icon_loading_arrow);
        addView(chevron);
        return chevron;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Delays of 1800, 1500 and 1200 ms light the bottom chevron first and the top one last,
        // 300 ms apart, so the pulse travels upward.
        topChevronAnimator = startPulseAnimation(topChevron, 1800);
        middleChevronAnimator = startPulseAnimation(middleChevron, 1500);
        bottomChevronAnimator = startPulseAnimation(bottomChevron, 1200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator(topChevronAnimator);
        cancelAnimator(middleChevronAnimator);
        cancelAnimator(bottomChevronAnimator);
    }

    private static ObjectAnimator startPulseAnimation(View view, long startDelay) {
        final float min = 0.1f;
        final float max = 0.7f;

        // Dims the chevron straight away so it stays at the minimum during the start delay, before
        // the animator writes its first value.
        view.setAlpha(min);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofFloat(view, "alpha", min, max);
        pulseAnimator.setInterpolator(new AccelerateInterpolator());
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // With INFINITE repeats and REVERSE, alpha runs from 0.1 to 0.7 over 1000 ms and then back
        // down, so one full pulse takes 2000 ms.
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.setStartDelay(startDelay);
        pulseAnimator.start();
        return pulseAnimator;
    }

    private static void cancelAnimator(ObjectAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }
}

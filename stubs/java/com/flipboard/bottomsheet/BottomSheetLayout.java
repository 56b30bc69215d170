// Stand-in for com.flipboard:bottomsheet-core (Flipboard's own library; not fetched). A FrameLayout whose
// first child is the content; showWithSheetView() adds a sheet view at the bottom and slides it up to the
// peek height, expandSheet() slides it fully up, dismissSheet() slides it away and removes it. While a sheet
// shows, the content is dimmed and a tap on it dismisses the sheet. (No drag gestures.)
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;

    private final List<OnSheetStateChangeListener> stateChangeListeners = new CopyOnWriteArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArrayList<>();
    private OnSheetDismissedListener pendingDismissListener;
    private ViewTransformer defaultViewTransformer;
    private ViewTransformer viewTransformer;
    private State state = State.HIDDEN;
    private float sheetTranslation;
    private float peekSheetTranslation = -1;
    private boolean shouldDimContentView = true;
    private View sheetView;
    private View dimView;
    private ValueAnimator animator;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null, null);
    }

    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        showWithSheetView(sheetView, viewTransformer, null);
    }

    public void showWithSheetView(final View sheetView, final ViewTransformer viewTransformer, final OnSheetDismissedListener onDismissed) {
        if (state != State.HIDDEN) {
            dismissSheet(new Runnable() {
                @Override
                public void run() {
                    showWithSheetView(sheetView, viewTransformer, onDismissed);
                }
            });
            return;
        }
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        this.pendingDismissListener = onDismissed;

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0);
        dimView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && isSheetShowing()) {
                    dismissSheet();
                }
                return true;
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams params;
        if (given instanceof LayoutParams) {
            params = (LayoutParams) given;
        } else if (given != null) {
            params = new LayoutParams(given.width, given.height);
        } else {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        addView(sheetView, params);
        setState(State.PREPARING);
        sheetView.setTranslationY(Math.max(getHeight(), 1));

        sheetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sheetView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (BottomSheetLayout.this.sheetView == sheetView && state == State.PREPARING) {
                    peekSheet();
                }
                return true;
            }
        });
        requestLayout();
    }

    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(getPeekSheetTranslation(), State.PEEKED, null);
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        animateTo(getMaxSheetTranslation(), State.EXPANDED, null);
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    public void dismissSheet(final Runnable runAfterDismiss) {
        if (state == State.HIDDEN || sheetView == null) {
            if (runAfterDismiss != null) {
                runAfterDismiss.run();
            }
            return;
        }
        final View dismissed = sheetView;
        animateTo(0, null, new Runnable() {
            @Override
            public void run() {
                removeView(dismissed);
                if (dimView != null) {
                    removeView(dimView);
                    dimView = null;
                }
                sheetView = null;
                viewTransformer = null;
                View content = getContentView();
                if (content != null && defaultViewTransformer != null) {
                    defaultViewTransformer.transformView(0, getHeight(), BottomSheetLayout.this, content);
                }
                setState(State.HIDDEN);
                OnSheetDismissedListener once = pendingDismissListener;
                pendingDismissListener = null;
                if (once != null) {
                    once.onDismissed(BottomSheetLayout.this);
                }
                for (OnSheetDismissedListener listener : dismissedListeners) {
                    listener.onDismissed(BottomSheetLayout.this);
                }
                if (runAfterDismiss != null) {
                    runAfterDismiss.run();
                }
            }
        });
    }

    private void animateTo(float target, final State endState, final Runnable onEnd) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                animator = null;
                if (endState != null) {
                    setState(endState);
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            sheetView.setTranslationY(sheetView.getHeight() - translation);
        }
        ViewTransformer transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        View content = getContentView();
        if (transformer != null && content != null) {
            transformer.transformView(translation, getMaxSheetTranslation(), this, content);
        }
        if (dimView != null && shouldDimContentView) {
            float alpha = transformer != null
                    ? transformer.getDimAlpha(translation, getMaxSheetTranslation(), getPeekSheetTranslation(), this)
                    : (getMaxSheetTranslation() > 0 ? translation / getMaxSheetTranslation() * BaseViewTransformer.MAX_DIM_ALPHA : 0);
            dimView.setAlpha(Math.max(0, Math.min(1, alpha)));
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : stateChangeListeners) {
            listener.onSheetStateChanged(newState);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** The content under the sheet: the layout's first child. */
    public View getContentView() {
        return getChildCount() > 0 && getChildAt(0) != sheetView && getChildAt(0) != dimView ? getChildAt(0) : null;
    }

    /** How far the sheet is shown when peeked; by default half the layout, never more than the sheet. */
    public float getPeekSheetTranslation() {
        float peek = peekSheetTranslation >= 0 ? peekSheetTranslation : getHeight() / 2f;
        if (peek <= 0) {
            return getMaxSheetTranslation();
        }
        return Math.min(peek, getMaxSheetTranslation());
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getMaxSheetTranslation() {
        if (sheetView == null) {
            return 0;
        }
        int sheetHeight = sheetView.getHeight();
        return getHeight() > 0 ? Math.min(sheetHeight, getHeight()) : sheetHeight;
    }

    /** Whether the content under a shown sheet is dimmed (it is by default). */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        if (!shouldDimContentView && dimView != null) {
            dimView.setAlpha(0);
        }
    }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null && state != State.PREPARING) {
            sheetView.setTranslationY(sheetView.getHeight() - sheetTranslation);
        }
    }
}

/*
 * A view pager that loops through its cards by padding the card list with a copy of the last card
 * in front and a copy of the first card at the end. When a scroll settles on either copy, the
 * pager jumps without animation to the matching real card. An auto-scroll task advances the shared
 * currentPosition every five seconds. It starts on attach on isTablet2 devices and on touch
 * release, and stops on touch down or move and on detach. setCardSections must run first, since
 * auto-scroll does nothing while cardCount is 0.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import flipboard.app.FlipboardApplication;
import flipboard.gui.CarouselCardPagerAdapter;
import flipboard.model.ConfigSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * View pager that loops through its cards and scrolls through them automatically
 */
public class CarouselCardView extends ViewPager {
    /**
     * Starts at 1, the first real card, because position 0 holds the padding copy.
     */
    int currentPosition = 1;
    int cardCount;

    /**
     * Each run advances one page with a smooth scroll and then reposts itself 5000 ms later, so
     * the loop continues until stopAutoScroll removes it.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            ++currentPosition;
            CarouselCardView.this.setCurrentItem(currentPosition, true /* smoothScroll */);
            CarouselCardView.this.postDelayed(CarouselCardView.this.autoScrollTask, 5000);
        }
    };

    public CarouselCardView(Context context) {
        super(context);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // loop pagerview
                    int cur = getCurrentItem();
                    // With three sections A, B and C, the pages are C, A, B, C, A and lastReal is
                    // 3. Settling on page 0 jumps to page 3, and settling on page 4 jumps to page
                    // 1.
                    int lastReal = cardCount - 2;
                    if (cur == 0) {
                        setCurrentItem(lastReal, false);
                        currentPosition = lastReal;
                    } else if (cur > lastReal) {
                        setCurrentItem(1, false);
                        currentPosition = 1;
                    } else {
                        currentPosition = getCurrentItem();
                    }
                }
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public final void onPageSelected(int position) {

            }
        });

        // Replaces the pager's scroller through reflection to slow down page scrolling.
        try {
            // These are private ViewPager fields reached through reflection. The pager's own
            // interpolator is reused, and if either field is missing, the stack trace is printed
            // and the default scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);
            CarouselCardPagerScroller scroller = new CarouselCardPagerScroller(getContext(), (Interpolator) sInterpolator.get(null));
            // The factor multiplies each scroll duration, so a 250 ms page change takes 750 ms.
            scroller.speedFactor = 3.0;
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static class CarouselCardPagerScroller extends Scroller {
        double speedFactor = 1.0;

        public CarouselCardPagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int)(duration * speedFactor));
        }
    }

    public void setCardSections(List<ConfigSection> sections) {
        // The list must contain at least one section, because get(0) is called. For example, A, B,
        // C becomes C, A, B, C, A, and a single A becomes A, A, A.
        List<ConfigSection> newSections = new ArrayList<>(sections.size() + 2);
        newSections.addAll(sections);
        newSections.add(sections.get(0)); // Extra page at the end
        newSections.add(0, sections.get(sections.size() - 1));
        CarouselCardPagerAdapter mAdapter = new CarouselCardPagerAdapter(getContext(), newSections);
        setAdapter(mAdapter);
        // Read back from the adapter, so the count includes both padding pages.
        cardCount = getAdapter().getCount();
    }

    public final void startAutoScroll(long delay) {
        // Clearing first ensures only one auto-scroll task is ever pending.
        stopAutoScroll();
        if (cardCount > 0) {
            // Jumps to the tracked position without animation before the first delayed advance.
            setCurrentItem(currentPosition);
            postDelayed(autoScrollTask, delay);
        }
    }

    public final void stopAutoScroll() {
        removeCallbacks(autoScrollTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (FlipboardApplication.instance.isTablet2()) {
            startAutoScroll(2000);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch down or drag halts auto-scroll, and a release restarts it after 5000 ms.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
                startAutoScroll(5000);
                break;
        }

        return super.onTouchEvent(ev);
    }
}

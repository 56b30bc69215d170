package flipboard.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Keeps every page in place and crossfades from one page to the next while the pager scrolls.
 */
public class CrossfadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
            page.setTranslationX(0f);
        } else {
            // cancel the pager's own sliding, so pages stack on top of each other
            page.setTranslationX(-position * page.getWidth());
            page.setAlpha(1f - Math.abs(position));
        }
    }
}

package flipboard.flip;

import android.view.View;

/**
 * What a section presenter needs from the view that pages through its groups.
 */
public interface ViewPagerInterface {
    int getWidth();

    int getHeight();

    /**
     * @return the page that is currently shown, or {@code null} if there is none
     */
    View getCurrentView();

    /**
     * Moves to the page at {@code index}, animating the flip if {@code animation} is set.
     */
    void flipToPage(int index, boolean animation);
}

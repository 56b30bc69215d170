package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A page of a {@link FlipTransitionViews} that may itself hold several sub-pages (e.g. a paginated article); flipping
 * moves through its sub-pages before moving on to the next container.
 */
public interface FlippableChild {
    /**
     * @return the view shown in the flipping container
     */
    View getView();

    /**
     * @return the number of sub-pages of this child
     */
    int getPageCount();

    /**
     * @return the index of the sub-page that is currently shown
     */
    int getCurrentPage();

    /**
     * Shows the sub-page at {@code index}.
     */
    void setCurrentPage(int index);

    /**
     * Announces the sub-page a flip in progress is heading to, before {@link #setCurrentPage(int)} lands on it.
     */
    void setNextViewIndex(int index);

    /**
     * Draws the sub-page {@code page} onto {@code canvas}, for the flip animation.
     */
    void drawPage(Canvas canvas, int page);
}

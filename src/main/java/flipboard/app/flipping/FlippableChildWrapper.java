package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * Makes a plain view a single-page {@link FlippableChild}.
 */
public class FlippableChildWrapper implements FlippableChild {
    private final View view;

    public FlippableChildWrapper(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int index) {
        // A plain view has only one page
    }

    @Override
    public void setNextViewIndex(int index) {
        // A plain view has only one page
    }

    @Override
    public void drawPage(Canvas canvas, int page) {
        view.draw(canvas);
    }
}

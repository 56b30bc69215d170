package flipboard.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.app.flipping.FlipUtil;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.List;

public abstract class FlipboardPageFragment extends FlipboardFragment {
    private static final Log log = Log.getLog("pages");
    private final String pageName = getClass().getSimpleName();

    // whether the page is shown to the user
    protected boolean visible = true;

    public static List<FeedItem> getFeedItems() {
        return null;
    }

    // visibility change; a resumed page is shown or hidden right away
    @Override
    public final void c(boolean visible) {
        super.c(visible);

        if (n()) {
            if (visible) {
                setPageVisible(false);
            } else {
                setPageHidden(false);
            }
        }

        this.visible = visible;
    }

    @Override
    public void v() {
        super.v();

        Fragment parentFragment = D;
        if (visible && (parentFragment == null || parentFragment.S)) {
            setPageVisible(true);
        }
    }

    @Override
    public final void w() {
        super.w();

        Fragment parentFragment = D;
        if (visible && (parentFragment == null || parentFragment.S)) {
            setPageHidden(true);
        }
    }

    public void setPageVisible(boolean isResuming) {
        log.debug("> %s , isResuming: %s", this.pageName, isResuming);

        if (this.P != null) {
            View page = this.P;
            FlipUtil.setPageVisibility(page, true);
        }
    }

    public void setPageHidden(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", this.pageName, isPausing);

        if (this.P != null) {
            View page = this.P;
            FlipUtil.setPageVisibility(page, false);
        }
    }
}

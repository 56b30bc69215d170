/*
 * Base page fragment that turns lifecycle events and user-visible hint changes into calls to
 * setPageVisible and setPageHidden. Those hooks log the change and toggle the root view's
 * visibility through FlipUtil. Their boolean argument is true when the call comes from onResume or
 * onPause and false when it comes from a hint change. Subclasses can override either hook.
 */
package flipboard.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import flipboard.app.flipping.FlipUtil;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.List;

public abstract class FlipboardPageFragment extends FlipboardFragment {
    private static final Log log = Log.getLog("pages");
    /**
     * Runtime subclass name, so log lines name the concrete page.
     */
    private final String pageName = getClass().getSimpleName();

    // whether the page is shown to the user
    protected boolean visible = true;

    public static List<FeedItem> getFeedItems() {
        return null;
    }

    // visibility change; a resumed page is shown or hidden right away
    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Only a resumed page is switched at once; otherwise the flag is just stored and onResume
        // applies it later.
        if (isResumed()) {
            if (visible) {
                setPageVisible(false);
            } else {
                setPageHidden(false);
            }
        }

        // Stored after the callbacks, and stored even when the page is not resumed, so onResume
        // and onPause can read it.
        this.visible = visible;
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment parentFragment = getParentFragment();
        // A nested page is shown only when both it and its parent fragment are marked visible; a
        // top-level page needs only its own flag.
        if (visible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setPageVisible(true);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        Fragment parentFragment = getParentFragment();
        // Uses the same condition as onResume, so each hide on pause matches an earlier show on
        // resume.
        if (visible && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            setPageHidden(true);
        }
    }

    public void setPageVisible(boolean isResuming) {
        log.debug("> %s , isResuming: %s", this.pageName, isResuming);

        // getView() is null before onCreateView or after the view is destroyed; the visibility
        // change is then skipped.
        if (getView() != null) {
            View page = getView();
            FlipUtil.setPageVisibility(page, true);
        }
    }

    public void setPageHidden(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", this.pageName, isPausing);

        if (getView() != null) {
            View page = getView();
            FlipUtil.setPageVisibility(page, false);
        }
    }
}

/*
 * Receives the outcome of the commentary fetch started by SectionCover.setItem and passes any
 * returned profile metrics to the main thread for display.
 */
package flipboard.gui.section.cover;

import flipboard.model.CommentaryResult;
import flipboard.model.Metric;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

class CommentaryCallback implements Flap.CommentaryObserver {

    CommentaryCallback(SectionCover cover) {
        this.cover = cover;
    }

    @Override
    public final void notifySuccess(Object result) {
        List<Metric> metrics = ((CommentaryResult) result).getProfileMetrics();
        // Null metrics post nothing, and a failure is ignored, so the metric bar keeps whatever it
        // already showed.
        if (metrics != null) {
            FlipboardManager.INSTANCE.runOnMainThread(new ProfileMetricsUpdater(this, metrics));
        }
    }

    @Override
    public final void notifyFailure(String errorMessage) {
    }

    final SectionCover cover;
}

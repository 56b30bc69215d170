/*
 * Main-thread task that puts the given profile metrics on the cover held by its
 * CommentaryCallback, reaching the private setter through SectionCover.access$1100.
 */
package flipboard.gui.section.cover;

import java.util.List;

class ProfileMetricsUpdater implements Runnable {

    ProfileMetricsUpdater(CommentaryCallback callback, List metrics) {
        this.callback = callback;
        this.profileMetrics = metrics;
    }

    @Override
    public void run() {
        SectionCover.access$1100(callback.cover, profileMetrics);
    }

    final CommentaryCallback callback;
    final List profileMetrics;
}

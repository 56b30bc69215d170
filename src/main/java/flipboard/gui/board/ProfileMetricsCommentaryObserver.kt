/*
 * Applies the profile metrics of a commentary result to the profile page. Followers go to the
 * header, while favorite and article counts go to the metric bar and are also cached in the page's
 * preferences. Failures are dropped.
 */
package flipboard.gui.board

import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.service.Flap
import flipboard.toolbox.Format

class ProfileMetricsCommentaryObserver internal constructor(private val profilePage: ProfilePage) : Flap.CommentaryObserver<CommentaryResult> {

    override fun notifySuccess(result: CommentaryResult) {
        val profileMetrics = result.profileMetrics
        // A null or empty metrics list leaves the page untouched.
        if (profileMetrics != null && profileMetrics.isNotEmpty()) {
            // Posting to the view runs all updates on the main thread, whichever thread delivered
            // the result.
            profilePage.post(Runnable {
                // Following and magazine-count metrics are dropped, so only followers, favorite
                // and articles reach the when; any other type is skipped.
                for (metric in profileMetrics.filterNot {
                        it.type == Metric.TYPE_FOLLOWING || it.type == Metric.TYPE_MAGAZINE_COUNT
                    }) {
                    when (val type = metric.type) {
                        Metric.TYPE_FOLLOWERS ->
                            profilePage.profileHeaderView.followersCount =
                                    Format.format(profilePage.followersCountFormat, metric.value)

                        Metric.TYPE_FAVORITE -> {
                            // The raw like count is stored under local_like_count before the bar
                            // is updated; articles do the same under local_flip_count.
                            profilePage.preferences.edit().putInt("local_like_count", metric.raw).apply()
                            profilePage.metricBar.updateMetric(metric)
                        }
                        Metric.TYPE_ARTICLES -> {
                            profilePage.preferences.edit().putInt("local_flip_count", metric.raw).apply()
                            profilePage.metricBar.updateMetric(metric)
                        }
                    }
                }
            })
        }
    }

    override fun notifyFailure(msg: String) {
        // errors are ignored
    }
}

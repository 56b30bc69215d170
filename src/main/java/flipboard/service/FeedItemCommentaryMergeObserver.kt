/*
 * Merges newly fetched commentary into feed items already held and refetches after a failure.
 * feedItemsById finds the item for each result entry; feedItemList is what a retry asks for again.
 * Each retry passes this same observer back, so retryCount counts across attempts.
 */
package flipboard.service

import flipboard.io.NetworkManager
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.Format
import flipboard.toolbox.JavaUtil
import flipboard.util.Log

class FeedItemCommentaryMergeObserver(
    private val feedItemsById: HashMap<String, FeedItem>,
    private val feedItemList: ArrayList<FeedItem>
) : Flap.CommentaryObserver<CommentaryResult> {
    private val observer: Flap.CommentaryObserver<CommentaryResult>? = null

    /**
     * Failures so far, counting the first fetch and its retries.
     */
    private var retryCount = 0

    override fun notifySuccess(result: CommentaryResult?) {
        if (result != null && result.items != null) {
            for (newItemCommentary in result.items) {
                val feedItem = feedItemsById[newItemCommentary.id]
                // Result entries whose id matches no feed item are logged and skipped.
                if (feedItem == null) {
                    FlipboardManager.getLog().warn("Null item for %s", newItemCommentary.id)
                    continue
                }
                val currentCommentaryList = feedItem.commentary
                // The merge runs only when both the old and the new lists exist; otherwise the new
                // commentary is set as it came.
                if (currentCommentaryList != null
                    && currentCommentaryList.commentary != null
                    && newItemCommentary != null
                    && newItemCommentary.commentary != null
                ) {
                    val currentCommentary = currentCommentaryList.commentary
                    val newCommentary = newItemCommentary.commentary
                    val dedupedCommentary = ArrayList<Commentary>()
                    dedupedCommentary.addAll(newCommentary)
                    // Keep twitter commentary from the current list unless the new list
                    // already has a comment with the same non-blank text
                    for (currentComment in currentCommentary) {
                        // Example: old [twitter "hi", twitter "yo", facebook "x"] and new [twitter
                        // "hi"] give [new "hi", old "yo"] with commentCount up by one; old
                        // non-twitter comments are dropped.
                        val twitter = "twitter" == currentComment.service
                        if (twitter) {
                            var duplicate = false
                            for (newComment in newCommentary) {
                                // A duplicate needs both texts non-blank and equal, so a twitter
                                // comment with blank text is always carried over.
                                if (!(JavaUtil.isBlank(currentComment.text)
                                        || JavaUtil.isBlank(newComment.text)
                                        || currentComment.text != newComment.text)
                                ) {
                                    duplicate = true
                                    break
                                }
                            }

                            if (!duplicate) {
                                dedupedCommentary.add(currentComment)
                                // The count rises once for each carried-over comment, matching the
                                // longer list.
                                newItemCommentary.commentCount += 1
                            }
                        }
                    }

                    newItemCommentary.commentary = dedupedCommentary
                }
                // set new commentary
                feedItem.setNewCommentary(newItemCommentary)
            }
        }
        observer?.notifySuccess(result)
    }

    override fun notifyFailure(msg: String) {
        Log.main.warn("Failed to get commentary: %s", msg)
        retryCount++
        if (retryCount <= 2 && NetworkManager.instance.isConnected()) {
            Log.main.info("    retrying...")
            FlipboardManager.scheduleRunnable(2000, Runnable {
                FlipboardManager.fetchCommentary(
                    FlipboardManager.user,
                    feedItemList,
                    this@FeedItemCommentaryMergeObserver
                )
            })
        }
        // Message example: "timeout;retrying:false" on the third failure; the flag depends only on
        // retryCount.
        observer?.notifyFailure(Format.format("%s;retrying:%s", msg, retryCount <= 2))
    }

}

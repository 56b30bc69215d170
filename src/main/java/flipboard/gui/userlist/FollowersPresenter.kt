/*
 * Shows one user's followers in a paged list and, when there are none to show, an empty-state
 * panel in its place. The presenter wires a UserListAdapter whose loading row triggers each page
 * request through onLoadMore when it is bound. Each response appends users and puts back the
 * loading row, or ends the list with a follower-count row. The pageKey field carries the paging
 * cursor from one request to the next. A separate commentary fetch fills in the follower count
 * shown in that last row.
 */
package flipboard.gui.userlist

import flipboard.app.R
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindContextString

import flipboard.io.NetworkManager
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActivityUtil
import flipboard.util.SocialHelper

/**
 * userId drives both the follower requests and the own-profile check; userName may be null and is
 * passed to the adapter as is.
 */
class FollowersPresenter(private val context: Context, private val userId: String, userName: String?) {

    private val emailInviteSubject: String by context.bindContextString(R.string.invite_email_subject)
    private val emailInviteBody: String by context.bindContextString(R.string.invite_email_body)
    private val adapter = UserListAdapter()
    /**
     * Inflated without a parent, so the caller must attach this view; every other view field is
     * looked up inside it.
     */
    @JvmField val contentView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById<View>(R.id.empty_state_container)!!
    private val emptyStateIcon = contentView.findViewById<View>(R.id.empty_state_icon) as ImageView
    private val emptyStateTitle = contentView.findViewById<View>(R.id.empty_state_title) as TextView
    private val emptyStateSubtitle = contentView.findViewById<View>(R.id.empty_state_subtitle) as TextView
    private val inviteButton = contentView.findViewById<View>(R.id.invite_button) as TextView

    private val followersList = contentView.findViewById<View>(R.id.followers_list) as RecyclerView
    /**
     * Compared once at construction; it picks both the empty-state variant and the wording of the
     * follower-count row.
     */
    private val isOwnProfile = userId == FlipboardManager.user.uid

    /**
     * Cursor returned by the last successful page. It is null before the first request, so the
     * first getFollowers call asks for the start of the list.
     */
    private var pageKey: String? = null

    init {
        inviteButton.setOnClickListener {
            SocialHelper.sendEmailIntent(context, emailInviteSubject, emailInviteBody, null)
        }

        followersList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        followersList.adapter = adapter

        // Passed to the adapter so the count row uses first-person or other-user wording.
        adapter.isOwnProfile = isOwnProfile
        adapter.userName = userName
        adapter.onItemClick = { sectionLink ->
            ActivityUtil.openSectionLink(context, sectionLink, "followers_list")
        }
        // Called by the adapter each time its loading row is bound, so a request goes out only
        // when that row is on screen; the response is delivered on the main thread because it
        // changes the adapter.
        adapter.onLoadMore = {
            FlapClient.network.getFollowers(userId, pageKey).subscribeOnIo().observeOnMainThread()
                    .subscribe(object : ObserverAdapter<UserListResult>() {
                        override fun onNext(result: UserListResult?) {
                            // False for a null result, null items or an empty page.
                            val loadedAny = result?.items?.isNotEmpty() ?: false
                            if (loadedAny) {
                                val sectionLinks = result!!.items
                                pageKey = result.pageKey
                                // A non-null key means more pages remain, so the loading row is
                                // appended again and its next bind fetches the following page.
                                if (pageKey != null) {
                                    adapter.addUsers(sectionLinks, true)
                                } else {
                                    // Marker row whose subhead makes the adapter render it as the
                                    // follower count instead of a user; no loading row follows, so
                                    // paging stops.
                                    val followerCountLink = FeedSectionLink()
                                    followerCountLink.subhead = followerCountSubhead
                                    adapter.addUsers(sectionLinks + followerCountLink, false)
                                }
                            } else if (adapter.itemCount > 1) {
                                // Reached on an empty page when the list already holds users plus
                                // the loading row: addUsers drops the loading row and appends only
                                // the count row. With one item or none nothing is added, and
                                // updateEmptyState shows the empty panel.
                                val followerCountLink = FeedSectionLink()
                                followerCountLink.subhead = followerCountSubhead
                                adapter.addUsers(listOf(followerCountLink), false)
                            }
                            // Runs after every successful page so the empty panel appears or hides
                            // to match the adapter.
                            updateEmptyState(hasError = false)
                        }

                        override fun onError(e: Throwable?) {
                            // On failure no rows are added; the error panel is shown only if no
                            // users have loaded yet.
                            updateEmptyState(hasError = true)
                        }
                    })
        }

        // Get follower count
        val commentaryId = "flipboard-_posts_:m:$userId-0"
        // Runs alongside the first page request; the id is built from userId and compared with the
        // returned item before its counts are used.
        FlipboardManager.fetchCommentary(listOf(commentaryId), object : Flap.CommentaryObserver<CommentaryResult> {
            override fun notifySuccess(result: CommentaryResult) {
                result.items?.firstOrNull()?.let { commentaryItem ->
                    if (commentaryId == commentaryItem.id) {
                        // For example, subscribersCount 10 and authorFollowerCount 3 give 7
                        // followers.
                        adapter.followerCount = commentaryItem.subscribersCount - commentaryItem.authorFollowerCount
                    }
                }
            }

            // On failure followerCount keeps the adapter's default of 0.
            override fun notifyFailure(message: String) {}
        })

        // Kick off the first load
        adapter.addUsers(emptyList(), true)
    }

    /**
     * The list counts as empty when it has no rows or only the adapter's own loadingRow instance,
     * checked by identity.
     */
    private fun updateEmptyState(hasError: Boolean) {
        // Check adapter.itemCount == 0 OR ==1 and the only item is the loading row
        if (adapter.itemCount == 0 || (adapter.itemCount == 1 && adapter.items[0] === adapter.loadingRow)) {
            if (hasError) {
                emptyStateIcon.setImageResource(R.drawable.ic_status_message)
                // The error title depends on whether the device reports a connection.
                emptyStateTitle.setText(if (NetworkManager.instance.isConnected()) R.string.error_service else R.string.error_retrieving_data)
                emptyStateSubtitle.visibility = View.GONE
                inviteButton.visibility = View.GONE
            } else if (isOwnProfile) {
                emptyStateIcon.setImageResource(R.drawable.ic_empty_magazine)
                emptyStateTitle.setText(R.string.no_followers)
                emptyStateSubtitle.visibility = View.VISIBLE
                inviteButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(R.drawable.ic_empty_magazine)
                emptyStateTitle.setText(R.string.empty_state_title_magazine_others_followers)
                emptyStateSubtitle.visibility = View.GONE
                inviteButton.visibility = View.GONE
            }

            // The panel and the list swap visibility, so only one of them is shown.
            emptyStateContainer.visibility = View.VISIBLE
            followersList.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            followersList.visibility = View.VISIBLE
        }
    }
}

/*
 * Flattens a list of comment threads into one scrolling list of rows for a RecyclerView: a header,
 * comments, reply buttons, "more comments" and "more threads" rows, hidden-comment placeholders
 * and a related-magazines row. buildDisplayList turns items into displayList, and the view-type,
 * create and bind methods read from that list. Position 0 always shows the header, whatever
 * displayList holds there. Taps on rows reach the adapter through the holder listener interfaces
 * it implements. Those handlers change shared state (hasComments, expandedItems, shownHiddenItems
 * or an item's commentary), then either rebuild the whole list or edit it in place and notify
 * RecyclerView.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.viewholders.CommentOverflowHolder
import flipboard.gui.comments.viewholders.CommentOverflowHolder.CommentOverflowObject
import flipboard.gui.comments.viewholders.HiddenCommentOverflowHolder
import flipboard.gui.comments.viewholders.HiddenCommentOverflowHolder.HiddenCommentOverflowObject
import flipboard.gui.comments.viewholders.RelatedMagazinesHolder
import flipboard.gui.comments.viewholders.RelatedMagazinesHolder.RelatedMagazinesObject
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder.ReplyToThreadButtonObject
import flipboard.gui.comments.viewholders.ThreadOverflowHolder
import flipboard.gui.comments.viewholders.ThreadOverflowHolder.ThreadOverflowObject
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote
import flipboard.model.CommentaryResult
import flipboard.model.CommentaryResult.Item
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.flapresponse.CommentaryObject
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.usage.UsageHelper
import flipboard.util.SocialHelper
import flipboard.util.bindToView

class CommentaryAdapter
constructor(internal val commentsView: CommentsView, context: Context, internal val section: Section?,
            var feedItem: FeedItem, var items: List<Item>, var mentionEditText: FLMentionEditText?, var sourceTag: String?) : RecyclerView.Adapter<ViewHolder>(),
        CommentHeaderHolder.OnLikeToggle, CommentHolder.OnVoteListener, CommentOverflowHolder.OnCommentOverflowClickListener,
        HiddenCommentOverflowHolder.OnHiddenCommentOverflowClickListener, ThreadOverflowHolder.OnThreadOverflowClickListener {
    // The rows in display order, rebuilt by buildDisplayList. Entry 0 is the first thread item,
    // but that position is drawn as the header instead.
    internal val displayList: ArrayList<CommentaryObject> = ArrayList()
    private val flagInappropriateText: String
    private val removeCommentText: String
    private val blockUserText: String
    private val inflater: LayoutInflater
    // Chooses the collapsed layout (first thread plus a "more threads" row) while true. It is set
    // to true only in init, and it is turned false for good when the first item has zero comments
    // or the thread overflow is tapped.
    private var hasComments: Boolean = false
    // Items whose comments have been expanded or fetched. Membership hides their "more comments"
    // row and lets their hidden-comment placeholder appear.
    internal val expandedItems: MutableSet<Item> = mutableSetOf()
    // Items whose hidden comments the user asked to see. A rebuild then lists those comments
    // inline instead of showing the placeholder.
    private val shownHiddenItems: MutableSet<Item> = mutableSetOf()
    // The live header holder while it is attached to the window. It is null while the header is
    // off screen.
    var headerHolder: CommentHeaderHolder? = null

    override fun getItemViewType(position: Int): Int {
        // Position 0 never reads displayList, so the header also works when displayList is empty.
        return if (position == 0) CommentaryAdapter.TYPE_HEADER else displayList[position].commentaryType
    }

    init {
        flagInappropriateText = context.resources.getString(R.string.flag_inappropriate)
        removeCommentText = context.resources.getString(R.string.action_sheet_remove_comment)
        blockUserText = context.resources.getString(R.string.block_user_with_name)
        // hasComments must be true before the first build so that buildDisplayList can pick the
        // collapsed layout.
        hasComments = true
        inflater = LayoutInflater.from(context)
        // RecyclerView allows this only before observers are registered, and calling it in init
        // meets that rule.
        setHasStableIds(true)
        buildDisplayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            CommentaryAdapter.TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.item_commentary_header, parent, false)
                // Each holder gets this adapter as its listener, so taps come back to the handlers
                // below.
                CommentHeaderHolder(this as CommentHeaderHolder.OnLikeToggle, view)
            }
            CommentaryAdapter.TYPE_COMMENT -> {
                val v = inflater.inflate(R.layout.item_commentary_comment, parent, false)
                CommentHolder(this as CommentHolder.OnVoteListener, v)
            }
            CommentaryAdapter.TYPE_REPLY_TO_THREAD -> {
                val root = inflater.inflate(R.layout.item_reply_to_thread, parent, false)
                ReplyToThreadButtonHolder(parent.context, root)
            }
            CommentaryAdapter.TYPE_COMMENT_OVERFLOW -> {
                val v = inflater.inflate(R.layout.item_commentary_comment_overflow, parent, false)
                CommentOverflowHolder(this as CommentOverflowHolder.OnCommentOverflowClickListener, v)
            }
            CommentaryAdapter.TYPE_THREAD_OVERFLOW -> {
                val v = inflater.inflate(R.layout.item_commentary_thread_overflow, parent, false)
                ThreadOverflowHolder(this as ThreadOverflowHolder.OnThreadOverflowClickListener, v)
            }
            CommentaryAdapter.TYPE_HIDDEN_COMMENT_OVERFLOW -> {
                val view = inflater.inflate(HiddenCommentOverflowHolder.layoutId, parent, false)
                HiddenCommentOverflowHolder(this as HiddenCommentOverflowHolder.OnHiddenCommentOverflowClickListener, view)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_related_magazines, parent, false)
                RelatedMagazinesHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == CommentaryAdapter.TYPE_HEADER) {
            val phvh = holder as CommentHeaderHolder
            // Position 0 binds the feed item itself. Any other header-typed row binds its own
            // display entry.
            if (position == 0) {
                val likeItems = if (items.isEmpty()) ArrayList() else getLikeAuthors(items[0])
                phvh.bindItem(feedItem)
            } else {
                phvh.bindCommentary(displayList[position])
            }
        } else if (type == CommentaryAdapter.TYPE_COMMENT) {
            val holder1 = holder as CommentHolder
            holder1.bindComment(displayList[position])
            // Both the listener and the mention field are cleared on non-clickable rows, so a
            // recycled holder keeps nothing from its last comment.
            if (holder1.itemView.isClickable) {
                holder1.setActionClickListener(View.OnClickListener {
                    showCommentOptions(holder1)
                })
                holder1.setMentionEditText(mentionEditText)
            } else {
                holder1.setActionClickListener(null)
                holder1.setMentionEditText(null)
            }
        } else if (type == CommentaryAdapter.TYPE_REPLY_TO_THREAD) {
            val holder1 = holder as ReplyToThreadButtonHolder
            val object1 = displayList[position] as ReplyToThreadButtonObject
            holder1.bind(object1.item, mentionEditText, object1.index, object1.suppressAuthorName)
        } else if (type == CommentaryAdapter.TYPE_COMMENT_OVERFLOW) {
            val holder1 = holder as CommentOverflowHolder
            val displayObject = displayList[position]
            holder1.bindItem(displayObject.commentaryResultItem)
        } else if (type == CommentaryAdapter.TYPE_THREAD_OVERFLOW) {
            val holder1 = holder as ThreadOverflowHolder
            val threadOverflowObject = displayList[position] as ThreadOverflowObject
            holder1.setOverflowCount(threadOverflowObject.count)
        } else if (type == CommentaryAdapter.TYPE_RELATED_MAGAZINES) {
            val holder1 = holder as RelatedMagazinesHolder
            val magazinesObject = displayList[position] as RelatedMagazinesObject
            holder1.bindMagazines(magazinesObject.magazines)
        } else if (type == CommentaryAdapter.TYPE_HIDDEN_COMMENT_OVERFLOW) {
            val holder1 = holder as HiddenCommentOverflowHolder
            val hiddenCommentOverflowObject = displayList[position] as HiddenCommentOverflowObject
            holder1.bind(hiddenCommentOverflowObject.commentaryResultItem, hiddenCommentOverflowObject)
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        if (holder.itemViewType == TYPE_HEADER) {
            headerHolder = holder as CommentHeaderHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        if (holder.itemViewType == TYPE_HEADER) {
            headerHolder = null
        }
    }

    override fun onLikeToggled(activity: FlipboardActivity) {
        // Does nothing when no section was given.
        section?.let { SocialHelper.likeItem(feedItem, activity, it, "social_card") }
    }

    override fun onVote(comment: Commentary, vote: CommentVote, voteAction: String) {
        SocialHelper.voteComment(comment, vote)
        UsageHelper.createEvent(EventCategory.social, EventAction.vote_comment, section, feedItem, null)
                .set(CommonEventData.method, voteAction)
                .submit()
        // The vote is set on the tapped comment and also on the entry that items holds at the
        // equal position. The stored list then carries the vote even when that entry is a separate
        // object equal to comment. If either lookup returns -1, nothing more is updated.
        comment.setUserVoteState(vote)
        val index = items.indexOf(comment.resultItem)
        val commentaryIndex = if (index >= 0) items[index].commentary.indexOf(comment) else -1
        if (index >= 0 && commentaryIndex >= 0) {
            items[index].commentary[commentaryIndex].setUserVoteState(vote)
        }
    }

    fun buildDisplayList() {
        // With no items the method returns before clear, so displayList keeps whatever it held.
        if (items.size == 0) {
            return
        }
        // Back-links every commentary to its thread and fills a missing thread item with feedItem.
        // The share row, reply button and overflow fetch all depend on these links.
        for (item in items) {
            if (item.item == null) {
                item.item = feedItem
            }
            for (commentary in item.commentary) {
                commentary.resultItem = item
            }
        }
        displayList.clear()
        // A null commentary list gives null, not 0, so hasComments stays unchanged.
        val countComments = items[0].commentary?.filter { it.isComment }?.size
        if (countComments == 0) {
            hasComments = false
        }
        // Collapsed layout: only the first thread, marked expanded, then one overflow row counting
        // the rest. For example, 4 threads give the first thread plus a row with count 3.
        if (hasComments && items.size > 0) {
            expandedItems.add(items[0])
            addItemAndComments(items[0], true)
            if (items.size > 1) {
                val overflowObject = ThreadOverflowObject()
                overflowObject.count = items.size - 1
                displayList.add(overflowObject)
                // Track thread overflow visibility.
                UsageEvent.create(EventAction.social_card_view, EventCategory.item)
                        .set(CommonEventData.method, "display_comment_thread_overflow")
                        .submit()
            }
        } else {
            // Full layout: every thread in order. Only the first one may render the share row.
            for (x in 0..items.size - 1) {
                val item = items[x]
                addItemAndComments(item, x == 0)
            }
        }
        // Appended last, and only when the first thread has shares.
        val magazines = relatedMagazines
        if (magazines.size > 0) {
            displayList.add(RelatedMagazinesObject(magazines))
        }
    }

    override fun onOverflowClick() {
        // Switches to the full layout for good, then rebuilds the list and redraws it all.
        hasComments = false
        buildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(EventAction.social_card_view, EventCategory.item)
                .set(CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    // Adds one thread's rows in this order: the thread item, an optional share row, visible
    // comments, an optional "more comments" row, hidden comments or their placeholder, and an
    // optional reply button.
    private fun addItemAndComments(item: Item, renderShare: Boolean) {
        displayList.add(item)
        val sharedPrefs = FlipboardManager.sharedPrefs
        // With this preference on, every even-indexed commentary (0, 2, 4…) is marked hidden,
        // which brings the hidden-comment rows into use.
        if (sharedPrefs.getBoolean("pref_key_hidden_comments_test", false)) {
            item.commentary.forEachIndexed { index, commentary ->
                if (index % 2 == 0) {
                    commentary.hidden = true
                }
            }
        }

        if (renderShare) {
            if (feedItem.isAttributionTweet) {
                // Shown only for an attribution tweet whose original differs from the item and
                // whose primary item is not retweet text. The row then presents the original as a
                // comment.
                if (feedItem.findOriginal() != feedItem && !feedItem.primaryItem.isRetweetText) {
                    val shareObject = object : CommentaryObject {
                        override val commentaryType: Int = CommentaryAdapter.TYPE_COMMENT
                        override val commentaryResultItem: Item = item
                        // Built lazily from the original item's fields the first time the row is
                        // bound, and tied back to this thread.
                        override val comment: Commentary by lazy {
                            val shareItem = feedItem.findOriginal()
                            Commentary().apply {
                                authorDisplayName = shareItem.authorDisplayName
                                text = shareItem.plainText
                                userid = shareItem.userid
                                dateCreated = shareItem.dateCreated
                                isResponse = true
                                resultItem = item
                                service = shareItem.service
                            }
                        }
                    }
                    displayList.add(shareObject)
                }
            }
        }
        if (item.commentary != null) {
            val filteredComments = item.commentary.filter {
                // Visible comments leave out hidden ones and those by blocked users.
                it.isComment && !it.hidden && !FlipboardManager.getUser().isBlocked(it.userid)
            }
            displayList.addAll(filteredComments)
            // For example, with commentCount 10 and 3 visible comments on a "flipboard" item that
            // is not expanded, a "more comments" row is added. Once the item is expanded, that row
            // is no longer added.
            if (!expandedItems.contains(item) && filteredComments.size < item.commentCount && "flipboard" == feedItem.service) {
                val object1 = CommentOverflowObject(item)
                displayList.add(object1)
            }

            val filteredHiddenComments = item.commentary.filter {
                it.isComment && it.hidden
            }

            // Hidden comments appear only under expanded threads: first as one placeholder row,
            // then inline once the item is in shownHiddenItems. This filter does not check blocked
            // users.
            if (expandedItems.contains(item) && filteredHiddenComments.size > 0) {
                if (!shownHiddenItems.contains(item)) {
                    displayList.add(HiddenCommentOverflowObject(item))
                } else {
                    displayList.addAll(filteredHiddenComments)
                }
            }
            if (feedItem.canReply) {
                // The count passed is the number of visible comments, not including hidden ones.
                val replyObject = ReplyToThreadButtonObject(item.item, filteredComments.size, renderShare)
                displayList.add(replyObject)
            }
        }
    }

    private val relatedMagazines: List<Magazine>
        /**
         * Turns the SectionLinks of the first item's shares into Magazines and returns an immutable list.
         */
        get() {
            if (items.size > 0) {
                val shareCommentary = items[0].commentary.filter { it.isShare }
                val magazines = shareCommentary.map { Magazine(it.findMagazineSectionLink()) }
                return magazines.toList()
            }
            return emptyList()
        }

    // At least 1, so the header shows even when displayList is empty.
    override fun getItemCount(): Int {
        return Math.max(1, displayList.size)
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so a row's id changes whenever rows before it are inserted or
        // removed.
        return position.toLong()
    }

    override fun onOverflowClick(commentOverflowHolder: CommentOverflowHolder) {
        // The holder's thread must have a backing feed item, since its id drives the fetch.
        val item = commentOverflowHolder.item

        if (item != null) {
            val resultItem = item.item
            if (resultItem != null) {
                // Marked expanded before the request. The next rebuild therefore drops this
                // thread's "more comments" row and may show its hidden-comment placeholder.
                expandedItems.add(item)
                commentOverflowHolder.progressBar.visibility = View.VISIBLE
                FlapClient.network.getComments(resultItem.id)
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .subscribe(object : ObserverAdapter<CommentaryResult>() {
                            override fun onCompleted() {
                                commentOverflowHolder.progressBar.visibility = View.GONE
                            }

                            override fun onNext(commentaryResult: CommentaryResult) {
                                // Uses only the first result's comments and drops those by blocked
                                // users. The local name shadows the items field.
                                val items = commentaryResult.items[0].commentary.filter { !FlipboardManager.getUser().isBlocked(it.userid) }
                                displayList.removeAll(displayList.filter { it is CommentOverflowObject && it.commentaryResultItem == item })
                                // Replaces the thread's comments in place. buildDisplayList then
                                // re-links them to the thread and clears and rebuilds every row.
                                item.commentary.clear()
                                item.commentary.addAll(items)
                                expandedItems.add(item)
                                buildDisplayList()
                                notifyDataSetChanged()
                            }

                            override fun onError(e: Throwable) {
                                // The progress bar is hidden on both completion and error. On
                                // error the comments and the rows stay as they were.
                                commentOverflowHolder.progressBar.visibility = View.GONE
                            }
                        })
            }
        }
    }


    override fun onHiddenOverflowClick(hiddenItemList: List<Commentary>, holder: HiddenCommentOverflowHolder) {
        // Recording the item means later full rebuilds list its hidden comments inline instead of
        // the placeholder.
        holder.item?.let { shownHiddenItems.add(it) }
        val overflow = holder.displayObject
        // Swaps the placeholder for the comments at the same spot, with item-level notifications.
        // For example, a placeholder at 7 with 3 comments is removed at 7, and rows 7 to 9 are
        // inserted.
        val position = displayList.indexOf(overflow as CommentaryObject)
        displayList.remove(overflow)
        notifyItemRemoved(position)
        displayList.addAll(position, hiddenItemList)
        notifyItemRangeInserted(position, hiddenItemList.size)
        UsageHelper.createEvent(EventCategory.social, EventAction.show_hidden_comment, section, feedItem, null)
                .set("number_items", hiddenItemList.size)
                .submit()
    }

    internal fun showCommentOptions(holder1: CommentHolder): Boolean {
        // Sizes the menu first: one slot per permitted action plus copy, which is always present,
        // so the array has at least one slot.
        var optionsNum = 0
        if (holder1.comment.canDelete) optionsNum++
        if (holder1.comment.canBlock()) optionsNum++
        if (holder1.comment.canReport()) optionsNum++
        optionsNum++ // for copy
        val options = arrayOfNulls<CharSequence>(optionsNum)
        var copyIndex = -1
        var removeReplyIndex = -1
        var reportInappropriateIndex = -1
        var blockUserIndex = -1
        // Fills the slots in a fixed order (remove, block, report, copy) and records each action's
        // slot, or -1 if it is absent. For example, with no delete right but block and report
        // allowed, the menu is block, report, copy at 0, 1, 2, and remove stays -1.
        var index = 0
        if (holder1.comment.canDelete) {
            removeReplyIndex = index
            options[index++] = removeCommentText
        }
        if (holder1.comment.canBlock()) {
            blockUserIndex = index
            options[index++] = Format.format(blockUserText, holder1.comment.authorDisplayName)
        }
        if (holder1.comment.canReport()) {
            reportInappropriateIndex = index
            options[index++] = flagInappropriateText
        }
        copyIndex = index
        options[index] = commentsView.resources.getString(R.string.copy_button_title)

        // The item view's context must unwrap to a FlipboardActivity, or the cast fails.
        val activity = AndroidUtil.unwrapContext(holder1.itemView.context) as FlipboardActivity
        val dialog = FLAlertDialogFragment()
        dialog.setCharSequenceItems(options)
        val finalRemoveReplyIndex = removeReplyIndex
        val finalBlockUserIndex = blockUserIndex
        val finalReportInappropriateIndex = reportInappropriateIndex
        val finalCopyIndex = copyIndex
        // The handler gets every recorded slot so it can map the chosen row back to its action.
        dialog.setDialogResponse(CommentOptionsDialogHandler(this, finalReportInappropriateIndex, holder1, activity,
                finalRemoveReplyIndex, finalBlockUserIndex, finalCopyIndex))
        dialog.showIfVisible(activity, "comment_options")
        return optionsNum != 0
    }

    internal fun removeReply(activity: FlipboardActivity, commentary: Commentary) {
        // Deletes by the feed item's social id and the comment id. The result goes to
        // RemoveReplyObserver on the main thread, bound to commentsView through bindToView.
        FlapClient.network.removeComment(feedItem.socialId, commentary.id)
                .subscribeOnIo()
                .observeOnMainThread()
                .bindToView(commentsView)
                .subscribe(RemoveReplyObserver(this, activity, commentary))
    }

    internal fun blockUser(commentary: Commentary) {
        // Blocks only the comment's author, under the "flipboard" service string. The result goes
        // to BlockUserObserver with this adapter.
        FlapClient.network.block(listOf(commentary.userid), "flipboard")
                .subscribeOnIo()
                .observeOnMainThread()
                .bindToView(commentsView)
                .subscribe(BlockUserObserver(this))
    }

    private fun getLikeAuthors(item: Item?): List<Author> {
        val localUserId = FlipboardManager.getUser().uid
        // Likes by the current user are left out. The result is empty when the item or its
        // commentary list is null.
        return item?.commentary?.filter { it.isLike && localUserId != it.userid } ?: ArrayList()
    }

    companion object {
        /**
         * Header stays 0 because getItemViewType returns it for position 0. The other types are
         * distinct values exposed as static fields through JvmField.
         */
        const val TYPE_HEADER = 0
        @JvmField
        var TYPE_COMMENT = 1
        @JvmField
        var TYPE_COMMENT_OVERFLOW = 2
        @JvmField
        var TYPE_THREAD_OVERFLOW = 3
        @JvmField
        var TYPE_RELATED_MAGAZINES = 4
        @JvmField
        var TYPE_REPLY_TO_THREAD = 5
        @JvmField
        var TYPE_HIDDEN_COMMENT_OVERFLOW = 6
    }
}

/*
 * Shows the comments on a feed item in a vertical list. bind stores the section and item,
 * registers this view as the item's commentary observer and calls showCommentary. showCommentary
 * installs a CommentaryAdapter with no items if the list has none, then fetchCommentary loads and
 * filters results off the main thread and hands them to that adapter. When the item reports a
 * commentary change, onCommentaryChanged gathers comments from the item and its cross posts, sorts
 * them by date and may scroll once if scrollPending was set. The observer added in bind is removed
 * when the view leaves the window.
 */
package flipboard.gui

import android.annotation.TargetApi
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import butterknife.bindView

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.comments.CommentaryAdapter
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.bindToView

import rx.Observable

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    var section: Section? = null
    var configService: ConfigService? = null

    /**
     * bind must run before showCommentary, fetchCommentary or onDetachedFromWindow, since all of
     * them read item.
     */
    internal lateinit var item: FeedItem
    /**
     * Set by showCommentary and cleared by the next commentary change that reaches its doOnNext
     * step, so the scroll check runs at most once per request.
     */
    internal var scrollPending: Boolean = false

    private var adapter: CommentaryAdapter? = null
    /**
     * A reply scrolls the list only when the item has more comments than this; with 5, the sixth
     * comment allows the scroll.
     */
    private var scrollThreshold = 5

    val list: RecyclerView by bindView(R.id.list)

    val preview: SocialItemPreview by bindView(R.id.preview)

    var commentInput: FLMentionEditText? = null

    /**
     * Chosen once at construction; in edit mode the check short-circuits, so
     * FlipboardApplication.instance is not read.
     */
    private val layoutManager: LinearLayoutManager = if (!isInEditMode && FlipboardApplication.instance.isTablet2) {
        FixedLinearLayoutManager(context, VERTICAL, false)
    } else {
        LinearLayoutManager(context, VERTICAL, false)
    }

    val loadingIndicator: FLBusyView by bindView(R.id.loading_indicator)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The manager is attached here because list is bound from the inflated children, which
        // exist only after inflation.
        list.layoutManager = layoutManager
    }

    /**
     * Shows the commentary of [item] in [section]; [socialSection] tags where the comments were opened from,
     * and [showPreview] shows the strip that previews the item above them.
     */
    fun bind(section: Section, item: FeedItem, socialSection: String?, showPreview: Boolean) {
        this.section = section
        this.item = item
        // onCommentaryChanged reads newestCommentsFirst from this service; a null service gives
        // oldest first.
        configService = FlipboardManager.instance.getConfigService(item.service)
        preview.visibility = if (showPreview) View.VISIBLE else View.GONE
        // From here on, changes to the item's commentary call onCommentaryChanged until the view
        // is detached.
        item.addObserver(this)
        showCommentary(false, socialSection)
    }

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun showCommentary(scrollToTop: Boolean, socialSection: String?) {
        // The adapter is created only when the list has none; later calls reuse it, and
        // fetchCommentary refills it.
        if (list.adapter == null) {
            adapter = CommentaryAdapter(this, context, section, item, emptyList(), commentInput, socialSection)
            list.adapter = adapter
        }

        // Read later by onCommentaryChanged, which does the scroll after the commentary changes.
        scrollPending = scrollToTop

        fetchCommentary(socialSection)
    }

    fun fetchCommentary(socialSection: String?) {
        FlapClient.globalCommentary(item)
                .subscribeOnIo()
                .map({
                    val filtered = ArrayList<CommentaryResult.Item>()
                    // With results [A, B without commentary, C with item and commentary], filtered
                    // becomes [A, C]; an empty result stays empty.
                    for (i in 0..it.size - 1) {
                        val resultItem = it[i]
                        // The first result is always kept; later ones need both an item and its commentary
                        if (i == 0 || (resultItem.item != null && resultItem.commentary != null)) {
                            filtered.add(resultItem)
                        }
                    }
                    filtered
                })
                .observeOnMainThread()
                .doOnSubscribe {
                    loadingIndicator.visibility = View.VISIBLE
                }
                .subscribe(object : ObserverAdapter<List<CommentaryResult.Item>>() {
                    override fun onNext(items: List<CommentaryResult.Item>) {
                        loadingIndicator.visibility = View.GONE

                        // The existing adapter takes the new item, results, input and tag and
                        // rebuilds its display list; a new one is built only if none exists.
                        if (adapter == null) {
                            adapter = CommentaryAdapter(this@CommentsView, context, section, item, items, commentInput, socialSection)
                        } else {
                            adapter?.apply {
                                feedItem = item
                                this.items = items
                                mentionEditText = commentInput
                                sourceTag = socialSection
                                buildDisplayList()
                            }
                        }
                        list.adapter = adapter
                    }

                    override fun onError(e: Throwable?) {
                        loadingIndicator.visibility = View.GONE
                    }
                })
    }

    override fun onCommentaryChanged(item: FeedItem) {
        adapter?.apply {
            val allItems = arrayListOf(item)
            item.crossPosts?.let {
                allItems.addAll(it)
            }
            // When the item shows a caption, comments at or before its date are dropped; a caption
            // dated 1000 excludes a comment at 1000 and keeps one at 1001, while minDate 0 keeps
            // comments with positive dates.
            val minDate: Long
            if (!this.feedItem.hideCaptionInAttribution && !this.feedItem.plainText.isNullOrEmpty()) {
                minDate = this.feedItem.dateCreated
            } else {
                minDate = 0
            }
            Observable.from(allItems)
                    .subscribeOnIo()
                    .flatMapIterable { it.commentary.commentary }
                    .filter { it.isComment && it.dateCreated > minDate }
                    .toSortedList { first, second ->
                        val dateDiff = first.dateCreated - second.dateCreated
                        // A modifier of -1 flips the comparison, so newer comments come first;
                        // dates 5 and 9 give dateDiff -4, which becomes -1 and then 1, placing 9
                        // before 5.
                        val orderModifier = if (configService != null && configService!!.newestCommentsFirst) -1 else 1
                        (orderModifier *
                                when {
                                    dateDiff > 0 -> 1
                                    dateDiff == 0L -> 0
                                    else -> -1
                                })
                    }
                    .observeOnMainThread()
                    .doOnNext {
                        if (scrollPending) {
                            // The list scrolls only when the input is replying to this item and
                            // its comment count exceeds scrollThreshold; the count itself is used
                            // as the target position.
                            if (commentInput?.itemReplyingTo?.id == item.id && item.commentary.commentCount > scrollThreshold) {
                                this@CommentsView.list.scrollToPosition(item.commentary.commentCount)
                            }
                            // Cleared whether or not the scroll ran.
                            scrollPending = false
                        }
                    }
                    .doOnTerminate { loadingIndicator.visibility = View.GONE }
                    .bindToView(this@CommentsView)
                    .subscribe(ObserverAdapter())
            // This runs right after subscribing and does not wait for the sorted comments.
            headerHolder?.refreshStats()
        }
    }

    override fun onDetachedFromWindow() {
        // Pairs with the addObserver call in bind.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }
}

/*
 * Renders the action bar shown with a feed item: like, flip and overflow buttons, a social count
 * line, an attribution row built from referring items, and a caption. bind must run first, because
 * it stores the section and item that the click listeners, itemForLikes and the attach hooks read
 * later, and it sets the config service that updateActionButtons needs before it styles anything.
 * While attached and social-enabled, the view observes the primary item for commentary changes
 * and, through likeObserver, the like target for like changes. Both callbacks post their refresh
 * to the main thread. onMeasure decides caption visibility last, from the height it is offered.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.areUnrelated
import flipboard.util.FLTextUtil
import flipboard.util.FlipboardUtil
import flipboard.util.SocialHelper

/**
 * Layout with like and flip buttons
 */
class ItemActionBar : LinearLayout, FeedItem.CommentaryChangedObserver {
    /**
     * Views are found lazily by id in the inflated layout, so none can be used before init
     * inflates R.layout.item_action_bar.
     */
    val flipButton: FLChameleonImageView by bindView(R.id.flip_button)
    val likeButton: FLChameleonImageView by bindView(R.id.like_button)
    val moreButton: FLChameleonImageView by bindView(R.id.more_button)

    val socialTextView: FLTextView by bindView(R.id.social_text)
    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    val captionView: FLTextView by bindView(R.id.item_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.comment_box_decoration)

    /**
     * Set by bind and read later by the click listeners and attach hooks, which do nothing while
     * it or item is null.
     */
    var section: Section? = null

    var item: FeedItem? = null

    /**
     * Computed in bind and checked in both onAttachedToWindow and onDetachedFromWindow, so
     * observers are added and removed under the same condition.
     */
    private var socialEnabled: Boolean = false

    /**
     * Null until bind runs, and updateActionButtons skips all styling while it is null, so
     * setInverted before bind recolors text but not the icons.
     */
    private var configService: ConfigService? = null

    /**
     * Item used for likes: the primary item when it is a Flipboard item, otherwise the item itself.
     */
    val itemForLikes: FeedItem?
        get() {
            val baseItem = item ?: return null
            // A primary item whose service is "flipboard" is the like target; for any other
            // service the wrapping item is used, so its activity id and isLiked drive the like
            // button.
            return if (baseItem.primaryItem.service == "flipboard") baseItem.primaryItem else baseItem
        }

    private var inverted: Boolean = false

    fun setInverted(inverted: Boolean) {
        // The guard skips restyling when the value is unchanged; the default is false, so
        // setInverted(false) on a fresh view does nothing.
        if (inverted != this.inverted) {
            this.inverted = inverted
            // Runs after the field is assigned because updateActionButtons reads inverted when it
            // styles the icons.
            updateActionButtons()
            val textColor = ContextCompat.getColor(context, if (inverted) R.color.caption_inverse_text else R.color.caption_text)
            socialTextView.setTextColor(textColor)
            attribution.inverted = this.inverted
            captionView.setTextColor(textColor)
            captionView.updateLinkColors(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // Passing this as root adds the layout's children directly to this LinearLayout, and every
        // bindView lookup depends on that.
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.hairline_border_top_and_bottom_card)

        likeButton.setOnClickListener {
            // The cast requires the view to live in a FlipboardActivity; any other context throws
            // ClassCastException on click.
            val activity = context as FlipboardActivity
            // The properties are copied into locals so the null checks below smart-cast them for
            // FlipboardLikeToggleAction.
            val item = item
            val section = section
            val itemForLikes = itemForLikes
            val flipboardSocialActivityId = itemForLikes?.flipboardSocialActivityId

            if (item != null && section != null && flipboardSocialActivityId != null && itemForLikes != null) {
                // The toggle action is handed to SocialHelper.checkFacebookImplicitShare instead
                // of being run directly here.
                SocialHelper.checkFacebookImplicitShare(activity, section, FlipboardLikeToggleAction(item, itemForLikes, section, flipboardSocialActivityId, activity))
            }
        }

        moreButton.setOnClickListener {
            val activity = context as FlipboardActivity
            val section = section
            val item = item
            if (section != null && item != null) {
                ItemActionOverflowMenu(activity, section, item, "layout_overflow").showOverflowMenu("layout")
            }
        }
    }

    /**
     * Setting this only changes the decoration's visibility; bind, setCaptionText and onMeasure
     * also write that visibility directly.
     */
    var showCommentBoxDecoration: Boolean = false
        get() = field
        set(value) {
            commentBoxDecorationView.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * Returns the action button at the given position, or null if it is hidden or there is none.
     */
    fun findActionButton(position: Int): View? {
        // Only position 0 maps to a button, the flip button; a GONE button gives null, while an
        // INVISIBLE one is still returned.
        return when (position) {
            0 -> if (flipButton.visibility != View.GONE) flipButton else null
            else -> null
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val service = item.socialServiceName()

        // An item with no social service name falls back to the "flipboard" config.
        configService = FlipboardManager.getConfigService(service ?: "flipboard")

        // Tag the flip button with the item
        flipButton.setTag(item)

        fun setVisible(view: View, visible: Boolean) {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }

        // Like is shown only when a like target exists, has a Flipboard social activity id and
        // allows liking; the elvis turns a null target into false.
        val okToLike = itemForLikes?.let { it.flipboardSocialActivityId != null && it.canLike } ?: false
        setVisible(likeButton, okToLike)
        setVisible(flipButton, item.canShareLink)

        // Called after configService is assigned so the buttons can be styled for the new item.
        updateActionButtons()

        // Social features need either a social id or the "flipboard" service on the primary item.
        socialEnabled = item.primaryItem.socialId != null || item.primaryItem.service.let { it != null && it == "flipboard" }

        if (socialEnabled) {
            updateCommentary(item.primaryItem)
        }

        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            socialTextView.setOnClickListener { _ ->
                SocialHelper.openComments(item, section, context as FlipboardActivity, "layout_item")
            }
        } else {
            // INVISIBLE, not GONE, keeps the social text's space reserved in the layout.
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }

        // Update attribution
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.item = item
            attribution.section = section
            val referredByItems = item.referredByItems
            val referrer = referredByItems?.firstOrNull()
            if (referredByItems != null && referrer != null) {
                val description = referrer.authorSectionLink?.shortSummary
                val plainText = referrer.plainText

                // With no plain text and no author summary on the first referrer, all referrers of
                // its type are merged, one per author username. For example, referrers by a, b and
                // a give two origins. In every other case only the first referrer is used.
                val differentOrigins = if (plainText.isNullOrEmpty()) {
                    if (description.isNullOrEmpty()) {
                        referredByItems.filter { it.type == referrer.type }.distinctBy { it.authorUsername }
                    } else {
                        listOf(referrer)
                    }
                } else {
                    listOf(referrer)
                }

                attribution.titleView.text = attribution.buildAttribution(differentOrigins)
                FLTextUtil.ellipsize(attribution.titleView)
                attribution.subtitleView.text = attribution.buildSubtitle(differentOrigins)
                FLTextUtil.ellipsize(attribution.subtitleView)
                attribution.avatarView.setFacePileList(ItemActionBarAttribution.buildFacePileAvatars(differentOrigins))
                attribution.setBadge(referrer)
            } else {
                attribution.visibility = LinearLayout.GONE
            }
        } else if (item.isStatus) {
            // A status item with no referrers is attributed to itself.
            attribution.visibility = View.VISIBLE
            attribution.item = item
            attribution.section = section
            val status = listOf(item)
            attribution.titleView.text = attribution.buildAttribution(status)
            attribution.subtitleView.text = attribution.buildSubtitle(status)
            attribution.avatarView.setFacePileList(ItemActionBarAttribution.buildFacePileAvatars(status))
            attribution.setBadge(item)
        } else {
            attribution.visibility = View.GONE
        }

        // Update caption

        val showTweet = item.primaryItem.isAttributionTweet && !item.primaryItem.isRetweetText && item.primaryItem.findOriginal() != item.primaryItem
        val referredByItems = item.referredByItems
        // The caption uses the last referrer, while the attribution above uses the first.
        val captionReferrer = referredByItems?.lastOrNull()
        val tweetCaption = when {
            // Use the item's own text if it is an attribution tweet
            showTweet -> item.plainText
            // A referrer's text is used when it is non-empty, is not retweet text, and
            // areUnrelated finds it unrelated to the item title; otherwise the caption item's text
            // is used.
            captionReferrer?.plainText != null && captionReferrer?.plainText?.isNotEmpty() ?: false
                    && !captionReferrer.isRetweetText && areUnrelated(item.title, captionReferrer?.plainText) -> {
                captionReferrer?.plainText
            }
            else -> item.captionItem?.text
        }

        // Linkify the plain text for any urls we find.
        captionView.text = tweetCaption?.takeIf { !item.primaryItem.isRetweetText }?.let {
            // Builds linked, styled text in the serif typeface with link colors that follow the
            // current inverted state.
            FLTextUtil.buildLinkedTextStyled(it, null, null, null, "layout", inverted, FlipboardManager.normalSerifTypeface)
        }

        // Show the comment box decoration if we are showing a caption, otherwise hide it.
        commentBoxDecorationView.visibility = if (tweetCaption == null) View.GONE else View.VISIBLE
    }

    fun setCaptionText(text: String) {
        captionView.text = text
        commentBoxDecorationView.visibility = if (captionView.text != null) View.VISIBLE else View.GONE
    }

    /**
     * Override the visibility of caption view. This is used to hide captions
     * when the item doesn't have enough room to be fully visible.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The caption shows only if the offered height is above 400dp in pixels (1200 px at
        // density 3.0) and its text is non-empty. An UNSPECIFIED spec with size 0 hides it. This
        // overrides the visibility set by bind or setCaptionText.
        val captionViewVisible = View.MeasureSpec.getSize(heightMeasureSpec) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics) && captionView.text.isNotEmpty()

        captionView.visibility = if (captionViewVisible) View.VISIBLE else View.GONE
        commentBoxDecorationView.visibility = if (captionViewVisible) View.VISIBLE else View.GONE

        // Visibility is set before super.onMeasure so the children are measured with the GONE
        // state already applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only observe commentary when social features are enabled for the item
        if (socialEnabled) {
            item?.let {
                it.primaryItem.addObserver(this)
                // Refreshes right away because commentary changes made while detached were not
                // observed.
                updateCommentary(it.primaryItem)
            }
            itemForLikes?.addObserver(likeObserver)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detach view from listening to the item's commentary changes
        if (socialEnabled) {
            // itemForLikes is computed again here, so it matches the object observed on attach
            // only if item was not rebound in between.
            item?.primaryItem?.removeObserver(this)
            itemForLikes?.removeObserver(likeObserver)
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // The refresh touches views, so it goes through runOnMainThreadFunction rather than
        // running on the caller's thread.
        FlipboardManager.runOnMainThreadFunction {
            updateCommentary(item)
        }
    }

    fun updateCommentary(item: FeedItem) {

        /* We want to show the social text depending on the following rules:
         Both likes and comments available -> Show likes and comments count
         Only likes available -> Show likes count
         Only comments available -> Show comments count
         No comments and no likes -> Show either "<Service Name> Comments" or "Comment"
         */
        val commentary = item.commentary
        //Likes and commentaries counts
        val counts = listOf(
                ItemDisplayUtil.getPluralText(resources, commentary.getCountForType("comments"), R.string.num_comments, R.string.no_comments),
                ItemDisplayUtil.getPluralText(resources, commentary.getCountForType("likes"), R.string.likes_plural, R.string.no_likes)
        )

        // Null or empty count texts are dropped before joining; when both remain, the result is
        // the comments text, then the separator, then the likes text.
        val nonEmptyCounts = counts.filter { !it.isNullOrEmpty() }
        val separator = context.resources.getString(R.string.inline_activity_separator)
        val labelString = nonEmptyCounts.joinToString(separator)
        //Fallback in case we don't have comments and likes. It would be either "<Service Name> Comments" or "Comment"
        val fallbackText = if ("twitter" == item.socialServiceName()) {
            Format.format(context.getString(R.string.service_commentary), item.socialServiceName()?.capitalize())
        } else {
            context.getString(R.string.comment)
        }

        socialTextView.text = if (labelString.isEmpty()) fallbackText else labelString
    }

    private fun updateActionButtons() {
        // Styles nothing until bind has set configService; the like icon also shows the like
        // target's isLiked state.
        if (configService != null) {
            itemForLikes?.let { FlipboardUtil.styleChameleonImageView(likeButton, inverted, it.isLiked) }
            FlipboardUtil.styleChameleonImageView(flipButton, inverted, false)
            FlipboardUtil.styleChameleonImageView(moreButton, inverted, false)
        }
    }

    /**
     * Only restyles the buttons, so a like change updates the icon, while the count text is
     * updated by the view's own onCommentaryChanged.
     */
    val likeObserver: FeedItem.CommentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.runOnMainThreadFunction {
                updateActionButtons()
            }
        }
    }
}

/*
 * Inflates a horizontal header of avatar pile, badge, title and subtitle, and builds styled
 * attribution text for a feed item. Callers must assign item and section before calling
 * buildAttribution or buildSubtitle, because both read item.primaryItem and section. Both builders
 * call items.first(), so an empty list throws. Each builder walks an ordered chain of cases and
 * returns a SpannableStringBuilder carrying typeface, colour and clickable spans. formatUsername
 * and formatWithArgument splice spanned pieces into localized strings, and the companion builds
 * face-pile avatars from the item list without touching view state.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ActivityUtil
import flipboard.util.FLTextUtil
import flipboard.util.TimeUtil

/**
 * Attribution header for an item: avatar, badge, title and subtitle.
 */
class ItemActionBarAttribution : LinearLayout {

    /**
     * bindView resolves these children lazily by id, so they are only usable after a constructor
     * has inflated the layout into this view.
     */
    internal val avatarView by bindView<OverlappingFacePileView>(R.id.attribution_avatar)
    private val badgeView by bindView<AttributionBadgeView>(R.id.attribution_badge)

    internal val titleView by bindView<FLTextView>(R.id.attribution_title)
    internal val subtitleView by bindView<FLTextView>(R.id.attribution_subtitle)

    /**
     * Both are lateinit, so reading either before it is assigned throws. Case selection in both
     * builders goes through item.primaryItem, not through the list passed to them.
     */
    lateinit var item: FeedItem
    lateinit var section: Section
    /**
     * Assigning any value, even the current one, re-applies the colours. True gives white text and
     * false gives black75, applied to both the title and the subtitle together with their link
     * colours.
     */
    var inverted: Boolean = false
        set(inverted) {
            field = inverted

            val textColor = if (inverted)
                ContextCompat.getColor(context, R.color.white)
            else
                ContextCompat.getColor(context, R.color.black75)

            for (textView in listOf(titleView, subtitleView)) {
                textView.setTextColor(textColor)
                textView.updateLinkColors(inverted)
            }
        }

    /**
     * All three constructors repeat the same steps: inflate into this, set horizontal orientation,
     * then size the avatars. A change to one must be mirrored in the others.
     */
    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.item_actionbar_attribution, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.attribution_avatar_height)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_actionbar_attribution, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.attribution_avatar_height)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.item_actionbar_attribution, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.attribution_avatar_height)
    }

    /**
     * The first matching flag wins, in the order add, like, tweet. An item with none of them hides
     * the badge with GONE, so it takes no layout space.
     */
    fun setBadge(item: FeedItem) {
        val attribution = when {
            item.isAttributionAdd -> AttributionBadgeView.AttributionType.ADD
            item.isAttributionLike -> AttributionBadgeView.AttributionType.LIKE
            item.isAttributionTweet -> AttributionBadgeView.AttributionType.TWEET
            else -> null
        }

        if (attribution != null) {
            badgeView.setAttribution(attribution)
            badgeView.setVisibility(View.VISIBLE)
        } else {
            badgeView.setVisibility(View.GONE)
        }
    }

    /**
     * Builds the title line. The branch is chosen from the item property's primary item and from
     * the first list entry, while the retweet and single-item texts come from the first list
     * entry.
     */
    fun buildAttribution(items: List<FeedItem>): CharSequence {
        val sb = SpannableStringBuilder()

        val firstItem = items.first()
        val primaryItem = item.primaryItem
        // Retweet text: shows the author of the first item's original, followed by its formatted
        // username when one exists.
        if (primaryItem.isRetweetText) {
            val original = firstItem.findOriginal()

            val author = FLTextUtil.authorText(original, section, "layout")
            sb.append(author)

            original.authorUsername?.let {
                sb.append(" ")
                sb.append(formatUsername(it))
            }
        } else if (firstItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            // Tweet whose original differs from the primary item: shows the item's own author
            // rather than the original's.
            val formatted =
                // section belongs to the item's author: show the display name in the medium typeface
                if (isSectionAuthor(item, section)) {
                    SpannableStringBuilder(item.authorDisplayName ?: "").also { span ->
                        span.setSpan(
                            FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()),
                            0,
                            span.length,
                            0
                        )
                    }
                } else {
                    // authorText runs only when a display name exists. Otherwise nothing is
                    // appended here, but the username below can still be added.
                    item.authorDisplayName?.let { FLTextUtil.authorText(item, section, "layout") }
                }

            if (formatted != null) {
                sb.append(formatted)
            }

            item.authorUsername?.let {
                sb.append(" ")
                sb.append(formatUsername(it))
            }

        } else if (items.size == 1) {
            // Exactly one item: plain author text, plus the username only for tweet attributions.
            sb.append(FLTextUtil.authorText(firstItem, section, "layout"))

            if (firstItem.isAttributionTweet) {
                items.first().authorUsername?.let {
                    sb.append(" ")
                    sb.append(formatUsername(it))
                }
            }
        } else if (items.size > 1) {
            // Several items: the first author's name and a count of the rest, so four items pass 3
            // as the count argument. An empty or missing name leaves the title empty.
            val originalAuthor = firstItem.authorDisplayName
            if (originalAuthor != null && originalAuthor.length > 0) {
                val authorSpan = Format.format(resources.getString(R.string.attribution_num_others), originalAuthor, items.size - 1)
                sb.append(authorSpan)
                // indexOf finds the first occurrence of the name in the formatted string. The
                // click and medium-typeface spans cover exactly name-length characters from there.
                val tokenIndex = sb.indexOf(originalAuthor)
                // A click opens the first item's author section through the current user.
                // updateDrawState does not call super, so only the colour is set on the paint.
                sb.setSpan(object : FLTextUtil.FLClickableSpan(Color.BLACK) {
                    override fun onClick(widget: View) {
                        val user = FlipboardManager.getUser()
                        val userSection = user.sectionForLink(firstItem.authorSectionLink)
                        ActivityUtil.openSection(context, userSection, "layout")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.setColor(linkColor)
                    }
                }, tokenIndex, tokenIndex + originalAuthor.length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
                sb.setSpan(FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()), tokenIndex, tokenIndex + originalAuthor.length, 0)
            }
        }
        return sb
    }

    /**
     * Formats the username with the attribution_username_format resource and colours the whole
     * result, not just the name, with source_shadow.
     */
    private fun formatUsername(username: String): SpannableString {
        val r = Format.format(context.getString(R.string.attribution_username_format), username)
        val formattedFirstName = SpannableString(r)
        formattedFirstName.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.source_shadow)),
            0,
            formattedFirstName.length,
            SpannableString.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return formattedFirstName
    }

    /**
     * Builds the subtitle: a case-based lead text, then a separator and a relative time. Unlike
     * the title, it picks most cases from the primary item and the add, like and tweet cases from
     * the first list item.
     */
    fun buildSubtitle(items: List<FeedItem>): CharSequence {
        val sb = SpannableStringBuilder()

        val firstItem = items.first()

        val primaryItem = item.primaryItem

        var formatted: CharSequence? = null
        // Retweet text: "by" plus the primary item's author. An empty or missing name leaves
        // formatted null, so only the time can appear.
        if (primaryItem.isRetweetText) {
            val creator = primaryItem.authorDisplayName
            if (!creator.isNullOrEmpty()) {
                // section belongs to the item's author: show the display name in the medium typeface
                formatted =
                    if (isSectionAuthor(primaryItem, section)) {
                        val fmt = SpannableStringBuilder(creator ?: "").also { span ->
                            span.setSpan(
                                FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()),
                                0,
                                span.length,
                                0
                            )
                        }
                        primaryItem.authorUsername?.let {
                            fmt.append(" ")
                            fmt.append(formatUsername(it))
                        }
                        formatWithArgument(R.string.by_fmt, fmt)
                    } else {
                        val authorText = FLTextUtil.authorText(primaryItem, section, "layout")
                        authorText?.let { formatWithArgument(R.string.by_fmt, it) }
                    }
            }
        } else if (primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            // Tweet quoting a different original: the original's name in the medium typeface plus
            // its username, inserted into the share format.
            val originalAuthor = primaryItem.findOriginal()

            val fmt = SpannableStringBuilder(originalAuthor.authorDisplayName ?: "").let { span ->
                span.setSpan(
                    FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()),
                    0,
                    span.length,
                    0
                )
                span
            }

            originalAuthor.authorUsername?.let {
                fmt.append(" ")
                fmt.append(formatUsername(it))
            }

            formatted = formatWithArgument(R.string.facebook_share_fmt, fmt)
        } else if (firstItem.isAttributionAdd) {
            // This local section shadows the view's property, which is why the comparison below
            // uses this.section.
            val section = firstItem.magazineSectionLink
            val sectionTitle = section?.title
            // A missing or blank magazine title falls back to the generic added-to-magazine
            // message without a link.
            if (sectionTitle != null && !sectionTitle.isBlank()) {
                // Links back to the magazine
                if (this.section.tocSection.remoteid != section?.remoteid) {
                    val fmt: String = resources.getString(R.string.added_to_fmt)
                    val followMagazineLink = object: FLTextUtil.FLClickableSpan(R.color.brand_red) {
                        override fun onClick(widget: View) {
                            val user = FlipboardManager.getUser()
                            val userSection = user.sectionForLink(section)
                            ActivityUtil.openSection(context, userSection, "layout")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.setColor(linkColor)
                        }
                    }

                    // The span range is computed from the position of %s in the raw format, so it
                    // assumes the text before %s keeps its length. For example, "Added to %s"
                    // gives index 9, and the title "Tech" gives span 9..13.
                    val followLinkIndex = fmt.indexOf("%s")
                    val easyFormatted = Format.format(fmt, sectionTitle)
                    val spanStartIndex = followLinkIndex
                    val spanEndIndex = followLinkIndex + sectionTitle.length
                    val followMagazineText = SpannableStringBuilder(easyFormatted)
                    followMagazineText.setSpan(followMagazineLink, spanStartIndex, spanEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    followMagazineText.setSpan(FLTextUtil.FLTypefaceSpan(FlipboardManager.getMediumTypeface()), spanStartIndex, spanEndIndex, 0)
                    formatted = followMagazineText
                } else {
                    // Doesn't link because it's a link to self
                    formatted = resources.getString(R.string.facebook_added_tile_magazine_msg)
                }
            } else {
                formatted = resources.getString(R.string.facebook_added_tile_magazine_msg)
            }
        } else if (firstItem.isAttributionLike) {
            // Like attributions use a fixed string with no link.
            formatted = resources.getString(R.string.liked_on_flipboard)
        } else if (firstItem.isAttributionTweet) {
            // Tweet attributions prefer the author section's short summary and fall back to the
            // generic tweet string when it is null or empty.
            val shortSummary = firstItem.authorSectionLink?.shortSummary
            if (shortSummary == null || shortSummary.length == 0) {
                formatted = resources.getString(R.string.tweet)
            } else {
                formatted = shortSummary
            }
        }

        if (formatted != null) {
            sb.append(formatted)
        }

        // dateCreated is in seconds and is scaled to milliseconds, so 1,000 becomes 1,000,000.
        // Zero or negative dates add no time, and the separator is added only when text already
        // precedes it.
        if (firstItem.dateCreated > 0L) {
            if (sb.length > 0) {
                sb.append(resources.getString(R.string.item_action_bar_separator))
            }
            sb.append(TimeUtil.formatRelativeTime(context, firstItem.dateCreated * 1000L, true))
        }

        return sb
    }


    // hack to leave resource strings as "%s" while substituting in arguments that could be formatted
    private fun formatWithArgument(resId: Int, formatArgument: CharSequence): SpannableStringBuilder {
        // Splices the argument into the resource by hand, which keeps the argument's spans. For
        // example, "by %s" with X yields "by " + X + "". The resource must contain %s, or indexOf
        // returns -1 and subSequence throws.
        val str = resources.getString(resId)
        val argIndex = str.indexOf("%s")
        val formatted = SpannableStringBuilder()
        formatted.append(str.subSequence(0, argIndex))
        formatted.append(formatArgument)
        formatted.append(str.subSequence(argIndex+"%s".length, str.length))
        return formatted
    }

    companion object {
        // whether the section's remote id contains the remote id of the item's author section
        private fun isSectionAuthor(item: FeedItem, section: Section): Boolean {
            // A null author link returns false. A non-null one matches when its id appears
            // anywhere in the section's id, not only when the two ids are equal.
            val userRemoteId = item.authorSectionLink?.remoteid
            return userRemoteId != null && section.tocSection.remoteid.contains(userRemoteId)
        }

        @JvmStatic
        fun buildFacePileAvatars(items: List<FeedItem>): List<OverlappingFacePileView.FacePileAvatar> {
            // The first retweet-text item decides the result: if its original has a display name,
            // that author is returned as the only avatar.
            val retweet = items.filter { it.isRetweetText }.firstOrNull()
            val original =
                if (retweet != null && retweet.isRetweetText)
                    retweet.findOriginal()
                else null

            val displayName = original?.authorDisplayName
            if (original != null && displayName != null) {
                return listOf(OverlappingFacePileView.FacePileAvatar(
                        displayName,
                        original.authorImage?.smallestAvailableUrl))
            }

            // Otherwise, one avatar is added per item with a display name, in list order. Items
            // without a name are dropped, duplicate authors are kept, and the image URL may be
            // null.
            val avatarURLs = mutableListOf<OverlappingFacePileView.FacePileAvatar?>()
            for (item in items) {
                avatarURLs.add(
                        item.authorDisplayName?.let {
                            OverlappingFacePileView.FacePileAvatar(it, item.authorImage?.smallestAvailableUrl)
                        } ?: null)
            }
            return avatarURLs.filterNotNull()
        }
    }

}

/*
 * Renders a topic as a compact, single-line, uppercased hashtag chip that opens the topic's
 * section when tapped. Each constructor applies the same text styling and then paints colors from
 * the inverted and selected flags; setInverted and setSelected repaint only when a flag actually
 * changes. When enabled, touches also drive a scale effect through TouchFeedbackHelper before
 * normal click handling. bindTopic sets the text and installs a click listener that looks up the
 * topic's section for the current user, copies ad details from the item when present and launches
 * the section screen.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View

import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.TouchFeedbackHelper

class TopicTagView : FLTextView {
    private val touchFeedbackHelper = TouchFeedbackHelper(this)

    /**
     * Determines whether [View.onTouchEvent] should affect the view's scale.
     */
    var touchScalingEnabled: Boolean = false

    private var inverted: Boolean = false

    /**
     * setSelected and isSelected read and write this field rather than calling the superclass
     * versions.
     */
    private var selected: Boolean = false

    constructor(context: Context) : super(context) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        // letterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= 21) {
            letterSpacing = .1f
        }
        typeface = FlipboardManager.instance.mediumCondensedTypeface
        // Both flags are still false here, so a new tag starts with dark gray text on the
        // non-inverted background.
        updateColors(inverted, selected)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        if (Build.VERSION.SDK_INT >= 21) {
            letterSpacing = .1f
        }
        typeface = FlipboardManager.instance.mediumCondensedTypeface
        updateColors(inverted, selected)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        if (Build.VERSION.SDK_INT >= 21) {
            letterSpacing = .1f
        }
        typeface = FlipboardManager.instance.mediumCondensedTypeface
        updateColors(inverted, selected)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            // The helper sees every event first, and the superclass still handles clicks; the
            // return value always comes from super.
            touchFeedbackHelper.handleTouch(event)
        }
        return super.onTouchEvent(event)
    }

    fun setInverted(isInverted: Boolean) {
        if (inverted != isInverted) {
            inverted = isInverted
            updateColors(isInverted, selected)
        }
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            updateColors(inverted, selected)
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * Selected takes priority: selected gives white text on the blocked background whatever
     * inverted is; otherwise inverted gives white on the inverted background, and neither gives
     * dark gray on the non-inverted one. Example: inverted=true, selected=true yields the blocked
     * background.
     */
    private fun updateColors(inverted: Boolean, selected: Boolean) {
        val background: Int
        val foreground: Int

        if (selected) {
            foreground = R.color.static_white
            background = R.drawable.topic_tag_blocked
        } else if (inverted) {
            foreground = R.color.static_white
            background = R.drawable.topic_tag_inverted
        } else {
            foreground = R.color.gray_dark
            background = R.drawable.topic_tag_noninverted
        }
        setTextColor(ContextCompat.getColor(context, foreground))
        setBackgroundResource(background)
    }

    fun setTopicText(topicDisplayName: String) {
        val hashtagText = topicDisplayName
        // Uppercasing uses the TextView's text locale when one is set, else the configuration
        // locale, so case mapping follows that locale's rules.
        val localeForUpperCase = if (textLocale != null) {
            textLocale
        } else {
            context.resources.configuration.locale
        }

        setText(ItemDisplayUtil.styleHashtag(hashtagText.toUpperCase(localeForUpperCase)))
    }

    /**
     * Only the link's title is used right away; section and item are read only when the tag is
     * clicked.
     */
    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        val hashTagText = topicSectionLink.title
        setTopicText(hashTagText)
        setOnClickListener {
            // The lookup runs at click time, so it uses whichever user is current then.
            val topicSectionConfiguration = FlipboardManager.instance.user.getSection(topicSectionLink)
            // Ad fields are copied only when the item carries a flint ad, and the originating
            // section's remote id is added only if a section was given.
            item.flintAd?.apply {
                topicSectionConfiguration.unreadCount = ad_id
                topicSectionConfiguration.adType = UsageHelper.adUsageValue(this)
                if (section != null) {
                    topicSectionConfiguration.description = section.tocSection.remoteid
                }
            }
            // The intent targets the topic by its remote id and passes the literal "topic_tag"
            // alongside it.
            val intent = ActivityUtil.getSectionIntent(context, topicSectionConfiguration.tocSection.remoteid, "topic_tag")
            context.startActivity(intent)
        }
    }
}

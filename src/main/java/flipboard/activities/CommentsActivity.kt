/*
 * Shows a story's comment thread with an entry box and a send button, driven by the section id,
 * item id and extras in the launching intent. onCreate inflates a phone or tablet layout into a
 * stub, lets the ButterKnife binder fill the view fields, and resolves the section and item; it
 * finishes at once if either is missing. On phones the comment list sits in a bottom sheet whose
 * slide moves the input box and button, and hiding the sheet closes the activity. The button grows
 * in while the input holds text and shrinks away when it is empty. createIntent caches the item
 * and packs the section id, item id and nav source that onCreate reads.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListener
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator

import butterknife.ButterKnife

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemFallbackCache
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.SocialCardHelper

/**
 * Activity that displays comments for a story, as well as a comment input box.
 */
class CommentsActivity : FlipboardActivity() {
    /**
     * Filled in by the ButterKnife binder, so none of these may be read before ButterKnife.bind
     * runs in onCreate.
     */
    lateinit var commentsView: CommentsView
    lateinit var inputContainer: View
    lateinit var commentInput: FLMentionEditText
    lateinit var fab: FloatingActionButton

    /**
     * Pixel sizes read from dimension resources by the binder; fabSpacing widens the input's right
     * padding so typed text clears the button.
     */
    var fabMargin: Int = 0
    var fabSpacing: Int = 0
    /**
     * Decides which account the send button requires; assigned in onCreate only when an item is
     * found, and replaced after a successful service login.
     */
    lateinit var configService: ConfigService
    /**
     * Set from the section lookup and then passed through ItemUtil.resolveItem; if it stays null,
     * onCreate finishes.
     */
    var feedItem: FeedItem? = null
    /**
     * Supplies the reply permission, service and social id for new comments; assigned only on the
     * path where feedItem and section are both non-null.
     */
    lateinit var primaryItem: FeedItem
    var itemId: String? = null
    var section: Section? = null
    /**
     * When non-empty, fills the input hint and is passed to the comments view.
     */
    var fromUser: String? = null
    var showPreview: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIsHardwareAccelerated = false
        setContentView(R.layout.activity_comments)
        // Phones get the dialog layout and tablets the bare comments view; the layout resource
        // must be set before inflate.
        val wrap = findViewById(R.id.view_wrap) as ViewStub
        wrap.layoutResource = if (FlipboardApplication.instance.isPhone) R.layout.comment_activity_dialog else R.layout.comments_view

        wrap.inflate()

        // Binding has to follow inflate because the bound views live in the inflated layout;
        // afterViewsBound then hides the button.
        ButterKnife.bind(this)
        afterViewsBound()

        val intent = intent
        val sid = intent.getStringExtra("sid")
        if (sid != null) {
            section = flipboardManager.user.getSectionById(sid)
            // When the id is not in the user's sections, a placeholder section is created and
            // registered as pending, so the item lookup still has a section to search.
            if (section == null) {
                section = Section(sid, null, null, "flipboard", null, false)
                FlipboardManager.instance.user.addPendingSection(section)
            }
        }
        fromUser = intent.getStringExtra("from_user")

        if (!TextUtils.isEmpty(fromUser)) {
            commentInput.hint = String.format(getString(R.string.reply_types_default_mentions), fromUser)
        }

        itemId = intent.getStringExtra("item_id_string")
        // The item can only be looked up when both the item id and a section exist.
        if (itemId != null && section != null) {
            feedItem = section!!.findItemById(itemId!!)
            feedItem = ItemUtil.resolveItem(feedItem)
        }

        // Without both the item and the section nothing can be shown, so the else branch finishes
        // the activity.
        if (feedItem != null && section != null) {
            primaryItem = feedItem!!.primaryItem
            // Items with social context and Google Reader items post through their own service's
            // config; all others use the "flipboard" config.
            configService = if (feedItem!!.hasSocialContext() || feedItem!!.isGoogleReaderItem) {
                FlipboardManager.getConfigService(primaryItem.service)
            } else {
                FlipboardManager.getConfigService("flipboard")
            }
            if (primaryItem.canReply) {
                inputContainer.visibility = View.VISIBLE
                // Posted so the button has been measured; the right padding grows by the button
                // width plus fabSpacing.
                commentInput.post {
                    val paddingRight = commentInput.paddingRight + fab.measuredWidth + fabSpacing
                    commentInput.setPadding(commentInput.paddingLeft, commentInput.paddingTop, paddingRight, commentInput.paddingBottom)
                }
                commentInput.setService(primaryItem.service)
                // resetCommentInput reads configService and primaryItem, so it must run after both
                // are assigned above.
                resetCommentInput()
            } else {
                inputContainer.visibility = View.GONE
                fab.visibility = View.GONE
            }

            showPreview = intent.getBooleanExtra("show_preview", false)
            commentInput.setItemReplyingTo(primaryItem)

            // On phones the comments view is inflated detached and handed to the bottom sheet; on
            // tablets it is already in the layout as content_view.
            val sheet = if (FlipboardApplication.instance.isPhone) findViewById(R.id.bottomsheet) as BottomSheetLayout else null
            commentsView = (if (FlipboardApplication.instance.isPhone) layoutInflater.inflate(R.layout.comments_view, sheet, false) else findViewById(R.id.content_view)) as CommentsView
            commentsView.bind(section!!, feedItem!!, fromUser, showPreview)
            commentsView.commentInput = commentInput
            commentsView.setPreviewClickListener(View.OnClickListener { v -> ActivityUtil.openItem(this@CommentsActivity, feedItem, section, "comments") })

            val input = commentsView.list
            val padding = inputContainer.paddingBottom
            // Each layout of the input box resets the list's bottom padding to the box's original
            // bottom padding plus its height plus half the button height, e.g. 8 + 56 + 56/2 = 92
            // px, so the last comment can scroll clear of both.
            inputContainer.addOnLayoutChangeListener(View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                input.setPadding(
                        input.paddingLeft,
                        input.paddingTop,
                        input.paddingRight,
                        padding + v.measuredHeight + fab.measuredHeight / 2)
            })

            if (sheet != null) {
                // The sheet peeks at two thirds of the screen height, e.g. 1280 px on a 1920 px
                // screen.
                val minSheetHeight = AndroidUtil.getScreenHeight() * 2 / 3
                sheet.setPeekSheetTranslation(minSheetHeight.toFloat())
                sheet.setShouldDimContentView(true)
                fab.alpha = 0f
                // Posted so the sheet has been laid out before the comments view is shown in it.
                sheet.post {
                    sheet.showWithSheetView(commentsView, object : BaseViewTransformer() {
                        override fun transformView(visibleHeight: Float, parentHeight: Float, sheetLayout: BottomSheetLayout, contentView: View) {
                            if (inputContainer.visibility != View.GONE) {
                                // Fraction of the sheet shown, clamped to 0..1. At 0.5 with a 100
                                // px box and a 56 px button, the box drops 50 px and the button
                                // drops 56 - 56 * 0.75 = 14 px at half opacity; at 1 both sit in
                                // place, fully opaque.
                                val interpolatedTime = JavaUtil.clampFloat(visibleHeight / parentHeight, 0f, 1f)
                                inputContainer.translationY = (inputContainer.height - inputContainer.height * interpolatedTime)
                                fab.translationY = fab.height - fab.height * (0.5f + interpolatedTime / 2f)
                                // The hardware layer is kept only mid-slide and dropped once the
                                // sheet is fully hidden or at full height.
                                if (visibleHeight == 0f || visibleHeight == sheetLayout.height.toFloat()) {
                                    AndroidUtil.setLayerType(fab, View.LAYER_TYPE_NONE)
                                } else {
                                    AndroidUtil.setLayerType(fab, View.LAYER_TYPE_HARDWARE)
                                }
                                fab.alpha = interpolatedTime
                            }
                        }
                    })
                }
                sheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                        // Hiding the sheet closes the activity, and the listener removes itself so
                        // this runs once.
                        if (state == BottomSheetLayout.State.HIDDEN) {
                            this@CommentsActivity.finish()
                            sheet.removeOnSheetStateChangeListener(this)
                        }
                    }
                })
            }

            val nav_from = intent.getStringExtra("flipboard_nav_from")
            UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null).set(UsageEvent.CommonEventData.nav_from, nav_from).submit()

            val overshootInterpolator = AccelerateInterpolator()
            // distinctUntilChanged passes on only flips between empty and non-empty, so each
            // animation starts once per flip.
            RxTextView.textChanges(commentInput).map { TextUtils.isEmpty(it) }
                    .distinctUntilChanged().compose(BindTransformer.bind(this))
                    .subscribe { empty ->
                        if (empty!!) {
                            // Empty input: the button shrinks to zero over 100 ms, is then hidden,
                            // and is restored to full scale so the grow path starts from a known
                            // state.
                            ViewCompat.animate(fab)
                                    .scaleX(0f)
                                    .scaleY(0f)
                                    .setDuration(100L)
                                    .setInterpolator(overshootInterpolator)
                                    .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                                        override fun onAnimationEnd(view: View) {
                                            fab.visibility = View.INVISIBLE
                                            fab.scaleX = 1f
                                            fab.scaleY = 1f
                                        }
                                    })
                                    .start()
                        } else {
                            // Non-empty input: a running shrink is cancelled before the button
                            // reappears and grows from zero. Clearing the listener keeps the
                            // shrink's end handler from hiding the button when the grow ends.
                            ViewCompat.animate(fab)
                                    .cancel()
                            fab.scaleX = 0f
                            fab.scaleY = 0f
                            fab.visibility = View.VISIBLE
                            ViewCompat.animate(fab)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100L)
                                    .setInterpolator(overshootInterpolator)
                                    .setListener(null as ViewPropertyAnimatorListener?)
                                    .start()
                        }
                    }

            // The show_keyboard extra focuses the input and asks the window to show the soft
            // keyboard.
            if (intent.getBooleanExtra("show_keyboard", false)) {
                commentInput.requestFocus()
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        } else {
            finish()
        }
    }

    /** The views are bound: the send button stays hidden until a comment is typed. */
    private fun afterViewsBound() {
        fab.visibility = View.INVISIBLE
    }

    /**
     * Runs on create and after each send. It hides the keyboard and clears the input's own state
     * and text. When the config enables default share text, it pre-fills the mention text with the
     * cursor at the end.
     */
    internal fun resetCommentInput() {
        AndroidUtil.hideSoftKeyboard(this)
        commentInput.clear()
        commentInput.text?.clear()
        if (configService.defaultShareTextEnabled) {
            val text = SocialCardHelper.buildMentionText(primaryItem)
            commentInput.setText(text)
            commentInput.setSelection(text.length)
        }
    }

    override fun getPageName(): String {
        return "social_card"
    }

    /**
     * On phones the window close animation is turned off.
     */
    override fun finish() {
        super.finish()
        if (FlipboardApplication.instance.isPhone) {
            overridePendingTransition(0, 0)
        }
    }

    companion object {

        /**
         * The cached item, section remote id and item id are what onCreate later uses to find the
         * item again.
         */
        @JvmStatic
        fun createIntent(context: Context, section: Section, primaryItem: FeedItem, nav_from: String?): Intent {
            ItemFallbackCache.cacheItem(primaryItem)
            return Intent(context, CommentsActivity::class.java)
                .putExtra("sid", section.tocSection.remoteid)
                .putExtra("item_id_string", primaryItem.idString)
                .putExtra("flipboard_nav_from", nav_from)
        }
    }
}

/*
 * Drives a home toolbar whose children slide, scale and fade between a main bar, a profile bar and
 * a creator bar as one progress value runs from -1 through 0 to 1. Callers feed that value through
 * the static setProgress, which calls applyProgress. onLayout computes where the logo must land
 * over each bar's logo placeholder, and applyProgress uses those positions to interpolate the
 * logo's scale and offset. The last applied progress is kept in currentProgress and applied again
 * after each layout and on re-enabling, because positions and the enabled state both change the
 * result.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import butterknife.bindView
import butterknife.bindInt
import flipboard.app.R
import flipboard.gui.FLViewGroup
import flipboard.gui.section.ItemDisplayUtil
import flipboard.service.FlipboardManager
import flipboard.toolbox.applyMatrix
import flipboard.util.Load

class HomeCarouselHeaderView : FLViewGroup {

    /**
     * Last progress applied; negative values lean toward the profile bar and positive values
     * toward the creator bar. It is stored even when the value is outside -1..1, where
     * applyProgress changes no views.
     */
    private var currentProgress = 0f

    /**
     * Target left edges for logoView, set in onLayout; until the first layout they stay 0.
     */
    private var profileLogoX = 0
    private var creatorLogoX = 0

    /**
     * The arrows and their logo placeholders show only once the absolute progress reaches this
     * value, fading in over the last 0.05 of the range.
     */
    private val arrowThreshold = 0.95f
    /**
     * In the creator direction the main buttons finish fading at this progress and are hidden
     * beyond it.
     */
    private val mainButtonsFadeEnd = 0.9f

    private val floatEvaluator = FloatEvaluator()
    private val arrowMatrix = Matrix()

    /**
     * Views are found lazily by id, so they can only be used once the toolbar layout has been
     * inflated into this group.
     */
    val logoView by bindView<View>(R.id.toolbar_logo)
    val mainButtonsContainer by bindView<View>(R.id.toolbar_main_buttons_container)
    val avatarContainer by bindView<View>(R.id.toolbar_main_btn_avatar_container)
    val avatarImageView by bindView<ImageView>(R.id.toolbar_main_btn_avatar)
    val tocButton by bindView<View>(R.id.toolbar_main_btn_toc)
    val searchButton by bindView<View>(R.id.toolbar_main_btn_search)
    val notificationsButton by bindView<View>(R.id.toolbar_main_btn_notifications)
    val findFriendsButton by bindView<View>(R.id.toolbar_profile_btn_find_friends)
    val settingsButton by bindView<View>(R.id.toolbar_profile_btn_settings)
    val profileLogoPlaceholder by bindView<View>(R.id.toolbar_profile_logo)
    val profileArrowView by bindView<ImageView>(R.id.toolbar_profile_arrow)
    val creatorLogoPlaceholder by bindView<View>(R.id.toolbar_creator_logo)
    val creatorArrowView by bindView<ImageView>(R.id.toolbar_creator_arrow)

    /**
     * Every constructor inflates the layout, loads the avatar and applies the find-friends setting
     * in the same order. configSetting must be non-null at this point, or the !! throws.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
        updateAvatar(context)

        if (!FlipboardManager.instance.configSetting!!.EnableSuggestedFollows) {
            findFriendsButton.visibility = FLViewGroup.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
        updateAvatar(context)

        if (!FlipboardManager.instance.configSetting!!.EnableSuggestedFollows) {
            findFriendsButton.visibility = FLViewGroup.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
        updateAvatar(context)

        if (!FlipboardManager.instance.configSetting!!.EnableSuggestedFollows) {
            findFriendsButton.visibility = FLViewGroup.GONE
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
        updateAvatar(context)

        if (!FlipboardManager.instance.configSetting!!.EnableSuggestedFollows) {
            findFriendsButton.visibility = FLViewGroup.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(logoView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(mainButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildView(profileArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(profileLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(settingsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(findFriendsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(searchButton, widthMeasureSpec, heightMeasureSpec)

        measureChildView(creatorArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(creatorLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)

        // Takes the full size offered by both specs, whatever the children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        profileArrowView.applyMatrix(arrowMatrix)
        creatorArrowView.applyMatrix(arrowMatrix)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val width = right - left - paddingRight
        val paddingTop = paddingTop
        val height = bottom - top - paddingBottom

        // The logo is pinned at the left padding; its moves come only from translationX set in
        // applyProgress.
        layoutHorizontal(logoView, paddingLeft, paddingTop, height, Gravity.CENTER_VERTICAL)

        layoutHorizontalEnd(mainButtonsContainer, width, paddingTop, height, Gravity.CENTER_VERTICAL)

        // The profile bar's children are packed right to left: each call's return value is
        // subtracted from xPos, so the next child is placed left of the previous one.
        var xPos = width
        xPos -= layoutHorizontalEnd(profileArrowView, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)
        xPos -= layoutHorizontalEnd(profileLogoPlaceholder, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)
        xPos -= layoutHorizontalEnd(settingsButton, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)
        xPos -= layoutHorizontalEnd(findFriendsButton, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)
        xPos -= layoutHorizontalEnd(searchButton, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)

        // Left edge that centers the logo over the placeholder. For example, a placeholder at 500
        // that is 48 wide with a 96-wide logo gives 500 + (48 - 96) / 2 = 476. The overhang is
        // fine because the logo is also scaled down about its center.
        profileLogoX = profileLogoPlaceholder.left + (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // The creator bar is packed left to right from the left padding: arrow first, then its
        // logo placeholder.
        xPos = paddingLeft
        xPos += layoutHorizontal(creatorArrowView, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)
        layoutHorizontal(creatorLogoPlaceholder, xPos, paddingTop, height, Gravity.CENTER_VERTICAL)

        creatorLogoX = creatorLogoPlaceholder.left + (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Make sure to set the progress again
        applyProgress(currentProgress, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-applies on enabling because the creator branch picks its alpha values from isEnabled.
        // Disabling keeps the current values until the next progress change or layout.
        if (enabled) {
            applyProgress(currentProgress, true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When disabled, the event is never passed to the children, so none of the buttons react.
        return isEnabled && super.dispatchTouchEvent(ev)
    }

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener { onClickListener(it) }
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener { onClickListener(it) }
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener { onClickListener(it) }
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener { onClickListener(it) }
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener { onClickListener(it) }
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsButton.setOnClickListener { onClickListener(it) }
    }

    /**
     * The same listener goes on the logo and on both bars' logo placeholders and arrows, so the
     * logo responds wherever it currently shows.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener { onClickListener(it) }
        profileLogoPlaceholder.setOnClickListener { onClickListener(it) }
        profileArrowView.setOnClickListener { onClickListener(it) }
        creatorLogoPlaceholder.setOnClickListener { onClickListener(it) }
        creatorArrowView.setOnClickListener { onClickListener(it) }
    }

    /**
     * Without force, repeating the same progress does nothing. FloatEvaluator computes start +
     * fraction * (end - start). The checks run in order: exactly 0, then -1..0, then 0..1. So 0
     * always takes the first branch, and values outside -1..1 match no branch.
     */
    private fun applyProgress(progress: Float, force: Boolean) {
        if (force || currentProgress != progress) {
            currentProgress = progress

            if (progress == 0f) { // We're at 0, show the main view.
                logoView.scaleX = 1f
                logoView.scaleY = 1f
                logoView.translationX = 0f
                logoView.alpha = 1f

                mainButtonsContainer.translationX = 0f
                mainButtonsContainer.alpha = 1f
                mainButtonsContainer.visibility = View.VISIBLE

                // The profile bar's buttons are parked one full width off the left edge.
                val buttonContainerWidth = -measuredWidth.toFloat()
                settingsButton.translationX = buttonContainerWidth
                findFriendsButton.translationX = buttonContainerWidth
                searchButton.translationX = buttonContainerWidth

                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            } else if (progress in -1.0f..0.0f) { // Moving from the main bar to the profile toolbar
                val width = measuredWidth
                val absProgress = -progress

                // Shrinks the logo toward the profile icon size. With a 24 icon size and a 96-wide
                // logo, the end scale is 0.25; at progress -0.5 it is 1 + 0.5 * (0.25 - 1) =
                // 0.625.
                val scale = floatEvaluator.evaluate(absProgress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
                logoView.scaleX = scale
                logoView.scaleY = scale
                logoView.translationX = floatEvaluator.evaluate(absProgress, 0f, profileLogoX - logoView.left)
                logoView.alpha = 1f

                // The main buttons slide right by the full width while the profile buttons slide
                // in from -width to 0.
                mainButtonsContainer.translationX = floatEvaluator.evaluate(absProgress, 0f, width)
                mainButtonsContainer.alpha = 1f
                mainButtonsContainer.visibility = View.VISIBLE

                val buttonContainerWidth = floatEvaluator.evaluate(absProgress, -width, 0f)
                settingsButton.translationX = buttonContainerWidth
                findFriendsButton.translationX = buttonContainerWidth
                profileArrowView.translationX = buttonContainerWidth
                searchButton.translationX = buttonContainerWidth

                if (absProgress >= arrowThreshold) {
                    // Maps 0.95..1 onto alpha 0..1; for example, an absolute progress of 0.975
                    // gives (0.975 - 0.95) / 0.05 = 0.5.
                    profileArrowView.alpha = (absProgress - arrowThreshold) / (1f - arrowThreshold)
                    profileArrowView.visibility = View.VISIBLE
                    profileLogoPlaceholder.visibility = View.VISIBLE
                } else {
                    profileArrowView.visibility = View.INVISIBLE
                    profileLogoPlaceholder.visibility = View.INVISIBLE
                }

                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            } else if (progress in 0.0f..1.0f) { // Moving from the main bar to the creator toolbar
                // Same scale as the profile direction, but the logo travels toward the creator
                // placeholder.
                val scale = floatEvaluator.evaluate(progress, 1f, profileButtonsIconSize.toFloat() / logoView.measuredWidth)
                logoView.scaleX = scale
                logoView.scaleY = scale
                logoView.translationX = floatEvaluator.evaluate(progress, 0f, creatorLogoX - logoView.left)

                // Used only when the view is disabled; while enabled, the logo and creator arrow
                // follow the normal values instead.
                val logoAlpha = 1f - (aspectRatio * progress)
                logoView.alpha = if (isEnabled) 1f else logoAlpha

                // The profile bar stays parked off the left edge throughout the creator direction.
                val width = -measuredWidth.toFloat()
                settingsButton.translationX = width
                findFriendsButton.translationX = width
                searchButton.translationX = width

                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE

                if (progress >= arrowThreshold) {
                    creatorArrowView.alpha = if (isEnabled) (progress - arrowThreshold) / (1f - arrowThreshold) else logoAlpha
                    creatorArrowView.visibility = View.VISIBLE
                    creatorLogoPlaceholder.visibility = View.VISIBLE
                } else {
                    creatorArrowView.visibility = View.INVISIBLE
                    creatorLogoPlaceholder.visibility = View.INVISIBLE
                }

                // Rescales 0..0.9 to 0..1. For example, progress 0.45 gives moveProgress 0.5, so
                // the buttons are half faded and halfway to -mainButtonsTranslationDistance.
                if (progress <= mainButtonsFadeEnd) {
                    val moveProgress = progress / mainButtonsFadeEnd
                    mainButtonsContainer.translationX = floatEvaluator.evaluate(moveProgress, 0f, -mainButtonsTranslationDistance)
                    mainButtonsContainer.alpha = 1f - moveProgress
                    mainButtonsContainer.visibility = View.VISIBLE
                } else {
                    mainButtonsContainer.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Integer resources, read lazily; mainButtonsIconSize sizes the initials avatar and
     * profileButtonsIconSize is the logo's target width when scaled.
     */
    private val mainButtonsIconSize: Int by bindInt(R.integer.toolbar_main_btns_icon_size)

    private val profileButtonsIconSize: Int by bindInt(R.integer.toolbar_profile_btns_icon_size)

    private val mainButtonsTranslationDistance: Int by bindInt(R.integer.toolbar_main_btns_translation)

    /**
     * An initials drawable is always built from the account name, which is null when no such
     * account exists. It becomes the loader's placeholder while the profile image downloads, or
     * the final image when there is no image URL.
     */
    fun updateAvatar(context: Context) {
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val imageUrl = account?.profileImageUrl
        val drawable = ItemDisplayUtil.createInitialsDrawable(context, account?.name, mainButtonsIconSize)
        if (imageUrl != null) {
            Load.createLoader(context)
                .resizeToOriginal()
                .setPlaceholder(drawable)
                .loadUrl(imageUrl)
                .intoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(drawable)
        }
    }

    companion object {

        @JvmStatic
        fun setProgress(headerView: HomeCarouselHeaderView, progress: Float) {
            headerView.applyProgress(progress, false)
        }
    }
}

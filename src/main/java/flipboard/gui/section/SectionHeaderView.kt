/*
 * Lays out a section's header as a vertical stack: an optional toolbar at the top, then one header
 * content view, then a bottom line at the bottom edge. addTopicHeader, addProfileHeader and
 * addFranchiseHeader each inflate a content view, fill it from the section or item, add it and
 * record it as the content measured and laid out. A profile header sets a flag that lets the
 * toolbar overlap the content instead of stacking above it. bottomLineView is bound by the
 * generated view binder when inflation finishes.
 */
package flipboard.gui.section

import flipboard.app.R
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FLViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.userlist.FollowersPresenter
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.Load
import rx.functions.Action1

open class SectionHeaderView : FLViewGroup {
    /**
     * Set by ButterKnife.bind in onFinishInflate; the add methods use it, so they need the view to
     * have finished inflating.
     */
    lateinit var bottomLineView: View
    /**
     * Assigning a toolbar removes the previous one from the view tree before the new one is added.
     */
    open var toolbar: FLToolbar? = null
        set(newToolbar) {
            val previousToolbar = field
            if (previousToolbar != null) {
                removeView(previousToolbar)
            }
            field = newToolbar
            addView(newToolbar)
        }
    /**
     * The content view added by the latest add method; it is the only content onMeasure and
     * onLayout handle.
     */
    private var headerContentView: View? = null
    /**
     * Set only by addProfileHeader; changes how onMeasure adds up the height.
     */
    private var hasProfileHeader: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Children added without params get full width and wrap-content height, with margin support.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        ButterKnife.bind(this)
    }

    /**
     * Width takes the full spec size; height is built from the outer heights of the three
     * children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(this.toolbar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(headerContentView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bottomLineView, widthMeasureSpec, heightMeasureSpec)
        val height: Int
        if (hasProfileHeader) {
            // With a profile header, the toolbar will overlap the content.
            height = Math.max(getOuterHeight(this.toolbar), getOuterHeight(headerContentView) + getOuterHeight(bottomLineView))
        } else {
            // Same example without a profile header: 56 + 200 + 1 = 257.
            height = getOuterHeight(this.toolbar) + getOuterHeight(headerContentView) + getOuterHeight(bottomLineView)
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    /**
     * The toolbar is placed from the top padding down, while the line and content are placed from
     * the bottom padding up, so with a profile header the content slides under the toolbar.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val l = paddingLeft
        val r = right - left - paddingRight
        var t = paddingTop
        layoutVertical(this.toolbar, t, l, r, 1)
        t = bottom - top - paddingBottom
        // The line sits at the very bottom; t moves up by the height it used, so the content ends
        // right above it.
        t -= layoutVerticalEnd(bottomLineView, t, l, r, 1)
        layoutVerticalEnd(headerContentView, t, l, r, 1)
    }

    /**
     * Fills a topic header from the section and shows the bottom line.
     */
    fun addTopicHeader(section: Section) {
        val view = LayoutInflater.from(context).inflate(R.layout.topic_header_view, null) as TopicHeaderView
        view.setItem(section)
        addView(view)
        bottomLineView.visibility = View.VISIBLE
        this.headerContentView = view
    }

    /**
     * Builds a profile header: avatar, name, username, bio, a followers count and a metric bar
     * that fills in once the section's sidebar groups arrive.
     */
    fun addProfileHeader(section: Section) {
        val view = LayoutInflater.from(context).inflate(R.layout.profile_header_view, this, false)
        val profileHeaderView = view.findViewById<ProfileHeaderView>(R.id.profile_header_view)!!
        val metricBar = view.findViewById<MetricBar>(R.id.metric_bar)!!
        // Only the "magazineCount" and "favorite" metrics open a screen; other types are ignored.
        // The lambda ends with Unit so it returns Unit whatever the when yields.
        metricBar.setOnMetricClickListener { type ->
            when (type as String) {
                "magazineCount" -> ActivityUtil.showMagazines(context, section, "profile")
                "favorite" -> ActivityUtil.openLikes(context, section.tocSection!!.userid, "profile")
            }
            Unit
        }
        // Every group that has metrics refills the metric bar, so the last such group decides what
        // is shown.
        section.getSidebarGroupsObservable().subscribe(object : Action1<Any?> {
            override fun call(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val groups = result as List<SidebarGroup>?
                if (groups != null) {
                    for (group in groups) {
                        val metrics = group.metrics
                        if (metrics != null) {
                            val metricList = ArrayList<Metric>(metrics.size)
                            var metricIndex = 0
                            // The "follower" metric becomes the header's followers text; the
                            // others fill the bar up to four. Example: articles, follower,
                            // magazineCount, favorite, a, b gives articles, magazineCount,
                            // favorite, a in the bar, and b is dropped.
                            for (metric in metrics) {
                                if ("follower" == metric.type) {
                                    profileHeaderView.setFollowersCount(Format.format(resources.getString(R.string.metric_followers3), metric.value))
                                } else if (metricIndex < 4) {
                                    metricList.add(metric)
                                    metricIndex++
                                }
                            }
                            // The predicate matches only the "articles" type, which is then
                            // selected.
                            metricBar.setMetrics(metricList, { it == "articles" })
                            metricBar.setSelectedMetric("articles")
                        }
                    }
                }
            }
        })
        // Opens a bottom sheet that lists the followers of the section's user.
        profileHeaderView.setOnFollowersClickListener {
            val context = context
            val sheet = BottomSheetDialog(context)
            val presenter = FollowersPresenter(context, section.tocSection!!.userid!!, section.authorName)
            sheet.setContentView(presenter.contentView)
            sheet.show()
        }
        var avatarImage: Image? = null
        var verifiedType: String? = null
        var username: String? = null
        var description: String? = null
        val profileSectionLink = section.meta.profileSectionLink
        if (profileSectionLink != null) {
            avatarImage = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            // The username is shown with an "@" prefix; without a profile link it stays null.
            username = "@" + profileSectionLink.username
            description = profileSectionLink.description
        }
        val userName = section.authorName
        // An initials drawable from the author name, at the avatar size, is the placeholder while
        // the image loads or the avatar itself when no image is given.
        val defaultAvatar = ItemDisplayUtil.createInitialsDrawable(profileHeaderView.context, userName, profileHeaderView.profileAvatarSize)
        if (avatarImage != null) {
            Load.createLoader(profileHeaderView.context).resizeToOriginal().setPlaceholder(defaultAvatar).loadImage(avatarImage).into(profileHeaderView.avatarImageView)
        } else {
            profileHeaderView.avatarImageView.setImageDrawable(defaultAvatar)
        }
        profileHeaderView.nameTextView.setTextOrHide(userName)
        // Any non-null verified type adds the verified icon at the end of the name.
        if (verifiedType != null) {
            profileHeaderView.nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verified_account_detail_blue, 0)
            profileHeaderView.nameTextView.compoundDrawablePadding = profileHeaderView.verifiedIconPadding
        }
        profileHeaderView.usernameTextView.setTextOrHide(username)
        profileHeaderView.bioTextView.setTextOrHide(description)

        addView(view)
        // Switches onMeasure to the overlapping height.
        hasProfileHeader = true
        bottomLineView.visibility = View.VISIBLE
        this.headerContentView = view
    }

    /**
     * Builds a franchise header; when sectionId is given the whole header becomes a tap target
     * that opens that section.
     */
    fun addFranchiseHeader(title: String?, sectionTitle: String?, description: String?, sectionId: String?, renderHints: FeedItemRenderHints?, subtitle: String?, item: FeedItem) {
        val imageUrl: Image?
        if (renderHints != null) {
            imageUrl = renderHints.headerImage
            // Render hints also switch the header to the flipmag container background, even when
            // they carry no header image.
            setBackgroundColor(resources.getColor(R.color.container_background_flipmag))
        } else {
            imageUrl = null
        }
        val view = LayoutInflater.from(context).inflate(R.layout.franchise_header_view, this, false)
        val titleView = view.findViewById<FLTextView>(R.id.franchise_header_title)!!
        val subtitleTextView = view.findViewById<FLTextView>(R.id.franchise_header_subtitle)!!
        val mediaView = view.findViewById<FLMediaView>(R.id.description_layout_media)!!

        // A header image replaces the title text; without one, the title shows and the media view
        // is hidden.
        if (imageUrl != null) {
            Load.createLoader(context).loadImage(imageUrl).into(mediaView)
            mediaView.visibility = View.VISIBLE
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
            mediaView.visibility = View.GONE
        }

        // A null subtitle leaves the subtitle view as the layout sets it.
        if (subtitle != null) {
            subtitleTextView.text = subtitle
            subtitleTextView.visibility = View.VISIBLE
        }

        val readMoreView = view.findViewById<View>(R.id.franchise_header_read_more)!!
        // Without a section id the read-more link is hidden and the header gets no ripple or
        // click.
        if (sectionId == null) {
            readMoreView.visibility = View.GONE
        } else {
            view.setBackgroundResource(R.drawable.section_header_ripple)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The section is looked up among the user's sections first; if missing, a new
                    // one with this id and title is created and added to the user.
                    var section = FlipboardManager.instance.user.findSectionById(sectionId)
                    if (section == null) {
                        section = Section(sectionId, null, sectionTitle, null, null, false)
                        FlipboardManager.instance.user.addSection(section)
                    }
                    // When the item carries an ad, the ad's id goes into the section's
                    // unreadCount, the ad usage value into adType and the header description into
                    // description before opening it.
                    val ad = item.flintAd
                    if (ad != null) {
                        section!!.unreadCount = ad.ad_id
                        section.adType = UsageHelper.getAdUsageValue(ad)
                        section.description = description
                    }
                    ActivityUtil.openSection(context, section, "franchiseReadMore")
                    // The click is tracked with the item's own click value and tracking URLs after
                    // the section is opened.
                    FLAdManager.trackClick(item.clickValue, item.clickTrackingUrls)
                }
            })
        }
        addView(view)
        this.headerContentView = view
    }
}

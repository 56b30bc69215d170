package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.ItemDisplayUtil
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load

/**
 * Header of a profile: avatar, name, @username, bio and the followers count.
 * On the home carousel's profile page it shows the signed-in Flipboard user ([bindProfile]);
 * section headers of other users' profiles fill the views themselves.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val avatarImageView: ImageView
    val nameTextView: TextView
    val usernameTextView: TextView
    val bioTextView: TextView
    private val followersTextView: TextView

    val profileAvatarSize: Int = resources.getDimensionPixelSize(R.dimen.profile_header_avatar_size)
    val verifiedIconPadding: Int = resources.getDimensionPixelSize(R.dimen.profile_header_verified_icon_padding)

    /** Formatted followers count; hidden while null or empty. */
    var followersCount: CharSequence? = null
        set(value) {
            field = value
            followersTextView.setTextOrHide(value)
        }

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.profile_header_content, this)
        avatarImageView = findViewById<View>(R.id.profile_header_avatar) as ImageView
        nameTextView = findViewById<View>(R.id.profile_header_name) as TextView
        usernameTextView = findViewById<View>(R.id.profile_header_username) as TextView
        bioTextView = findViewById<View>(R.id.profile_header_bio) as TextView
        followersTextView = findViewById<View>(R.id.profile_header_followers) as TextView
        followersTextView.visibility = View.GONE
    }

    fun setFollowersCount(count: String) {
        followersCount = count
    }

    /** The avatar and the name open the profile (e.g. to edit it). */
    fun setOnProfileClickListener(onClick: () -> Unit) {
        val listener = View.OnClickListener { onClick() }
        avatarImageView.setOnClickListener(listener)
        nameTextView.setOnClickListener(listener)
    }

    fun setOnFollowersClickListener(onClick: () -> Unit) {
        followersTextView.setOnClickListener { onClick() }
    }

    /** Shows the signed-in user's Flipboard account. */
    fun bindProfile(context: Context) {
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        val name = account?.name
        val initialsDrawable = ItemDisplayUtil.createInitialsDrawable(context, name, profileAvatarSize)
        val imageUrl = account?.profileImageUrl
        if (imageUrl != null) {
            Load.createLoader(context).resizeToOriginal().setPlaceholder(initialsDrawable).loadUrl(imageUrl).intoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(initialsDrawable)
        }
        nameTextView.setTextOrHide(name)
        usernameTextView.setTextOrHide(account?.screenName?.let { "@$it" })
        bioTextView.setTextOrHide(account?.userService?.description)
    }
}

/*
 * Holds the rows of a follower list and renders three row kinds, all stored as FeedSectionLink
 * objects and told apart by their subhead. A trailing loading row acts as the paging trigger:
 * binding it calls onLoadMore, and the caller answers by passing the next page to addUsers.
 * addUsers removes the old loading row, appends users, and optionally puts the loading row back,
 * sending matching insert and remove notifications. The caller fills followerCount, userName and
 * isOwnProfile, which are read only when the follower-count row is bound.
 */
package flipboard.gui.userlist

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView
import butterknife.bindString

import flipboard.gui.UsernameTextView
import flipboard.model.FeedSectionLink
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load

class UserListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<FeedSectionLink> = mutableListOf()
    /**
     * Single shared instance; its subhead gives it the loading view type, and the presenter
     * compares against it by identity.
     */
    val loadingRow: FeedSectionLink = FeedSectionLink()
    /**
     * Read only at bind time; assigning it sends no change notification.
     */
    var followerCount = 0
    /**
     * Defaults to the placeholder subhead; a null assigned later falls back to the same value at
     * bind time.
     */
    var userName: String? = userSubhead
    var isOwnProfile = true

    var onItemClick: ((sectionLink: FeedSectionLink) -> Unit)? = null
    var onLoadMore: (() -> Unit)? = null

    init {
        loadingRow.subhead = loadingRowSubhead
    }

    /**
     * Example: items [a, b, loading] with [c] and true: loading is removed at index 2, c is
     * inserted at 2, and loading is re-added at 3, giving [a, b, c, loading].
     */
    fun addUsers(listToAppend: List<FeedSectionLink>, addLoadingRow: Boolean) {
        // Remove old loading row
        if (items.isNotEmpty() && items.last() == loadingRow) {
            // The loading row is only ever appended last, so checking the final item is enough to
            // find it.
            val indexToRemove = items.size - 1
            items.removeAt(indexToRemove)
            notifyItemRemoved(indexToRemove)
        }

        // Add the new users
        if (listToAppend.isNotEmpty()) {
            val numOldUsers = items.size
            items += listToAppend
            // Inserts are reported from the old size, which is the index where the new rows start.
            notifyItemRangeInserted(numOldUsers, listToAppend.size)
        }

        // Add the loading row again
        if (addLoadingRow) {
            items += loadingRow
            notifyItemInserted(items.size - 1)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The view type is chosen from the subhead alone; any other subhead is rendered as a user row.
     */
    override fun getItemViewType(position: Int): Int {
        val sectionLink = items[position]
        val subhead = sectionLink.subhead
        return when (subhead) {
            loadingRowSubhead -> loadingRowType
            followerCountSubhead -> followerCountType
            else -> userRowType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            loadingRowType -> LoadingRowViewHolder(parent)
            followerCountType -> FollowerCountViewHolder(parent)
            else -> UserRowViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == loadingRowType) {
            // Each bind of the loading row asks for another page; the row itself has no content to
            // fill.
            onLoadMore?.invoke()
        } else if (viewType == followerCountType) {
            val followerCountViewHolder = holder as FollowerCountViewHolder
            val followerCountText: String
            // Own profile uses the singular string only for exactly one follower and the plural
            // format for every other count, including 0.
            if (isOwnProfile) {
                if (followerCount == 1) {
                    followerCountText = followerCountViewHolder.myFollowersSingular
                } else {
                    followerCountText = Format.format(followerCountViewHolder.myFollowersPluralFormat, followerCount)
                }
            } else {
                // Other users' wording needs a name, so a null userName falls back to the
                // placeholder subhead.
                val validUserName = userName ?: userSubhead
                if (followerCount == 1) {
                    followerCountText = Format.format(followerCountViewHolder.otherFollowersSingularFormat, validUserName)
                } else {
                    followerCountText = Format.format(followerCountViewHolder.otherFollowersPluralFormat, followerCount, validUserName)
                }
            }
            followerCountViewHolder.followersCountTextView.text = followerCountText
        } else if (viewType == userRowType) {
            val userRowViewHolder = holder as UserRowViewHolder
            val sectionLink = items[position]
            // Kept on the holder so its click listener opens the row currently bound to it.
            userRowViewHolder.sectionLink = sectionLink
            userRowViewHolder.titleTextView.text = sectionLink.title
            userRowViewHolder.titleTextView.setVerifiedType(sectionLink.verifiedType)
            userRowViewHolder.descriptionTextView.setTextOrHide(sectionLink.description)
            val loader = Load.createLoader(userRowViewHolder.avatarImageView.context)
            // Loads the avatar cropped to a circle, with a placeholder shown until the image
            // arrives.
            loader.circleCrop().placeholder(R.drawable.topic_picker_placeholder_icon_background).load(sectionLink.image).into(userRowViewHolder.avatarImageView)
        }
    }

    private inner class UserRowViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parentView.context).inflate(R.layout.follower_row, parentView, false)) {
        val titleTextView by bindView<UsernameTextView>(R.id.user_title)
        val descriptionTextView by bindView<TextView>(R.id.user_description)
        val avatarImageView by bindView<ImageView>(R.id.user_avatar)
        var sectionLink: FeedSectionLink? = null

        init {
            itemView.setOnClickListener {
                // Ignores clicks before any row has been bound or when no click handler is set.
                sectionLink?.let { onItemClick?.invoke(it) }
            }
        }
    }

    /**
     * The count strings are resolved from the item view's resources, so the adapter needs no
     * Context of its own.
     */
    private inner class FollowerCountViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parentView.context).inflate(R.layout.follower_count_row, parentView, false)) {
        val followersCountTextView by bindView<TextView>(R.id.followers_count_text_view)
        val myFollowersSingular by itemView.bindString(R.string.my_followers_singular)
        val myFollowersPluralFormat by itemView.bindString(R.string.my_followers_plural_format)
        val otherFollowersSingularFormat by itemView.bindString(R.string.publisher_users_followers_singular_format)
        val otherFollowersPluralFormat by itemView.bindString(R.string.publisher_users_followers_plural_format)
    }

    /**
     * Plain inflated view; binding it only fires onLoadMore.
     */
    private inner class LoadingRowViewHolder(parentView: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parentView.context).inflate(R.layout.view_list_container_item, parentView, false))
}

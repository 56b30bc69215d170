/*
 * Binds one contributor row of the magazine contributors list. bind finds four required views by
 * R.id and casts them: full name and username to FLTextIntf, the avatar to FLMediaView and the
 * follow button to FollowButton. apply runs the assignments with the new InnerUnbinder as receiver
 * and returns it, so the caller gets the unbinder with the row already filled.
 */
package flipboard.activities

import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R

open class `MagazineContributorsFragment$ContributorsAdapter$ContributorRow_ViewBinder`<T : MagazineContributorsFragment.ContributorsAdapter.ContributorRow> : ViewBinder<T> {
    final override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        return InnerUnbinder(target).apply {
            // Passing the FLTextIntf interface as the cast type accepts any view at that id that
            // implements it.
            target.fullNameTextView = finder.castView(finder.findRequiredView(source, R.id.contributor_full_name, "field 'fullNameTextView'"),
                    R.id.contributor_full_name,
                    "field 'fullNameTextView'", flipboard.gui.FLTextIntf::class.java)
            target.usernameTextView = finder.castView(finder.findRequiredView(source, R.id.contributor_username, "field 'usernameTextView'"),
                    R.id.contributor_username,
                    "field 'usernameTextView'", flipboard.gui.FLTextIntf::class.java)
            target.avatarIconView = finder.castView(finder.findRequiredView(source, R.id.contributor_avatar, "field 'avatarIconView'"),
                    R.id.contributor_avatar,
                    "field 'avatarIconView'", flipboard.gui.FLMediaView::class.java)
            target.followButton = finder.castView(finder.findRequiredView(source, R.id.profile_follow, "field 'followButton'"),
                    R.id.profile_follow,
                    "field 'followButton'", flipboard.gui.FollowButton::class.java)
        }
    }

    /**
     * target is a val and is never cleared, so every unbind call just sets the four fields to null
     * again without error. Those fields must be nullable var properties for these assignments to
     * compile.
     */
    protected class InnerUnbinder<T : MagazineContributorsFragment.ContributorsAdapter.ContributorRow> internal constructor(target: T) : Unbinder {
        private val target: T = target

        override fun unbind() {
            target.fullNameTextView = null
            target.usernameTextView = null
            target.avatarIconView = null
            target.followButton = null
        }
    }
}

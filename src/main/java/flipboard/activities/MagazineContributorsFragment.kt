/*
 * Shows a magazine's owner and contributors in a searchable list, and lets the magazine's owner
 * remove contributors through a confirm-then-undo flow. The fragment resolves a Section from the
 * id in its arguments. The inner adapter flattens that section into one list of Commentary rows,
 * where synthetic "header" and "owner" entries sit alongside the real contributors. A search
 * filter copies matches from that full list into a second, visible list. Removal is optimistic:
 * the row leaves both lists at once and is parked in pendingRemoval, and the server call runs only
 * when the undo snackbar is dismissed or the fragment pauses; if that call fails, the list is
 * rebuilt from the section.
 */
package flipboard.activities

import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListView

import butterknife.ButterKnife

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.listeners.ActionClickListener
import com.nispok.snackbar.listeners.EventListener

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.FLToast
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ActivityUtil
import flipboard.util.Load
import flipboard.util.ShareHelper

/**
 * Build it through newInstance so the arguments carry the section id; onCreate reads that id, and
 * every later callback relies on section being set.
 */
open class MagazineContributorsFragment : FlipboardFragment() {
    private var adapter: ContributorsAdapter? = null

    private var section: Section? = null
    /**
     * True only when the current user owns the section; it controls the share menu item and
     * whether long-press removal is offered.
     */
    private var canEdit: Boolean = false

    // Contributor already removed from the list but not yet from the server
    private var pendingRemoval: Commentary? = null

    /**
     * Read with !! after ButterKnife.bind in onCreateView, so it must be set by the time that call
     * returns.
     */
    internal var toolbar: FLToolbar? = null

    internal var contributorsListView: ListView? = null

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The key must match the one written in newInstance, or getString returns null.
        val sectionId = arguments.getString("extra_section_id")
        section = FlipboardManager.getUser().getOrCreateSection(sectionId, "magazine", null, null, null)
        canEdit = section!!.isOwnedBy(FlipboardManager.getUser())
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_magazine_contributors_list, container, false)
        ButterKnife.bind(this, view)

        toolbar!!.setTitle(R.string.contributors)

        adapter = ContributorsAdapter()
        // The adapter is filled here, before onCreateOptionsMenu reads its count to decide whether
        // search is shown.
        adapter!!.loadContributors(section!!)
        contributorsListView!!.adapter = adapter

        return view
    }

    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Installed here rather than in onCreateView because it needs the hosting activity.
        flipboardActivity.setToolbar(toolbar!!)
    }

    final override fun onPause() {
        super.onPause()
        // A removal that was confirmed but whose undo snackbar is still up gets sent now, so
        // leaving the screen does not silently drop it.
        applyPendingRemoval()
    }

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.magazine_contributors, menu)

        if (!canEdit) {
            menu.removeItem(R.id.menuitem_share)
        }

        // The count includes two header rows and the owner row. With 6 contributors there are 9
        // rows and search is removed; with 7 there are 10 rows and search stays.
        if (adapter!!.count < 10) {
            menu.removeItem(R.id.menuitem_search)
        } else {
            val menuItem = menu.findItem(R.id.menuitem_search)
            val searchView = MenuItemCompat.getActionView(menuItem) as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(query: String): Boolean {
                    adapter!!.filter.filter(query)
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    adapter!!.filter.filter(query)
                    return true
                }
            })

            // Losing focus collapses the search field and clears the query. Through the text
            // listener this refilters with an empty string, which restores every row.
            searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(menuItem)
                    searchView.setQuery("", false)
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    final override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menuitem_share -> {
                ShareHelper.shareSection(flipboardActivity, section!!, "magazine_contributors")
            }

            else -> {
            }
        }
        // Share falls through to super as well, so the value returned is whatever the superclass
        // decides.
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The field is cleared before the network call, so a later call from onPause or a snackbar
     * dismissal does not send the same removal twice.
     */
    fun applyPendingRemoval() {
        if (pendingRemoval != null) {
            val removal = pendingRemoval
            pendingRemoval = null
            // Needs meta2.magazineTarget to be non-null; the success callback does nothing because
            // the row is already gone from the list.
            section!!.removeContributor(section!!.meta2.magazineTarget!!, removal!!, object : Flap.TypedResultObserver<Map<String, Any>> {
                override fun notifySuccess(result: Map<String, Any>) {}

                override fun notifyFailure(errorMessage: String?) {
                    val activity = flipboardActivity
                    if (activity != null && activity.isActive) {
                        FLToast.showErrorToast(activity, activity.getString(R.string.generic_network_error))
                    }

                    // The section's own contributors still include the failed removal, because
                    // only the adapter's copies were edited, so reloading puts the row back.
                    adapter!!.loadContributors(section!!)
                    FlipboardManager.postRunnable(Runnable { adapter!!.notifyDataSetChanged() })
                }

            })
        }
    }

    /**
     * contributors holds the full flattened list and visibleContributors holds what the ListView
     * shows. The filter reads the first and overwrites the second, and each position index refers
     * to the visible list.
     */
    inner class ContributorsAdapter : BaseAdapter(), Filterable {
        internal val contributors = mutableListOf<Commentary>()
        private val visibleContributors = mutableListOf<Commentary>()

        fun loadContributors(section: Section) {
            // A null contributor list is treated as empty, which gives a count of 0 and the plural
            // subheading.
            val sectionContributors = section.contributors ?: mutableListOf<Commentary>()
            visibleContributors.clear()
            contributors.clear()

            // Row order is: user header, owner, contributors header, then each contributor. For
            // example, 3 contributors give 6 rows.
            val userHeader = Commentary()
            userHeader.type = "header"
            userHeader.authorDisplayName = FlipboardApplication.getInstance().getString(R.string.contributor_subheading_1)
            contributors.add(userHeader)

            val owner = Commentary()
            owner.type = "owner"
            owner.authorDisplayName = section.authorName
            val coverFeedItem = section.coverItem
            // The owner's avatar and username come from the cover item's primary item; without one
            // they stay unset and the placeholder avatar shows.
            if (coverFeedItem != null && coverFeedItem.primaryItem != null) {
                owner.authorImage = coverFeedItem.primaryItem.authorImage
                owner.authorUsername = coverFeedItem.primaryItem.authorUsername
            }
            contributors.add(owner)

            val contributorsHeader = Commentary()
            contributorsHeader.type = "header"
            val contributorsCount = sectionContributors.size
            // The singular string is used only for exactly one contributor; 0 and 2 or more go
            // through the formatted plural string.
            if (contributorsCount == 1) {
                contributorsHeader.authorDisplayName = FlipboardApplication.getInstance().getString(R.string.contributor_subheading_2_singular)
            } else {
                contributorsHeader.authorDisplayName = Format.format(FlipboardApplication.getInstance().getString(R.string.contributor_subheading_2), contributorsCount)
            }
            contributors.add(contributorsHeader)

            contributors.addAll(sectionContributors)

            // This resets the visible list to everything and drops any active filter; callers must
            // call notifyDataSetChanged themselves.
            visibleContributors.addAll(contributors)
        }

        override fun getCount(): Int {
            return visibleContributors.size
        }

        private fun getCommentary(position: Int): Commentary {
            return visibleContributors[position]
        }

        override fun getItem(position: Int): Any {
            return getCommentary(position)
        }

        /**
         * Ids are plain positions, so they change whenever filtering or removal shifts the rows.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 is a header; the owner and the contributors all share type 0 and the same row
            // layout.
            return if ("header" == getCommentary(position).type) 1 else 0
        }

        /**
         * Header rows are not selectable, so they never receive clicks.
         */
        override fun isEnabled(position: Int): Boolean {
            return "header" != getCommentary(position).type
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val commentary = getCommentary(position)
            var view = convertView
            // convertView comes from the same view type, so its tag holds the matching holder
            // class.
            if (getItemViewType(position) == 0) {
                var contributorRow: ContributorRow?
                if (view == null) {
                    view = View.inflate(parent.context, R.layout.row_contributor, null)
                    contributorRow = ContributorRow(view!!)
                    view.tag = contributorRow
                } else {
                    contributorRow = view.tag as ContributorRow
                }

                contributorRow.commentary = commentary
                contributorRow.fullNameTextView!!.text = commentary.authorDisplayName
                contributorRow.usernameTextView!!.text = commentary.authorUsername
                // Reset before loading so a recycled row does not keep showing the previous
                // contributor's avatar.
                contributorRow.avatarIconView!!.reset()
                Load.createLoader(context).circleCrop().placeholder(R.drawable.avatar_default_profile).load(commentary.authorImage).into(contributorRow.avatarIconView!!)

                // Only rows with at least one section link get a follow button, and it targets the
                // first link.
                if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {

                    val section = FlipboardManager.getUser().getSectionFromLink(commentary.sectionLinks[0])
                    contributorRow.followButton!!.setSection(section)
                    contributorRow.followButton!!.visibility = View.VISIBLE
                } else {
                    contributorRow.followButton!!.visibility = View.GONE
                }
            } else {
                val headerRow: HeaderRow?
                if (view == null) {
                    view = View.inflate(parent.context, R.layout.row_contributor_header, null)
                    headerRow = HeaderRow(view!!)
                    view.tag = headerRow
                } else {
                    headerRow = view.tag as HeaderRow
                }

                headerRow.headerTextView!!.text = commentary.authorDisplayName
            }
            return view
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * An empty query hands back the full contributors list itself; publishResults
                 * copies from it into the separate visible list.
                 */
                override fun performFiltering(seq: CharSequence): FilterResults {
                    var values: MutableList<Commentary>
                    if (seq.isEmpty()) {
                        values = contributors
                    } else {
                        values = mutableListOf<Commentary>()
                        val query = seq.toString().toLowerCase()
                        for (commentary in contributors) {
                            // Case-insensitive substring match on the display name. Header rows
                            // match on their own text too, so filtered results can have no headers
                            // at all. For example, "ann" keeps "Joanna".
                            if (commentary.authorDisplayName.toLowerCase().contains(query)) {
                                values.add(commentary)
                            }
                        }
                    }

                    val results = FilterResults()
                    results.values = values
                    results.count = values.size
                    return results
                }

                override fun publishResults(constraint: CharSequence, results: FilterResults) {
                    visibleContributors.clear()
                    // Android's Filter calls publishResults on the UI thread, so the list can be
                    // changed and notified here.
                    visibleContributors.addAll(results.values as List<Commentary>)
                    notifyDataSetChanged()
                }
            }
        }

        inner class HeaderRow(root: View) {
            var headerTextView: FLTextIntf? = null

            init {
                ButterKnife.bind(this, root)
            }
        }

        /**
         * A view holder that also handles clicks; getView reassigns commentary each time the row
         * is rebound.
         */
        inner class ContributorRow(root: View) : View.OnClickListener, View.OnLongClickListener {
            var fullNameTextView: FLTextIntf? = null

            var usernameTextView: FLTextIntf? = null

            var avatarIconView: FLMediaView? = null

            var followButton: FollowButton? = null

            var commentary: Commentary? = null

            init {
                ButterKnife.bind(this, root)

                root.setBackgroundResource(R.drawable.background_holo)
                root.setOnClickListener(this)
                root.setOnLongClickListener(this)

                // The avatar is forced to a square of the small avatar dimension.
                val avatarSize = FlipboardApplication.getInstance().resources.getDimensionPixelSize(R.dimen.gen_avatar_small)
                val layoutParams = avatarIconView!!.layoutParams
                layoutParams.width = avatarSize
                layoutParams.height = avatarSize
                avatarIconView!!.visibility = View.VISIBLE
                followButton!!.setInverted(false)
                followButton!!.setFrom("magazine_contributors")
            }

            override fun onClick(v: View) {
                if (commentary != null) {
                    val link: FeedSectionLink?
                    if (commentary!!.type.equals("owner")) {
                        link = section!!.meta2.profileSectionLink
                    } else if (commentary!!.sectionLinks != null && !commentary!!.sectionLinks.isEmpty()) {
                        link = commentary!!.sectionLinks[0]
                    } else {
                        link = null
                    }

                    if (link != null) {
                        ActivityUtil.openSectionLink(activity, link, "contributor_list")
                    }
                }
            }

            override fun onLongClick(v: View): Boolean {
                // Only editors can remove, and never the owner row. Returning false otherwise
                // leaves the long press unconsumed.
                if (canEdit && !"owner".equals(commentary!!.type)) {
                    // A local copy is captured so the snackbar callbacks keep this contributor
                    // even if recycling rebinds the holder to another row.
                    val commentary = this.commentary
                    val actionSnackbar = Snackbar.with(activity)
                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                            .text(R.string.contributor_removed_message)
                            .textTypeface(FlipboardManager.getMediumTypeface())
                            .actionLabel(R.string.button_label_ok)
                            .actionColorResource(R.color.snackbar_action)
                            .actionLabelTypeface(FlipboardManager.getMediumTypeface())
                    actionSnackbar.actionListener(object : ActionClickListener {
                        override fun onActionClicked(clicked: Snackbar) {
                            // The first snackbar only asks for confirmation; nothing is removed
                            // until OK is tapped.
                            pendingRemoval = commentary
                            adapter!!.visibleContributors.remove(commentary)
                            adapter!!.contributors.remove(commentary)
                            adapter!!.notifyDataSetChanged()
                            val undoActionSnackbar = Snackbar.with(activity)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .text(R.string.contributor_undo_remove_message)
                                    .textTypeface(FlipboardManager.getMediumTypeface())
                                    .actionLabel(R.string.undo)
                                    .actionColorResource(R.color.brand_red_undo)
                                    .actionLabelTypeface(FlipboardManager.getMediumTypeface())
                            undoActionSnackbar.actionListener(object : ActionClickListener {
                                override fun onActionClicked(undoClicked: Snackbar) {
                                    pendingRemoval = null
                                    // Undo rebuilds from the section, which still lists the
                                    // contributor because only the adapter's copies lost it.
                                    adapter!!.loadContributors(section!!)
                                    adapter!!.notifyDataSetChanged()
                                }
                            })
                            undoActionSnackbar.eventListener(object : EventListener {
                                override fun onShow(snackbar: Snackbar) {}
                                override fun onShowByReplace(snackbar: Snackbar) {}
                                override fun onShown(snackbar: Snackbar) {}
                                override fun onDismiss(snackbar: Snackbar) {}
                                override fun onDismissByReplace(snackbar: Snackbar) {}
                                // After an undo, pendingRemoval is null and this does nothing;
                                // otherwise the removal is sent to the server here.
                                override fun onDismissed(snackbar: Snackbar) {
                                    applyPendingRemoval()
                                }
                            })
                            val attachedUndoSnackbar = undoActionSnackbar.attachToAbsListView(contributorsListView!!)
                            // With swipe disabled, the indefinite undo snackbar ends only through
                            // its action or another dismissal path that still reaches onDismissed.
                            attachedUndoSnackbar.swipeToDismiss(false)
                            SnackbarManager.show(attachedUndoSnackbar)
                        }
                    })
                    val attachedSnackbar = actionSnackbar.attachToAbsListView(contributorsListView!!)
                    attachedSnackbar.swipeToDismiss(false)
                    SnackbarManager.show(attachedSnackbar)
                    return true
                }
                return false
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(sectionId: String): MagazineContributorsFragment {
            val f = MagazineContributorsFragment()

            val args = Bundle()
            args.putString("extra_section_id", sectionId)
            f.arguments = args

            return f
        }
    }
}

/*
 * Builds a bottom sheet that lists the user's favorites below a fixed cover stories row, and lets
 * the user drag rows to reorder them or remove them. The presenter inflates the sheet's view and
 * subscribes to UserDataCache.favorites. Each emission rebuilds the shared sections list, which
 * the inner adapter reads to bind rows, count them and move them. Drags go through an
 * ItemTouchHelper built from the adapter: onItemMoving shifts the local list during the drag, and
 * onItemMoved saves the move through UserDataCache. A top-level helper shows an education sheet
 * whose primary button opens this reorder sheet.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindContextDimen
import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.gui.FLTextView
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback
import flipboard.gui.recyclerutil.DraggableItemTouchHelperCallback.DraggableItemTouchHelperAdapter
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.usage.UsageHelper
import flipboard.util.Load
import flipboard.util.bindToActivity

import rx.functions.Action0
import rx.functions.Action1

/**
 * Holds the sheet's views, the row list and the drag helper. section decides which usage event is
 * sent on dismiss, and navMethod is sent as target_id only when section is null.
 */
internal class FavoritesReorderPresenter(
    private val activity: FlipboardActivity, private val section: Section?,
    private val navMethod: MethodEventData
) {

    /**
     * Inflated once with no parent, so the same view is given to the dialog built in
     * showReorderSheet.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val titleTextView: TextView = contentView.findViewById<View>(R.id.reorder_favorites_title) as TextView
    private val recyclerView: RecyclerView = contentView.findViewById<View>(R.id.reorder_favorites_recycler_view) as RecyclerView

    /**
     * After the first emission, index 0 is always the user's cover stories, followed by the
     * favorites in cache order. Until then it is empty, so the sheet shows no rows.
     */
    private val sections = mutableListOf<Section>()
    private val adapter = FavoritesReorderRecyclerViewAdapter()
    /**
     * Assigned in init after the adapter and layout manager exist, because its callback needs
     * both; the row handle's touch listener later calls startDrag on it.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // Load errors are only printed, so the list keeps its previous contents, or stays empty if
        // nothing has loaded yet.
        val subscriber = object : SubscriberAdapter<List<Section>>() {
            override fun onNext(sections: List<Section>) {
                updateSections(sections)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        }
        // Work runs on an IO thread, but results arrive on the main thread, so updateSections can
        // touch the adapter and title view safely.
        UserDataCache.favorites.subscribeOnIo().observeOnMainThread().subscribe(subscriber)
        val itemTouchCallback = DraggableItemTouchHelperCallback(adapter, linearLayoutManager, false)
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Rebuilds the rows from scratch and redraws every one. Each caller passes only the favorites,
     * so the cover stories row is prepended here.
     */
    private fun updateSections(sections: List<Section>) {
        this.sections.clear()
        this.sections.add(FlipboardManager.user.coverStories)
        this.sections.addAll(sections)
        adapter.notifyDataSetChanged()
        // The count uses the parameter, not the field, so the cover stories row is excluded. For
        // example, 5 favorites give 6 rows, but the title formats 5 against MaxFavoritesCount.
        titleTextView.text = Format.format(activity.getString(R.string.favorites_title_format), sections.size, FlipboardManager.configSetting.MaxFavoritesCount)
    }

    /**
     * Set to true by a remove tap or a finished move, and read when the sheet is dismissed.
     */
    private var reordered = false

    /**
     * Shows a bottom sheet dialog for reordering magazines.
     */
    fun showReorderSheet() {
        // A new dialog is created on each call, and the presenter's single contentView is placed
        // into it.
        val reorderSheet = BottomSheetDialog(activity)
        reorderSheet.setContentView(contentView)
        // With a section, the section edit event is tracked. Otherwise a generic edit_home event
        // reports success as 1 if any move or remove tap happened, or 0 if not.
        reorderSheet.setOnDismissListener {
            if (section != null) {
                UsageHelper.trackSectionEvent(EventCategory.section, EventAction.edit_home, section)
            } else {
                UsageEvent.create(EventAction.edit_home, EventCategory.section).apply {
                    set(CommonEventData.success, if (reordered) 1 else 0)
                    set(CommonEventData.target_id, navMethod)
                }.submit()
            }
        }
        reorderSheet.show()
    }

    /**
     * Reordering magazines in the sheet
     */
    private inner class FavoritesReorderRecyclerViewAdapter internal constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DraggableItemTouchHelperAdapter {
        /**
         * Delegated properties that read the activity's dimension resources when first used.
         */
        private val smartIconPadding: Int by activity.bindContextDimen(R.dimen.reorder_favorites_smart_icon_padding)
        private val smartIconSize: Int by activity.bindContextDimen(R.dimen.reorder_favorites_smart_icon_size)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return FavoritesReorderViewHolder(parent)
        }

        /**
         * Binds one row from sections at this position, and sets every varying view in both
         * branches because view holders are reused.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as FavoritesReorderViewHolder
            val section = sections[position]
            // Row 0 (cover stories) gets neither a drag handle nor a remove button.
            if (canDragItem(viewHolder)) {
                viewHolder.reorderHandleView.visibility = View.VISIBLE
                viewHolder.removeButton.visibility = View.VISIBLE
            } else {
                viewHolder.reorderHandleView.visibility = View.GONE
                viewHolder.removeButton.visibility = View.GONE
            }
            viewHolder.titleTextView.text = section.displayTitle

            // The smart icon marks boards that are not unrooted. The else branch clears it so a
            // reused holder does not keep an icon from an earlier row.
            if (section.isBoard && !section.isUnrootedBoard) {
                val smartIcon = ContextCompat.getDrawable(activity, R.drawable.meta_smart_16x16)
                smartIcon.colorFilter = ColorFilterUtil.getColorFilterForResource(activity, R.color.flipboard_white)
                smartIcon.setBounds(0, 0, smartIconSize, smartIconSize)
                viewHolder.titleTextView.setCompoundDrawables(null, null, smartIcon, null)
                viewHolder.titleTextView.setCompoundDrawablePadding(smartIconPadding)
            } else {
                viewHolder.titleTextView.setCompoundDrawables(null, null, null, null)
            }

            val image = section.tocItem?.availableImage
            if (image != null && image.hasValidUrl()) {
                Load.createLoader(activity).centerCrop().loadImage(image).intoImageView(viewHolder.imageView)
            } else {
                // fall back to the default magazine image
                Load.createLoader(activity).centerCrop().loadUrl(FlipboardManager.configSetting.DefaultMagazineImageURLString).intoImageView(viewHolder.imageView)
            }

            // Marks reordered as soon as the button is tapped, before the user confirms. The
            // lambda captures the section bound at this position when the row was bound.
            viewHolder.removeButton.setOnClickListener {
                reordered = true
                val alertFragment = FLAlertDialogFragment()
                alertFragment.setTitle(activity.getString(R.string.remove_section_alert_dialog_title))
                alertFragment.setPositiveText(R.string.menu_remove)
                alertFragment.setNegativeText(R.string.button_cancel)
                alertFragment.setDialogResponse(object : FLDialogAdapter() {
                    override fun onPositive(dialog: DialogFragment) {
                        // On success, the list returned by the cache replaces the rows, with cover
                        // stories added back at index 0. Success or failure is tracked with 1 or
                        // 0.
                        UserDataCache.removeFavorites(listOf(section), "carousel").subscribeOnIo().observeOnMainThread().bindToActivity(activity)
                                .doOnNext(Action1<List<Section>> { sections ->
                                    trackMagazineEdit(section, EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    updateSections(sections)
                                })
                                .doOnError(Action1<Throwable> {
                                    trackMagazineEdit(section, EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                })
                                .subscribe(ObserverAdapter<List<Section>>())
                    }
                })
                // The tag "remove_from_home" is passed with the dialog when it is shown.
                alertFragment.showIfVisible(activity, "remove_from_home")
            }

            // A press on the handle starts a drag right away, with no long press. Returning false
            // leaves the event unconsumed.
            viewHolder.reorderHandleView.setOnTouchListener { _, motionEvent ->
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(viewHolder)
                }
                false
            }
        }

        override fun getItemCount(): Int {
            return sections.size
        }

        /**
         * Updates the list and the view during a drag. For example, dragging row 3 onto row 1
         * removes the section at index 3, inserts it at index 1, and notifies a move from 3 to 1.
         */
        override fun onItemMoving(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = targetViewHolder.adapterPosition
            val section = sections.removeAt(from)
            sections.add(to, section)
            notifyItemMoved(from, to)
        }

        /**
         * Saves a finished move while a progress dialog is shown. doAfterTerminate dismisses the
         * dialog after both success and error.
         */
        override fun onItemMoved(fromPosition: Int, fromHolder: RecyclerView.ViewHolder?, toPosition: Int, toHolder: RecyclerView.ViewHolder?) {
            val progressDialog = FLProgressDialogFragment()
            progressDialog.setMessage(R.string.reorder_progress_message)
            progressDialog.showIfVisible(activity, "reordering")
            reordered = true
            // positions are shifted by one because the cover stories occupy the first row
            UserDataCache.moveFavorite(fromPosition - 1, toPosition - 1).subscribeOnIo().observeOnMainThread().doAfterTerminate(Action0 { progressDialog.dismiss() }).bindToActivity(activity).subscribe(object : ObserverAdapter<List<Section>>() {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    val errorAlert = FLAlertDialogFragment()
                    errorAlert.setTitle(R.string.reorder_failed_title)
                    errorAlert.setMessage(R.string.reorder_failed_message)
                    errorAlert.showIfVisible(activity, "error")
                }
            })
        }

        /**
         * Inflates the list item layout without attaching it to parent, since RecyclerView
         * attaches it itself. Its child views are looked up by id the first time each is used.
         */
        private inner class FavoritesReorderViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.view_fav_reorder_list_item, parent, false)) {
            val imageView: ImageView by bindView(R.id.fav_reorder_item_image)
            val titleTextView: FLTextView by bindView(R.id.fav_reorder_item_title)
            val removeButton: View by bindView(R.id.fav_reorder_item_remove)
            val reorderHandleView: ImageView by bindView(R.id.fav_reorder_item_handle)
        }

        /**
         * Also used by onBindViewHolder to hide the handle and remove button on that row.
         */
        override fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean {
            // cover story is the first item and cannot be moved
            return viewHolder.adapterPosition != 0
        }
    }
}

/**
 * sectionNames is inserted into the body text. The primary button opens the reorder sheet with no
 * section and the favorites_full method, so dismissing it sends the generic edit_home event.
 */
internal fun showHomeFullEduSheet(activity: FlipboardActivity, sectionNames: String) {
    EduSheetView.showDialog(activity,
            activity.getString(R.string.home_full_edu_sheet_title),
            Format.format(activity.getString(R.string.home_full_edu_sheet_body), sectionNames),
            primaryText = activity.getString(R.string.home_full_edu_sheet_primary_btn_text),
            onPrimaryActionClickListener = { FavoritesReorderPresenter(activity, null, UsageEvent.MethodEventData.favorites_full).showReorderSheet() },
            secondaryText = activity.getString(R.string.dont_want_to_manage))
}

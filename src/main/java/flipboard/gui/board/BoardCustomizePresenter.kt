/*
 * Builds the bottom sheet where the user edits which topics a board follows, and keeps the sheet's
 * selection state. Construction inflates the layout, fetches the board's current topics, then
 * fetches suggested topic groups, and wires listeners for the topic cloud, search bar, cancel
 * button, save button and sheet dismissal. Selections are collected in currentTopics; on save they
 * are compared against originalTopics, and only the added and removed ids are sent, along with the
 * version captured by the first fetch. One usage event is logged, either after a successful save
 * or on dismissal when no save succeeded.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import butterknife.bindDimen
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.gui.IconButton
import flipboard.gui.SectionSearchBar
import flipboard.model.BoardsResponse
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * BoardCustomizePresenter controls topic cloud and search result list display of personalize flow
 *
 */

class BoardCustomizePresenter(
        private val section: Section,
        flipboardActivity: FlipboardActivity,
        parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: () -> Unit
) {

    /**
     * Inflated with attachToRoot false, so the parent only supplies layout params and the view
     * still has to be placed in the sheet by its owner.
     */
    internal val rootView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.bottom_sheet_personalize, parentBottomSheet, false)
    private val topicPickerCloud: TopicPickerCloud = rootView.findViewById<View>(R.id.topic_picker_cloud) as TopicPickerCloud
    private val searchBar: SectionSearchBar = rootView.findViewById<View>(R.id.search_bar) as SectionSearchBar
    private val browseContainer = rootView.findViewById<View>(R.id.browse_container)!!
    private val searchCancelButton = rootView.findViewById<View>(R.id.search_cancel_button)!!
    internal val saveButton: IconButton = rootView.findViewById<View>(R.id.save_button) as IconButton

    private val spacing: Int by rootView.bindDimen(R.dimen.gutter_double)

    /**
     * Taken from the first fetch's root topic and passed to customizeBoard; it stays null if that
     * response has no root topic.
     */
    private var boardRemoteId: String? = null
    /**
     * Becomes true only when a save returns a board, and it decides whether dismissal still has to
     * log the event.
     */
    private var edited = false
    private var originalTopics: Set<TopicInfo> = setOf()
    private var currentTopics: Set<TopicInfo> = setOf()
    /**
     * Its remote ids are what the usage event reports as target_id; it is replaced after a
     * successful save.
     */
    private var subsections: List<TopicInfo> = listOf()

    init {
        // The row width is the screen minus the cloud's side padding and three gutters, e.g. 1080
        // - 24 - 24 - 3*32 = 936 px.
        val topicListWidth = flipboard.toolbox.AndroidUtil.getScreenWidth(flipboardActivity) - topicPickerCloud.paddingLeft - topicPickerCloud.paddingRight - spacing * 3
        with(topicPickerCloud) {
            topicRowLayoutResId = R.layout.topic_picker_row
            topicPickerList = TopicPickerList(topicPickerListAdapter, topicListWidth)
            setAdapter(topicPickerListAdapter)
        }

        // Captured by the save handler's closure, so a save made before the first fetch emits
        // sends -1.
        var version = -1
        FlapClient.fetchBoardInfo(section)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(Action1 {
                    val boardsResponse = it as BoardsResponse
                    // first() throws when results is empty, which ends the stream with an error,
                    // so the suggestion fetch in doOnCompleted never starts.
                    val section = boardsResponse.results.first()
                    for (topic in section.subsections) {
                        // Marks every existing subsection as selected so the cloud shows the
                        // board's current topics as chosen.
                        topic.isSelected = true
                    }
                    subsections = section.subsections
                    topicPickerCloud.setTopics(section.subsections)
                    boardRemoteId = section.rootTopic?.remoteid
                    // The save handler's set differences rely on how TopicInfo compares, so this
                    // snapshot must hold the same instances the cloud later reports.
                    originalTopics = section.subsections.toSet()
                    setCurrentTopics(originalTopics)
                    version = section.version
                })
                .doOnCompleted(Action0 {
                    // Runs only after the board fetch completes, so boardRemoteId has already been
                    // assigned.
                    FlapClient.network.customizeBoard(boardRemoteId)
                            .subscribeOnIo()
                            .flatMap(Func1 { Observable.from((it as CustomizeBoardResponse).groups) })
                            .observeOnMainThread()
                            .doOnNext {
                                val topicGroup = it as TopicGroup
                                topicPickerCloud.setTopics(topicGroup.subsections)
                                // This is the constructor's section, not the lambda-local one
                                // above. When it has feed items, preselected topics are added to
                                // the selection; for example, current {A,B} plus preselected C
                                // gives {A,B,C}.
                                if(section.hasFeedItems) {
                                    val preselectedTopics = topicGroup.subsections.filter { it.preselect }
                                    preselectedTopics.forEach { it.isSelected = true }
                                    setCurrentTopics(currentTopics + preselectedTopics)
                                    topicPickerCloud.adapter.notifyDataSetChanged()
                                }
                            }
                            .doAfterTerminate(Action0 {
                                // Runs whether the stream completes or errors, so preselection
                                // applies only on the first load for this section object.
                                section.hasFeedItems = false
                            })
                            .subscribe(ObserverAdapter())
                })
                .subscribe(ObserverAdapter())


        topicPickerCloud.onSelectedTopicsChangedListener = (object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo) {
                // A quasi topic opens search instead of being selected; any other change replaces
                // the whole selection with the cloud's map values.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPickerCloud.hideAll()
                } else {
                    setCurrentTopics(currentSelectedTopics.values.toSet())
                }
            }
        })

        searchBar.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Only gaining focus reacts, by entering search mode and expanding the sheet;
                // losing focus leaves the display unchanged.
                if (hasFocus) {
                    setSearchMode(true)
                    parentBottomSheet.expandSheet()
                    topicPickerCloud.hideAll()
                }
            }
        })


        searchBar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun notifySearchStarted() {
                topicPickerCloud.hideAll()
            }

            // Search errors leave the current display as it is.
            override fun onSearchError(throwable: Throwable) {}

            override fun onSearchResults(results: List<SearchResultCategory>, query: String) {
                // Each category becomes a batch of rows. Index 0 clears the earlier search rows,
                // so a new query replaces the old results and later categories append.
                results?.forEachIndexed { index, searchResultCategory ->
                    val topics = arrayListOf<TopicInfo>()
                    searchResultCategory.searchResultItems.forEach {
                        topics += TopicInfo().apply {
                            this.feedType = Section.topicFeedType
                            this.remoteid = it.remoteid as String
                            this.title = it.title
                        }
                    }

                    // Posting defers row building to the view's message queue, after the current
                    // layout work.
                    rootView.post {
                        topicPickerCloud.topicPickerList?.let { topicPickerList ->
                            val queue = ArrayList(topics)
                            queue
                                    .filter { topicPickerList.topicsByRemoteId.containsKey(it.remoteid) }
                                    .forEach { it.isSelected = true }

                            if (index == 0) topicPickerList.searchResults.clear()

                            // Make rows.
                            while (queue.isNotEmpty()) {
                                val row = TopicPickerList.TopicRow()
                                topicPickerList.fillRow(row, queue)
                                topicPickerList.searchResults.add(row)
                            }

                            topicPickerList.setDisplayState(TopicPickerList.DisplayState.SEARCH_RESULTS)
                        }


                    }
                }
            }
        })

        // Cancelling clears the query, leaves search mode and moves the selected topics to the
        // front of the list. For example, topics [A,B,C] with C selected become [C,A,B].
        searchCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchBar.setText("")
                setSearchMode(false)
                topicPickerCloud.topicPickerList?.let {
                    if (it.selectedTopics.isNotEmpty()) {
                        for (topic in it.selectedTopics) {
                            // Each selected id is recorded in seenTitles, and its first match by
                            // remote id is removed so it does not appear twice after the re-insert
                            // below.
                            it.seenTitles.add(topic.remoteid)
                            val remoteId = topic.remoteid
                            if(remoteId != null) {
                                val topicIterator = it.topics.iterator()
                                while (topicIterator.hasNext()) {
                                    if(remoteId == topicIterator.next().remoteid) {
                                        topicIterator.remove()
                                        break
                                    }
                                }
                            }
                        }

                        it.topics.addAll(0, it.selectedTopics)

                        // topicRows and items are cleared and refilled together so both hold the
                        // same rows in the same order.
                        it.topicRows.clear()
                        it.items.clear()
                        val queue = ArrayList(it.topics)

                        // Make rows.
                        while (queue.isNotEmpty()) {
                            val row = TopicPickerList.TopicRow()

                            it.fillRow(row, queue)

                            it.topicRows.add(row)
                            it.items.add(row)
                        }

                        // Once merged into topics, the selections are cleared so the next cancel
                        // does not move them again.
                        it.selectedTopics.clear()
                    }

                    it.searchResults.clear()
                    it.setDisplayState(TopicPickerList.DisplayState.ORIGINAL_LIST)
                }

                // Moving focus to the root takes it off the search bar, so the keyboard can hide
                // and the next tap on the bar fires the focus listener again.
                rootView.requestFocus()
                flipboard.toolbox.AndroidUtil.hideSoftKeyboard(flipboardActivity)
            }
        })

        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty selection is rejected with an error toast, and the sheet stays open.
                if (currentTopics.isEmpty()) {
                    FLToast.showErrorToast(flipboardActivity, flipboardActivity.getString(R.string.personalize_no_topic_selected))
                    return
                }
                //pick newly added topics and updated removed topics
                val added: Collection<TopicInfo> = currentTopics.minus(originalTopics)
                val removed: Collection<TopicInfo> = originalTopics.minus(currentTopics)
                // For example, original {A,B} and current {B,C} give added {C} and removed {A}.
                // With no change the sheet closes without a request, and edited stays false, so
                // dismissal logs the event.
                if (added.isEmpty() && removed.isEmpty()) {
                    parentBottomSheet.dismissSheet()
                    return
                }

                // An empty side is sent as null rather than as an empty list.
                val addedIds = if (added.isNotEmpty()) {
                    added.map({ it.remoteid })
                } else {
                    null
                }
                val removedIds = if (removed.isNotEmpty()) {
                    removed.map({ it.remoteid })
                } else {
                    null
                }
                // The button is disabled while the request runs, so it cannot be tapped again
                // until the request ends.
                saveButton.showLoading(flipboardActivity.getString(R.string.personalize_btn_saving))
                saveButton.isEnabled = false
                FlapClient.network.updateBoardAddAndRemoveSections(section.getBoardId(), addedIds, removedIds, version)
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .doAfterTerminate {
                            // Runs after either completion or error, so the button always
                            // recovers.
                            saveButton.hideLoading()
                            saveButton.isEnabled = true
                        }
                        .doOnNext {
                            val boardsResponse = it as BoardsResponse
                            val currentBoard = boardsResponse.results.firstOrNull()
                            // edited is set only when a board comes back, and subsections is
                            // updated first so the logged target_id lists the saved topics.
                            if (currentBoard != null) {
                                edited = true
                                subsections = currentBoard.subsections
                                logPersonalizeEvent()
                            }
                        }
                        .doOnCompleted(Action0 {
                            // On success the sheet is dismissed and the section is refreshed so
                            // the board shows the new topics.
                            FLToast.showSuccessToast(flipboardActivity, flipboardActivity.getString(R.string.personalize_updated_toast))
                            parentBottomSheet.dismissSheet()
                            Section.refreshSection(section, true)
                        })
                        .doOnError(Action1 {
                            // On failure only the toast appears, and the sheet stays open for
                            // another attempt.
                            FLToast.showErrorToast(flipboardActivity, flipboardActivity.getString(R.string.personalize_updated_failure_toast))
                        })
                        .subscribe(ObserverAdapter())
            }
        })

        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(sheet: BottomSheetLayout) {

                notifyDismissed()
                flipboard.toolbox.AndroidUtil.hideSoftKeyboard(flipboardActivity)
                // Skips logging when a successful save has already logged, so each sheet produces
                // one event.
                if (!edited) {
                    logPersonalizeEvent()
                }
                // The listener removes itself so it does not fire again for later dismissals of
                // the same sheet.
                sheet.removeOnSheetDismissedListener(this)
            }
        })
    }

    private fun setSearchMode(searchMode: Boolean) {
        // Search mode shows the cancel button and hides the browse container; leaving it does the
        // reverse.
        searchCancelButton.visibility = if (searchMode) View.VISIBLE else View.GONE
        browseContainer.visibility = if (searchMode) View.GONE else View.VISIBLE
    }

    private fun logPersonalizeEvent() {
        val usageEvent = UsageHelper.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        // success is 1 only when a save returned a board.
        usageEvent.set(UsageEvent.CommonEventData.success, if (edited) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        usageEvent.set(UsageEvent.CommonEventData.method, methodEventData)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // The subsection ids are joined with commas, e.g. "a,b,c".
        usageEvent.set(UsageEvent.CommonEventData.target_id, subsections.map({ it.remoteid }).joinToString(","))
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        usageEvent.submit()
    }

    /**
     * Replaces the whole selection; callers add topics by passing a union, as the preselection
     * step does.
     */
    fun setCurrentTopics(currentTopics: Set<TopicInfo>) {
        this.currentTopics = currentTopics
    }

}

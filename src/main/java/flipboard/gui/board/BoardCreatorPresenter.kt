/*
 * Builds and drives the board-creator screen: it inflates a layout, fills a board list with
 * recommended and editorial boards minus those the user already has, and lets a search bar swap
 * that list for topic search results. refreshRecommendedBoardsList fetches recommendations into
 * recommendedBoards, then rebuildBoardList merges them with the user's sections into boards and
 * hands them to showBoards; search results reach showBoards by the same route.
 * showingDefaultBoards records whether the shown list is the very boards instance, and the back
 * handler uses it. updateTransition maps an offset from 0 to 1 onto the overlay, search bar,
 * header and search icon, using lastOffset to spot leaving offset 1.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.BoringLayout
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager

import butterknife.bindColor
import butterknife.bindString

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextWatcherAdapter
import flipboard.gui.SectionSearchBar
import flipboard.io.UserDataCache
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import flipboard.util.FirstLaunchHelper
import flipboard.util.bindToView

import java.util.concurrent.atomic.AtomicReference

import rx.functions.Action0

/**
 * When boardClick is null, tapping a regular board only hides the keyboard.
 */
class BoardCreatorPresenter(internal val activity: FlipboardActivity, boardClick: ((TopicInfo) -> Unit)?) {

    /**
     * Thresholds on the 0..1 offset given to updateTransition: the overlay fades over 0..0.2, the
     * header over 0.75..1 and the search icon over 0.9..1.
     */
    private val gridFadeOffset = 0.2f
    private val logoSlideOffset = 0.9f
    private val headerFadeOffset = 0.75f

    val rootView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val overlayView: View = rootView.findViewById(R.id.overlay)!!
    internal val searchIconView = rootView.findViewById<View>(R.id.overlay_search_icon) as FLChameleonImageView
    internal val searchBar = rootView.findViewById<View>(R.id.overlay_search_bar) as SectionSearchBar
    private val headerView: View = rootView.findViewById(R.id.overlay_header)!!
    private val boardsList = rootView.findViewById<View>(R.id.board_creator_list) as BoardsRecyclerView
    internal val loadingView: View = rootView.findViewById(R.id.loading)!!
    internal val loadingFailedStub = rootView.findViewById<View>(R.id.loading_failed_stub) as ViewStub
    /**
     * Every call goes through ?., so hiding is skipped while this is still null.
     */
    internal var loadingFailedHolder: LoadingFailedViewHolder? = null
    private val recommendationsHeaderTitle: String by rootView.bindString(R.string.board_creator_recommendations_header_title)
    private val defaultListHeaderTitle: String by rootView.bindString(R.string.board_creator_default_list_header_title)
    internal val relatedHeaderTitle: String by rootView.bindString(R.string.board_creator_related_header_title)
    private val findMoreTitle: String by rootView.bindString(R.string.board_creator_find_more)
    private val createCustomTitle: String by rootView.bindString(R.string.board_creator_create_custom_board)
    internal val searchIconColor: Int by rootView.bindColor(R.color.gray_medium)
    internal val clearIconColor: Int by rootView.bindColor(R.color.gray_light_dark)

    /**
     * Null until the first fetch result arrives; rebuildBoardList then yields only the custom
     * board entry.
     */
    internal var recommendedBoards: RecommendedBoards? = null
    /**
     * Holds the default list; showBoards compares against this exact instance, not its contents.
     */
    internal var boards: List<TopicInfo> = emptyList()
    internal var hasQuery: Boolean = false
    private var lastOffset: Float = 0f
    internal var showingDefaultBoards = true
    private val floatEvaluator = FloatEvaluator()
    /**
     * Ratio of the fitted hint text size to the original, e.g. 30px after fitting over 40px before
     * gives 0.75.
     */
    val hintScale: Float
    /**
     * With a sidePadding of 32px and hintScale 0.75 this is 32 * 0.25 = 8px.
     */
    val hintOffset: Float

    private val searchDisabled: Boolean = !AndroidUtil.isSearchSupported()

    init {
        // Property initializers above run before this block, so searchDisabled and the views are
        // ready when the result arrives.
        refreshRecommendedBoardsList()

        searchBar.isEnabled = !searchDisabled

        val searchBarHintResId = if (searchDisabled) R.color.gray_light else R.color.gray_light_dark
        searchBar.setHintTextColor(ContextCompat.getColor(activity, searchBarHintResId))

        var hintTextId = if (searchDisabled) R.string.board_creator_find_more_no_search else R.string.board_creator_find_more_prompt
        searchBar.hint = activity.getString(hintTextId).toUpperCase()
        searchBar.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        searchBar.setQueryType("vertical")
        searchBar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun onSearchCleared() {
                showBoards(boards)
            }

            override fun onSearchResults(searchResultCategories: List<SearchResultCategory>, searchTerm: String) {
                val suggestions = ArrayList<TopicInfo>()
                for (category in searchResultCategories) {
                    // Only the "topic" category is turned into suggestions; every other category
                    // is dropped.
                    if (category.category.equals("topic", ignoreCase = true)) {
                        var addedRelatedHeader = false
                        for (resultItem in category.searchResultItems) {
                            // The header goes before the first titled item not starting with the
                            // search term, and every later item is flagged related. For "FOO" with
                            // FOOD, COOKING, FOOLS, the header lands before COOKING and FOOLS is
                            // marked related too. Items with a null title never start the section.
                            if (!addedRelatedHeader && resultItem.title != null && !resultItem.title.startsWith(searchTerm, ignoreCase = true)) {
                                // start of related results
                                suggestions.add(BoardsRecyclerView.HeaderInfo(relatedHeaderTitle, true))
                                addedRelatedHeader = true
                            }

                            val suggestion = BoardsRecyclerView.SearchResultTopicInfo(addedRelatedHeader)
                            suggestion.feedType = Section.FEED_TYPE_TOPIC
                            suggestion.remoteid = resultItem.remoteid as String
                            suggestion.title = resultItem.title
                            suggestion.customizationType = resultItem.customizationType
                            suggestions.add(suggestion)
                        }
                    }
                }
                // The suggestions are a new list, so showBoards sets showingDefaultBoards to
                // false; post runs it from the view's message queue.
                rootView.post {
                    showBoards(suggestions)
                }
            }

            // Errors leave the current list on screen.
            override fun onSearchError(throwable: Throwable) {
                // no-op
            }
        })
        searchBar.addTextChangedListener(object : FLTextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                // hasQuery decides what a click on the search icon does: the X clears the text,
                // the arrow focuses the bar.
                if (s == null || s.length == 0) {
                    hasQuery = false
                    searchIconView.setImageResource(R.drawable.search_back_icon)
                    searchIconView.setDefaultColor(searchIconColor)
                } else {
                    hasQuery = true
                    searchIconView.setImageResource(R.drawable.clear_x_icon)
                    searchIconView.setDefaultColor(clearIconColor)
                }
            }
        })

        val resources = activity.resources
        val sidePadding = resources.getDimensionPixelSize(R.dimen.margin_medium)
        // Room left for the hint: screen width minus side padding, minus the icon width when the
        // icon is shown.
        var searchBarWidth = AndroidUtil.getScreenWidth() - sidePadding

        // Search Icon
        if (searchDisabled) {
            searchIconView.visibility = View.GONE
        } else {
            searchIconView.setOnClickListener {
                if (hasQuery) {
                    // clicked the "X"
                    searchBar.text = null
                } else {
                    // clicked the "search" arrow
                    searchBar.requestFocus()
                    AndroidUtil.showSoftKeyboard(activity, searchBar, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            val searchIconWidth = resources.getDimensionPixelSize(R.dimen.board_creator_search_icon_width)
            searchBarWidth -= searchIconWidth
        }

        // Shrink the hint text so it fits the search bar width
        val normalSearchTextSize = searchBar.textSize

        val boringLayoutMetrics = BoringLayout.Metrics()
        val scaleDensity = AndroidUtil.displayMetrics.density
        // This can change searchBar.textSize; the size read before the call is what hintScale is
        // measured against.
        FLTextUtil.fitTextSize(searchBar, searchBar.hint, searchBarWidth, resources.getDimensionPixelSize(R.dimen.flip_body_small),
                scaleDensity, boringLayoutMetrics)

        hintScale = searchBar.textSize / normalSearchTextSize
        hintOffset = sidePadding * (1 - hintScale)

        // At offset 0 the overlay is fully opaque, while the search bar, header and icon are
        // invisible.
        updateTransition(0f)

        // bindToView ties the subscription to rootView; a favorites change rebuilds the list from
        // its section list, which also clears the query.
        UserDataCache.eventBus.observe()
                .bindToView(rootView)
                .observeOnMainThread()
                .doOnNext { event ->
                    if (event is UserDataCache.UserDataCacheEvent.FavoriteEvent) {
                        rebuildBoardList(event.sectionList)
                    }
                }
                .subscribe(ObserverAdapter())

        // Back leaves the search results before leaving the screen
        val backListener = FlipboardActivity.OnBackPressedListener {
            // Consumes back only while search results are shown, clearing the query; otherwise the
            // activity handles it.
            if (!showingDefaultBoards) {
                searchBar.text = null
                true
            } else {
                false
            }
        }
        // The back listener lives only while rootView is attached; the two refresh subscriptions
        // are made again on each attach.
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                activity.addOnBackPressedListener(backListener)

                FlipboardManager.instance.user.eventBus.eventsOfType(User.Message.RECOMMENDATIONS_CHANGED)
                        .bindToView(rootView)
                        .observeOnMainThread()
                        .doOnNext {
                            refreshRecommendedBoardsList()
                        }
                        .subscribe()

                // Any event on rxBus, of any type, triggers a full refresh.
                FlipboardManager.instance.rxBus.events()
                        .bindToView(rootView)
                        .observeOnMainThread()
                        .doOnNext {
                            refreshRecommendedBoardsList()
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeOnBackPressedListener(backListener)
            }
        })

        // With a matching topic locale, the custom entry opens search instead of reaching
        // boardClick; in all other cases the keyboard is hidden first.
        boardsList.onBoardClick = { boardInfo ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (boardInfo is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocaleMatch()) {
                searchBar.requestFocus()
                imm.showSoftInput(searchBar, 0)
            } else {
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)

                boardClick?.invoke(boardInfo)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var state = 0

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reacts only when scrolling starts from idle, so the keyboard is hidden once per
                // gesture, not on each state change.
                if (state == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    // SCROLL_STATE_IDLE -> touch scroll start or fling start
                    AndroidUtil.hideSoftKeyboard(activity)
                }
                state = newState
            }
        })
    }

    internal fun updateTransition(offset: Float) {
        // At offset 0.1 the overlay alpha is (0.2 - 0.1) / 0.2 = 0.5; above 0.2 it is hidden.
        if (offset <= gridFadeOffset) {
            // fade out the grid as we make our way to the top of the screen
            val fadeProgress = (gridFadeOffset - offset) / gridFadeOffset
            overlayView.alpha = fadeProgress
            overlayView.visibility = View.VISIBLE
        } else {
            // avoid overdraw plz
            overlayView.visibility = View.INVISIBLE
        }

        // The search bar shows only at exactly 1f, so any lower offset hides it.
        if (offset == 1f) {
            searchBar.visibility = View.VISIBLE
        } else {
            // avoid overdraw plz
            searchBar.visibility = View.INVISIBLE

            // if we're in search mode, cancel it
            if (lastOffset == 1f) {
                // Only when the previous offset was exactly 1, i.e. on leaving the search state.
                AndroidUtil.hideSoftKeyboard(activity)
            }
        }
        // Stored after the checks above, so they compare against the previous call's offset.
        lastOffset = offset

        // At offset 0.875 the header alpha is (0.875 - 0.75) / 0.25 = 0.5.
        if (offset >= headerFadeOffset) {
            //  fade in the rest of the header
            val headerProgress = (offset - headerFadeOffset) / (1 - headerFadeOffset)
            headerView.alpha = headerProgress
            headerView.visibility = View.VISIBLE
        } else {
            //  avoid overdraw plz
            headerView.visibility = View.INVISIBLE
        }

        // GONE means search is disabled, so the icon is never shown or animated.
        if (searchIconView.visibility != View.GONE) {
            if (offset >= logoSlideOffset) {
                // the search icon pops out final 10% of the transition
                val progress = (offset - logoSlideOffset) / (1 - logoSlideOffset)
                // Slides in from its own measured width to 0; at offset 0.95, progress is 0.5 and
                // the icon sits halfway with alpha 0.5.
                val translationX = floatEvaluator.evaluate(progress, searchIconView.measuredWidth, 0f)
                searchIconView.translationX = translationX
                searchIconView.alpha = progress
                searchIconView.visibility = View.VISIBLE
            } else {
                // avoid overdraw plz
                searchIconView.visibility = View.INVISIBLE
            }
        }
    }

    internal fun refreshRecommendedBoardsList() {
        // Shows the spinner and hides any failure view before each fetch, including refreshes
        // triggered by events.
        loadingView.visibility = View.VISIBLE
        loadingFailedHolder?.hide()

        // Handed to RecommendedBoardsFavoritesMapper; doOnNext reads whatever list it holds then,
        // an empty list if nothing replaced it, and !! throws if it was set to null.
        val boardsRef = AtomicReference<List<Section>?>()
        boardsRef.set(emptyList())

        val recommendationObservable = FlipboardManager.instance.user.fetchRecommendedBoards().flatMap(RecommendedBoardsFavoritesMapper(boardsRef))
        recommendationObservable
                .observeOnMainThread()
                .doOnNext { result ->
                    recommendedBoards = result
                    // Runs on the main thread, so rebuildBoardList can touch the views.
                    rebuildBoardList(boardsRef.get()!!)
                }
                .doOnCompleted(Action0 {
                    // Completion hides the spinner; errors go to
                    // RecommendedBoardsLoadingFailedAction, which receives this presenter.
                    loadingView.visibility = View.GONE
                    loadingFailedHolder?.hide()
                })
                .doOnError(RecommendedBoardsLoadingFailedAction(this))
                .subscribe(ObserverAdapter())
    }

    /**
     * Rebuilds the list of boards from the recommended and editorial results, leaving out boards the user already has.
     *
     * @param userFavoritesList list of all user boards
     */
    fun rebuildBoardList(userFavoritesList: List<Section>) {
        // Titles of the user's sections that are boards; suggestions are left out by exact title
        // match.
        val topicMap = userFavoritesList.filter { it.isBoard }.mapNotNull { it.title }

        val boardInfoList = ArrayList<TopicInfo>() // holds HeaderInfo, CustomBoardInfo and TopicInfo entries


        // [Favorites]
        // Recommended board suggestions based on the user's followed topics
        if (!searchDisabled) {
            // Recommended boards are left out entirely when search is unsupported.
            val recommendedBoardResults = recommendedBoards?.recommendedResults
            if (recommendedBoardResults != null) {
                val recommendations = recommendedBoardResults.filter { !topicMap.contains(it.title) }
                if (recommendations.isNotEmpty()) {
                    boardInfoList.add(BoardsRecyclerView.HeaderInfo(recommendationsHeaderTitle))
                    boardInfoList.addAll(recommendations)
                }
            }
        }

        // [Editorial]
        // Editorial board suggestions
        val defaultBoardResults = recommendedBoards?.editorialResults
        if (defaultBoardResults != null) {
            val localeBoards = defaultBoardResults.filter { !topicMap.contains(it.title) }
            if (localeBoards.isNotEmpty()) {
                // The editorial header appears only when recommendations came first; with no
                // recommendations the editorial boards start the list with no header.
                if (boardInfoList.isNotEmpty()) {
                    boardInfoList.add(BoardsRecyclerView.HeaderInfo(defaultListHeaderTitle))
                }
                boardInfoList.addAll(localeBoards)
            }
        }

        // Custom board entry at the end of the list
        val footerText = if (FlipboardManager.instance.isTopicLocaleMatch()) findMoreTitle else createCustomTitle
        // Always appended, so the list has at least one entry even when both result sets are null
        // or filtered away.
        boardInfoList.add(BoardsRecyclerView.CustomBoardInfo(footerText))

        // Assigned before showBoards so the reference check there marks this list as the default.
        this.boards = boardInfoList

        // clear the search box and go back to the main list
        searchBar.text = null
        showBoards(boards)
    }

    /**
     * Updates the RecyclerView with the given list of boards.
     *
     * @param boards list of boards or search results
     */
    fun showBoards(boards: List<TopicInfo>) {
        // Reference equality: only the list stored by rebuildBoardList counts as default, and an
        // equal copy does not.
        showingDefaultBoards = boards === this.boards
        this.boardsList.setBoards(boards)
        // Every new list, whether defaults or search results, starts at the top.
        this.boardsList.scrollToPosition(0)
    }

    companion object {

        /**
         * Creates the onboarding usage event for the enter action and submits it.
         */
        fun logEnterEvent() {
            val event = FirstLaunchHelper.createOnboardingEvent(UsageEvent.EventAction.enter)
            event.submit()
        }
    }
}

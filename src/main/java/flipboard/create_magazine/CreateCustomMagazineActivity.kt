/*
 * Runs a bottom-sheet screen that creates either a bag board from chosen sources or a magazine or
 * group magazine from a title, a description and a privacy choice. The current Mode decides what
 * the single create button does and which ViewFlipper child is shown. setMode swaps back-press
 * listeners as the screen goes from the title form to a sources page and then to a search page.
 * Each create request runs on the IO scheduler and is observed on the main thread. On success the
 * result intent carries the new id and the add-to-home flag, and the overridden finish slides the
 * sheet out before the activity really closes.
 */
package flipboard.create_magazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import butterknife.bindView

import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.gui.FLEditText
import flipboard.gui.FLSearchView
import flipboard.gui.IconButton
import flipboard.gui.board.logMagazineEvent
import flipboard.gui.board.logTocSectionEvent
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter

import rx.Observable

class CreateCustomMagazineActivity : FlipboardActivity() {
    override fun getPageName() = "create_custom_magazine"

    /**
     * Slid up from below the screen in onCreate, and slid back down by finish while the flipper
     * still shows child 0.
     */
    val contentSheetView: View by bindView(R.id.content_sheet_view)
    private val spaceView: View by bindView(R.id.space_view)
    val titleView: FLEditText by bindView(R.id.view_title)
    val descriptionView: FLEditText by bindView(R.id.view_description)
    val createButton: IconButton by bindView(R.id.view_create_button)
    private val privacyTextView: TextView by bindView(R.id.view_private_text)
    private val privacyToggle: SwitchCompat by bindView(R.id.view_privacy_toggle)
    private val modeTextView: TextView by bindView(R.id.activity_title)

    val viewFlipper: ViewFlipper by bindView(R.id.view_flipper)

    private var searchView: View? = null
    /**
     * Read from addToHomeExtra. When true, a created board is also added to favorites, and the
     * flag is echoed back in the result intent.
     */
    internal var resultRequested = false
    /**
     * Passed along to the event logging calls.
     */
    internal var navFrom: String? = null

    // level is the index of the flipper child shown for the mode
    sealed class Mode(val level: Int, val lastMode: Mode?, val backPressedListener: FlipboardActivity.OnBackPressedListener?) {
        /**
         * The three form modes all sit at level 0 with no previous mode, so navigateBack leaves
         * the mode unchanged while one of them is current.
         */
        class BAG : Mode(0, null, null)
        class MAGAZINE : Mode(0, null, null)
        class GROUP_MAGAZINE : Mode(0, null, null)
        /**
         * SELECT_SOURCES keeps the mode it came from, so navigateBack can return to it. Its
         * listener is registered with the activity only while it is set through setMode.
         */
        class SELECT_SOURCES(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class SOURCES_SEARCH(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * Replaced in onCreate by the mode chosen from the intent's type extra.
     */
    private var mode: Mode = Mode.BAG()

    // The mode shown, for the closures of this activity
    internal val currentMode: Mode
        get() = mode
    /**
     * Sent as the board's sources when the board is created. After returning from search, it
     * decides whether the create button is enabled.
     */
    internal var selectedSources = listOf<String>()

    /**
     * The key is written into the intent by start and matched in onCreate. A key that matches
     * neither Magazine nor GroupMagazine falls back to BAG.
     */
    enum class Type(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }

    companion object {
        fun start(activity: FlipboardActivity, type: Type, openAfterCreate: Boolean, navFrom: String, requestCode: Int) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra(magazineTypeExtra, type.key)
            intent.putExtra(addToHomeExtra, openAfterCreate)
            intent.putExtra(navFromExtra, navFrom)
            activity.startActivityForResult(intent, requestCode)
            // A zero transition turns off the window animation, so the sheet's own slide-in is the
            // only motion.
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_custom_magazine)

        intent.let {
            resultRequested = it.getBooleanExtra(addToHomeExtra, false)
            navFrom = it.getStringExtra(navFromExtra)
            // For example, key 1 gives MAGAZINE and 2 gives GROUP_MAGAZINE. A missing extra reads
            // as 0 and gives BAG.
            setMode(when (it.getIntExtra(magazineTypeExtra, 0)) {
                Type.Magazine.key -> Mode.MAGAZINE()
                Type.GroupMagazine.key -> Mode.GROUP_MAGAZINE()
                else -> Mode.BAG()
            })
        }

        // Tapping outside the sheet calls the overridden finish, so the sheet animates away before
        // closing.
        spaceView.setOnClickListener { finish() }

        // the create button is enabled only while the title is not blank
        RxTextView.textChanges(titleView).map { it.isNotBlank() }.distinctUntilChanged()
                .doOnNext { setCreateButtonEnabled(it) }
                .subscribe()

        // One button serves every step. On the board form it opens sources, on the sources page it
        // creates the board, on the search page it goes back, and in the magazine modes it creates
        // the magazine.
        createButton.setOnClickListener {
            when (mode) {
                is Mode.BAG -> showBagSources()
                is Mode.SELECT_SOURCES -> createBagBoard(titleView.text.toString(), descriptionView.text.toString(), selectedSources)
                is Mode.SOURCES_SEARCH -> navigateBack()
                is Mode.MAGAZINE,
                is Mode.GROUP_MAGAZINE -> createMagazine()
            }
        }

        // Posted so that the heights are measured after layout. For example, an 800px sheet with a
        // 120px button starts 920px down and eases to 0 over 300 ms.
        contentSheetView.post {
            contentSheetView.translationY = (contentSheetView.height + createButton.height).toFloat()
            contentSheetView.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).duration = 300
            createButton.translationY = createButton.height.toFloat()
            createButton.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).duration = 300
        }
    }

    /**
     * Appends the presenter's view as a new flipper child. setMode then shows child 1, and the
     * button is disabled right away, so no board can be created the moment the page opens.
     */
    private fun showBagSources() {
        val bagBoardSourcesPresenter = BagBoardSourcesPresenter(this,
                BagSourcesUpdatedListener(this),
                BagSourcesShowSearchHandler(this)
        )
        viewFlipper.addView(bagBoardSourcesPresenter.view)
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
        setMode(Mode.SELECT_SOURCES(mode, BagSourcesBackPressedListener(this, bagBoardSourcesPresenter)))
        createButton.setText(R.string.create)
        setCreateButtonEnabled(false)
        AndroidUtil.hideSoftKeyboard(this)
    }

    /**
     * A blank description is sent as null. The first result's remoteid is announced on the event
     * bus as a new board.
     */
    private fun createBagBoard(title: String, description: String, sources: List<String>) {
        createButton.showLoading(getString(R.string.creating_magazine))
        FlapClient.network.createBagBoard(title, if (description.isBlank()) null else description, sources)
                .flatMap {
                    UserDataCache.eventBus.post(UserDataCache.UserDataCacheEvent.BoardAddedEvent(it.results.first().remoteid))
                    if (resultRequested) {
                        // The favorites call is mapped back to the original response, so later
                        // steps get the same value whether or not favorites were updated.
                        UserDataCache.addFavorites(Section(it.results.first()), "board_creation").map { _ -> it }
                    } else {
                        Observable.just(it)
                    }
                }
                .subscribeOnIo()
                .observeOnMainThread()
                .doAfterTerminate {
                    // Runs after both success and error, so the loading state never sticks.
                    createButton.hideLoading()
                }
                .doOnError { failure: Throwable ->
                    logMagazineEvent("bag_feed", navFrom)
                    // Only MaxFavoritesReachedException gets the favorites message. Every other
                    // failure shows the message about bag sources.
                    val resId = if (failure is MaxFavoritesReachedException)
                        R.string.max_favorites_reached_message
                    else
                        R.string.bag_can_only_be_edited_for_run_of_the_site_or_personal_sources

                    FLAlertDialogFragment().apply {
                        setTitle(R.string.maximum_number_of_magazines_reached_title)
                        setMessage(resId)
                    }.showIfVisible(this, "error_creating_board")
                    failure.printStackTrace()
                }
                .doOnNext {
                    // The first result is cast to TocSection. Its remoteid goes back to the caller
                    // as the new magazine id.
                    val section = it.results[0] as TocSection
                    logTocSectionEvent("bag_feed", 1, navFrom, section)

                    val intent = Intent()
                    intent.putExtra(magazineIdExtra, section.remoteid)
                    intent.putExtra(addToHomeExtra, resultRequested)
                    setResult(Activity.RESULT_OK, intent)
                    // Calls the overridden finish, so the slide-out plays before the activity
                    // closes.
                    finish()
                }
                .subscribe(ObserverAdapter())
    }


    /**
     * Inflated without attaching, then added as the next flipper child, which is shown as level 2.
     * It is kept in searchView so navigateBack can remove it.
     */
    internal fun showSearch(presenter: BagBoardSourcesPresenter) {
        val view = layoutInflater.inflate(R.layout.magazine_search_dialog, viewFlipper, false)
        searchView = view
        val flSearchView = view.findViewById<View>(R.id.dialog_search_view) as FLSearchView
        flSearchView.sectionListener = SearchedSectionAddSourceAction(this, presenter)
        flSearchView.onSearchClicked()

        viewFlipper.addView(view)
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
        // Enabled here because in SOURCES_SEARCH the button only returns to the sources page.
        setCreateButtonEnabled(true)

        setMode(Mode.SOURCES_SEARCH(mode, SourcesSearchBackPressedListener(this)))
    }

    /**
     * Removes the search page, if there is one, and restores the previous mode. The button is then
     * enabled only if sources are chosen. For example, returning with 2 sources enables it, and
     * returning with none disables it.
     */
    override fun navigateBack() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)

        searchView?.let { viewFlipper.removeView(it) }
        searchView = null
        mode.lastMode?.let { setMode(it) }
        setCreateButtonEnabled(selectedSources.isNotEmpty())
    }

    /**
     * The text colour follows the enabled state, so a disabled button also looks disabled.
     */
    internal fun setCreateButtonEnabled(enabled: Boolean) {
        createButton.setTextColor(ContextCompat.getColor(this, if (enabled) R.color.flipboard_button_red_background_pressed else R.color.flipboard_button_red_background_disabled))
        createButton.isEnabled = enabled
    }

    override fun finish() {
        // Animates whichever part is visible: the content sheet on the first step, or the whole
        // flipper on a later page.
        val view = if (viewFlipper.displayedChild == 0)
            contentSheetView
        else
            viewFlipper

        view.animate().translationY((view.height + createButton.height).toFloat())
                .setInterpolator(DecelerateInterpolator()).duration = 300

        // The real finish waits for the slide-out to end. The zero transition again stops a system
        // animation from being stacked on top.
        view.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super@CreateCustomMagazineActivity.finish()
                overridePendingTransition(0, 0)
            }
        })

        createButton.animate().translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator()).duration = 300

    }

    /**
     * The old listener is removed only when the new level is the same or shallower. For example,
     * going from level 1 to 2 keeps the sources listener, and going from 2 back to 1 removes the
     * search listener.
     */
    fun setMode(mode: Mode) {
        if (this.mode.level >= mode.level) {
            this.mode.backPressedListener?.let { removeOnBackPressedListener(it) }
        }
        privacyTextView.setText(if (mode is Mode.BAG) R.string.make_this_private else R.string.make_this_magazine_private)
        this.mode = mode
        // Shows the flipper child whose index equals the mode's level.
        viewFlipper.displayedChild = mode.level
        mode.backPressedListener?.let { addOnBackPressedListener(it) }
        // The privacy toggle is hidden only on the bag form, while its text still changes with the
        // mode.
        privacyToggle.visibility = if (mode is Mode.BAG) View.INVISIBLE else View.VISIBLE
        modeTextView.setText(when (mode) {
            is Mode.BAG -> R.string.start_with_bag
            is Mode.GROUP_MAGAZINE -> R.string.start_group_magazine
            else -> R.string.start
        })
    }

    private fun createMagazine() {
        // A blank description is sent as null. The toggle chooses private or public, and its key
        // is sent to the server.
        val description = if (descriptionView.text.isBlank()) null else descriptionView.text.toString()
        val visibility = if (privacyToggle.isChecked) Section.MagazineVisibility.privateMagazine else Section.MagazineVisibility.publicMagazine

        createButton.showLoading(getString(R.string.creating_magazine))
        FlapClient.network.createMagazine(titleView.text.toString(), description, visibility.key)
                .map {
                    val magazine = it.magazine
                    // A null magazine becomes an error, so it reaches the error action instead of
                    // reaching the result action.
                    requireNotNull(magazine) { "Server sent a null magazine" }
                    magazine
                }
                .flatMap(CreatedMagazineAddToUserFunc(this))
                .subscribeOnIo()
                .observeOnMainThread()
                .doAfterTerminate(CreateButtonHideLoadingAction(this))
                .doOnError(MagazineCreationErrorAction(this, visibility))
                .doOnNext(MagazineCreatedResultAction(this, visibility))
                .subscribe(ObserverAdapter())
    }
}

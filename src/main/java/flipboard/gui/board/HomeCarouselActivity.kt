/*
 * Hosts the carousel pager and its header, and keeps them in step with the user's favourites.
 * onCreate wires the views, the adapter and the header buttons, subscribes handlers for favourites
 * changes and item actions, and then handles the starting intent. Each intent path ends in
 * refreshCarousel, which reads the favourites on an I/O thread and hands them to
 * CarouselSectionsUpdateAction on the main thread. onResume refreshes again once
 * staleThresholdMillis have passed since the last request. Results come back through
 * onActivityResult: a login lets pendingAction run, and a newly created board that went to the
 * home screen is refreshed into view.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.create_magazine.addToHomeExtra
import flipboard.create_magazine.magazineIdExtra
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ActivityUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindToActivity

/**
 * The home screen of a returning user: a carousel of pages, the profile (with the table of contents) first,
 * then the cover stories, one page per favourite section, and last the page that creates a new board.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /** What to do when the carousel opens, besides showing it. */
    sealed class Action(internal val target: String) {
        /** Opens the page that creates a board. */
        class CreateBoard : Action(createBoardKey)
    }

    /** A section just added to the favourites, to scroll to once the carousel shows it. */
    class NewlyAddedSection(val sectionId: String, val becomePrimary: Boolean)

    /**
     * Used to post the delayed onboarding edus.
     */
    lateinit var rootView: View
    lateinit var viewPager2: HomeCarouselViewPager
    lateinit var pagerAdapter: HomeCarouselPagerAdapter
    private lateinit var headerView: HomeCarouselHeaderView
    private lateinit var slidingTitleLayout: SlidingTitleLayout

    /** The same adapter as [pagerAdapter]. */
    val homeCarouselPagerAdapter: HomeCarouselPagerAdapter
        get() = pagerAdapter

    /** Runs once the user has logged in, see [onActivityResult]. */
    var pendingAction: (() -> Unit)? = null

    var newlyAddedSection: NewlyAddedSection? = null

    var isFinalEduShown = false
        private set

    /**
     * Kept equal to the pager's own flag by lockScroll and unlockScroll, so isScrollLocked can
     * answer without asking the pager.
     */
    private var scrollLocked = false
    private var navFrom: String? = null
    /**
     * refreshCarousel sets this on every request, so the onResume that follows onCreate usually
     * sees a fresh time and skips a second load.
     */
    private var lastRefreshMillis = 0L

    override fun getPageName(): String = "home_carousel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_carousel)

        // The !! throws at once if the layout lacks the root view.
        rootView = findViewById(R.id.home_carousel_root)!!
        headerView = findViewById(R.id.home_carousel_header) as HomeCarouselHeaderView
        slidingTitleLayout = findViewById(R.id.home_carousel_title_strip) as SlidingTitleLayout
        viewPager2 = findViewById(R.id.home_carousel_pager) as HomeCarouselViewPager

        // The adapter reports back through two callbacks: a create-board tap with its topic, and
        // how far a section has opened past its cover.
        pagerAdapter = HomeCarouselPagerAdapter(this, viewPager2, headerView, slidingTitleLayout,
                { topic -> onCreateBoardClicked(topic) },
                { coverProgress -> onSectionOpenProgress(coverProgress) })
        viewPager2.adapter = pagerAdapter
        // Starts on the page at defaultPageCount, without animation.
        viewPager2.setCurrentPage(defaultPageCount, false)

        headerView.setProfileClickListener { showProfile() }
        // The table-of-contents button leads to the same page as the profile button.
        headerView.setTocClickListener { showProfile() }
        headerView.setLogoClickListener { viewPager2.setCurrentPage(defaultPageCount, true) }
        headerView.setSearchClickListener { ActivityUtil.openSearch(this, null) }
        headerView.setNotificationsClickListener { showNotifications() }
        headerView.setSettingsClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        headerView.setFindFriendsClickListener {
            ActivityUtil.openFindFriends(this, FlipboardManager.instance.user.uid, "home_carousel")
        }

        val user = FlipboardManager.instance.user
        // A logged-in user with no loaded state is synced; the null argument means no observer
        // waits for the result here.
        if (user.isLoggedIn && !user.hasUserState()) {
            user.syncWithObserver(null)
        }
        // Both handlers get their events on the main thread.
        UserDataCache.eventBus.observe()
                .observeOnMainThread()
                .bindToActivity(this)
                .subscribe(HomeCarouselFavoritesChangeHandler(this))
        user.itemActionBus.events()
                .observeOnMainThread()
                .bindToActivity(this)
                .subscribe(HomeCarouselItemActionHandler(this, user))

        // A new user arriving from the first launch may only move through the onboarding edu.
        if (OnboardingTracker.state == OnboardingTracker.STATE_TWO) {
            lockScroll()
        }

        // The intent is handled before the onboarding check, so its refresh has already been
        // requested.
        handleIntent(intent)
        tryRunUserOnboarding()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent see this one, not the intent that first started the
        // activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        headerView.updateAvatar(this)
        // Sections shown for a while get their new items.
        if (System.currentTimeMillis() - lastRefreshMillis > staleThresholdMillis) {
            // For example, with a threshold of 60000 ms, coming back 61000 ms after the last
            // request reloads the favourites; coming back sooner doesn't.
            refreshCarousel(null, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOGIN_REQUEST_ADD_BOARD -> {
                // The action is cleared before it might run, so it runs at most once and is
                // dropped when the login was cancelled.
                val action = pendingAction
                pendingAction = null
                // It also runs only if the user now has an account, the same test
                // onCreateBoardClicked uses to ask for a login.
                if (resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.hasNoFlipboardAccount()) {
                    action?.invoke()
                }
            }
            navRequestCode -> if (resultCode == Activity.RESULT_OK && data != null) {
                // A magazine or board was created: show it if it went to the home screen.
                val remoteId = data.getStringExtra(magazineIdExtra)
                // Without addToHomeExtra set to true, or without an id, the new board isn't
                // brought into view.
                if (data.getBooleanExtra(addToHomeExtra, false) && remoteId != null) {
                    lastNewBoardTimeMillis = System.currentTimeMillis()
                    // Refreshes with the new board's id so that it is selected once it shows.
                    refreshCarousel(remoteId, null)
                }
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        navFrom = intent.getStringExtra(navFromKey)
        val selectedSection = intent.getStringExtra(selectedSectionKey)
        // Which page to open comes from createIntent; without an open target the else branch
        // refreshes, selecting the section if one was given.
        when (intent.getStringExtra(openTargetKey)) {
            profileKey -> {
                refreshCarousel(null, null)
                showProfile()
            }
            notificationsKey -> {
                refreshCarousel(null, null)
                showNotifications()
            }
            createBoardKey -> refreshCarousel(null, {
                // After the refresh the last page is shown, at index count − 1.
                viewPager2.setCurrentPage(pagerAdapter.count - 1, false)
            })
            // With no section id in the intent, the refresh selects nothing.
            sectionKey -> refreshCarousel(selectedSection, null)
            else -> refreshCarousel(selectedSection, null)
        }
        // Handled once.
        intent.removeExtra(openTargetKey)
    }

    /**
     * Loads the favourite sections into the carousel, selecting [sectionRemoteId] when given, then runs [onComplete].
     */
    fun refreshCarousel(sectionRemoteId: String?, onComplete: (() -> Unit)?) {
        // The time is taken when loading starts, so a failed load still holds back the onResume
        // refresh until the threshold passes again.
        lastRefreshMillis = System.currentTimeMillis()
        // The request action runs on the I/O thread, the section update on the main thread; errors
        // go to CarouselRefreshErrorAction, and completion goes to the final-edu action.
        UserDataCache.favorites
                .subscribeOnIo()
                .doOnNext(FavoritesUpdateRequestAction)
                .observeOnMainThread()
                .bindToActivity(this)
                .doOnNext(CarouselSectionsUpdateAction(this, sectionRemoteId, onComplete))
                .doOnError(CarouselRefreshErrorAction)
                .doOnCompleted(CarouselRefreshFinalEduAction(this))
                .subscribe(ObserverAdapter())
    }

    private fun showProfile() {
        viewPager2.setCurrentPage(initialPage, true)
    }

    private fun showNotifications() {
        startActivity(GenericFragmentActivity.createIntent(this, getString(R.string.notifications_title), 25, "home_carousel"))
    }

    /** The header and the title strip fade away while a section opens past its cover (1 = cover shown). */
    private fun onSectionOpenProgress(coverProgress: Float) {
        headerView.alpha = coverProgress
        slidingTitleLayout.alpha = coverProgress
        headerView.translationY = -(1f - coverProgress) * headerView.height
        // The strip also rises by the header's height so that it stays below it: at progress 0.5
        // the header moves up half its height and the strip half of both heights together.
        slidingTitleLayout.translationY = -(1f - coverProgress) * (headerView.height + slidingTitleLayout.height)
        // Only a fully shown cover re-enables the header and title strip, so a half-faded header
        // doesn't take taps.
        val covered = coverProgress == 1f
        headerView.isEnabled = covered
        slidingTitleLayout.isEnabled = covered
    }

    private fun onCreateBoardClicked(topic: TopicInfo) {
        // A user without an account goes through CreateBoardLoginAction instead of creating the
        // board now.
        if (FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            CreateBoardLoginAction(this, topic).invoke()
        } else {
            createBoard(topic)
        }
    }

    /** Creates a board for [topic], adds it to the favourites and scrolls to it. */
    fun createBoard(topic: TopicInfo) {
        // The dialog is shown before the request and dismissed in doAfterTerminate, after success
        // and after an error alike.
        val progressDialog = FLProgressDialogFragment()
        progressDialog.setMessage(R.string.loading)
        progressDialog.showIfVisible(this, "create_board")
        // The board is created on an I/O thread, mapped to its section, announced as added, and
        // added to the favourites; the result is then handled on the main thread.
        FlapClient.network.createBoard(topic.title, topic.remoteid, null)
                .subscribeOnIo()
                .map(CreatedBoardSectionMapper)
                .doOnNext(BoardAddedEventPostAction)
                .flatMap(AddCreatedBoardToFavoritesMapper(this, topic))
                .observeOnMainThread()
                .bindToActivity(this)
                .doAfterTerminate(BoardCreationProgressDismissAction(progressDialog))
                .doOnError { FLToast.showErrorToast(this, getString(R.string.flipboard_error)) }
                .subscribe(ObserverAdapter())
    }

    fun isScrollLocked(): Boolean = scrollLocked

    /**
     * Only onCreate locks scrolling, for the onboarding state; unlockScroll is public so the
     * onboarding flow can free it.
     */
    private fun lockScroll() {
        scrollLocked = true
        viewPager2.scrollLocked = true
    }

    fun unlockScroll() {
        scrollLocked = false
        viewPager2.scrollLocked = false
    }

    fun markFinalEduShown() {
        isFinalEduShown = true
    }

    /** Shows the last edu of a new user's onboarding after [delayMillis]. */
    fun showFinalNewUserOnboardingEdu(delayMillis: Long) {
        // The delayed call rechecks isActive, since the activity may have gone away by the time it
        // runs.
        rootView.postDelayed({ showFinalNewUserOnboardingEduNow() }, delayMillis)
    }

    fun showFinalNewUserOnboardingEduNow() {
        if (isActive) {
            FinalOnboardingEduShowAction(this).invoke()
        }
    }

    /** An existing user who hasn't seen this home yet is shown around it once. */
    private fun tryRunUserOnboarding() {
        // Runs only for onboarding state STATE_ONE when this isn't the app's first launch, after
        // shortDelayMillis, and only if the activity is still active then.
        if (OnboardingTracker.state == OnboardingTracker.STATE_ONE && !FlipboardManager.instance.isFirstLaunch) {
            rootView.postDelayed({
                if (isActive) {
                    ExistingUserOnboardingStartAction(this).invoke()
                }
            }, shortDelayMillis)
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: Action? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra(navFromKey, navFrom)
            if (action != null) {
                // The target string is read back in handleIntent under openTargetKey.
                intent.putExtra(openTargetKey, action.target)
            }
            return intent
        }
    }
}

package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import flipboard.activities.FlipboardFragment
import flipboard.activities.FlipboardPageFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindFragment

import rx.functions.Action1

/**
 * A [FlipboardPageFragment] subclass that displays a section feed.
 * Responsible for properly initializing the [SectionViewPresenter] (based on the section
 * that was passed in the fragment's starting Bundle).
 *
 * Use the [newInstance] factory method to create a new instance of this fragment.
 */
class SectionViewFragment : FlipboardPageFragment() {

    var presenter: SectionViewPresenter? = null

    private var placeholder: FrameLayout? = null

    private val navFrom: String by FlipboardFragment.ArgumentString(navFromKey)

    private val showToolbar: Boolean by FlipboardFragment.ArgumentBoolean(showToolbarKey)

    private val launchedFromOtherApp: Boolean by FlipboardFragment.ArgumentBoolean(launchedFromSamsungKey)

    val sectionId: String by FlipboardFragment.ArgumentString(sectionIdKey)

    /**
     * Keeps this instance and its presenter across configuration changes, so onCreateView can run
     * again with a presenter whose view is still attached.
     */
    init {
        retainInstance = true
    }

    /**
     * May run after onCreateView when the section comes from the favorites stream; the view then
     * goes into the placeholder shown meanwhile.
     */
    internal fun initSection(section: Section) {
        val newPresenter = SectionViewPresenter(navFrom, showToolbar, section, this, launchedFromOtherApp) { this.flipboardActivity }
        newPresenter.pullToRefreshEnabled = true
        presenter = newPresenter
        placeholder?.let { container ->
            placeholder = null
            createPresenterView(newPresenter)?.let { container.addView(it) }
        }
    }

    private fun createPresenterView(currentPresenter: SectionViewPresenter): View? {
        // Runs on every view creation, including for a retained presenter.
        currentPresenter.setup()
        currentPresenter.flipView?.apply {
            setId(R.id.section_page_view)
            // Tablets flip horizontally, phones vertically.
            setOrientation(if (FlipboardApplication.getInstance().isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL)
        }
        // a presenter that came late sits in the placeholder of the screen it was first shown on
        return currentPresenter.contentView.also { (it.parent as? ViewGroup)?.removeView(it) }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Looks in the user's sections first, then in favorites by remote id, and finishes the
        // activity if neither has it.
        val section = FlipboardManager.instance.user.findSection(sectionId)
        if (section != null) {
            initSection(section)
        } else {
            UserDataCache.favorites.observeOnMainThread().bindFragment(this)
                    .doOnNext(Action1<List<Section>> { sections ->
                        var foundSection: Section? = null
                        for (currentSection in sections) {
                            // Each favorites emission is searched again; the first match wins.
                            if (currentSection.matchesRemoteId(sectionId)) {
                                foundSection = currentSection
                                break
                            }
                        }
                        if (foundSection != null) {
                            initSection(foundSection)
                        } else {
                            // can't find the section, finish
                            flipboardActivity?.finish()
                        }
                    }).subscribe()
        }

        //Observe case when the magazine was removes
        FlipboardManager.instance.user.eventBus.eventsOfType(User.Message.MAGAZINE_REMOVED, User.Message.BOARD_REMOVED)
                .bindFragment(this)
                .observeOnMainThread()
                .doOnNext(Action1<Any?> {
                    // Any magazine or board removal finishes the activity, whichever section it
                    // concerns.
                    flipboardActivity?.finish()
                }).subscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a presenter yet, return an empty frame that initSection fills later.
        val currentPresenter = presenter ?: return FrameLayout(inflater.context).also { placeholder = it }
        return createPresenterView(currentPresenter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed here rather than with the view, so the presenter outlives view recreation.
        presenter?.destroy()
    }

    companion object {

        const val extraInitialPageIndex = "extra_initial_page_index"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sectionId The remote sectionId String.
         * @return A new SectionViewFragment instance
         */
        fun newInstance(sectionId: String, navFrom: String, launchedFromOtherApp: Boolean): SectionViewFragment {
            val args = Bundle(2)
            args.putString(sectionIdKey, sectionId)
            args.putString(navFromKey, navFrom)
            // Fragments made by newInstance always show the toolbar.
            args.putBoolean(showToolbarKey, true)
            args.putBoolean(launchedFromSamsungKey, launchedFromOtherApp)

            return SectionViewFragment().apply {
                arguments = args
            }
        }

        /**
         * Key under which the launchedFromOtherApp flag is stored.
         */
        private var launchedFromSamsungKey = "extra_launched_from_samsung"
    }
}

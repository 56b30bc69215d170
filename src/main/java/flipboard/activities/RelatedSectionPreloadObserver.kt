/*
 * Section observer that, when a section update ends, builds an Rx chain for the activity's current
 * page and subscribes a PostItemListSubscriber to it. The source is the page-load stream of a
 * FlipmagDetailView mapped with the section, or else the section's items as one value. The chain
 * is bound to the activity's lifetime, runs through several filter and map steps, and delivers on
 * the main thread.
 */
package flipboard.activities

import flipboard.gui.item.FlipmagDetailView
import flipboard.service.Section
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.BindTransformer
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

internal class RelatedSectionPreloadObserver(val activity: DetailActivity) : Observer<Section, Section.Message, Any> {

    override fun onEvent(sender: Section, event: Section.Message, data: Any?) {
        val section = sender as Section
        val message = event as Section.Message

        // Any end message detaches the observer, so it gets no later messages, but the END_UPDATE
        // check below still runs for this message.
        if (message.isEndMessage) {
            section.removeObserver(this)
        }
        // A finishing activity starts no chain.
        if (message == Section.Message.END_UPDATE && !activity.isFinishing) {
            val currentChild = activity.flipViews!!.currentView.child
            var observable: Observable<Any?>
            if (currentChild is FlipmagDetailView) {
                observable = currentChild.pageLoadObservable
                        .map(SectionItemsMapper(this, section))
            } else {
                // the whole item list is emitted as a single value
                observable = Observable.just(section.items as Any?)
            }
            // Step order matters: each filter only sees what the previous map produced, and
            // observeOn comes last so only the subscriber runs on the main thread.
            observable = observable
                    .compose<Any?>(BindTransformer.bindUntilActivityDestroy(activity))
                    .filter(NonEmptyListFilter(this))
                    .map(GroupItemFinder(this))
                    .filter(NonEmptyItemFilter(this))
                    .map(PostSelector(this, section))
                    .filter(HasEnoughItemsFilter(this))
                    .observeOn(AndroidSchedulers.mainThread())

            observable.subscribe(PostItemListSubscriber(this, section))
        }
    }

}

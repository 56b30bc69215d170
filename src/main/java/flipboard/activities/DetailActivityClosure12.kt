package flipboard.activities

import flipboard.gui.item.FlipmagDetailView
import flipboard.service.Section
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.BindTransformer
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

internal class DetailActivityClosure12(val activity: DetailActivity) : Observer {

    override fun onEvent(sender: Any, event: Any?, data: Any?) {
        val section = sender as Section
        val message = event as Section.Message

        if (message.isEndMessage) {
            section.removeObserver(this)
        }
        if (message == Section.Message.END_UPDATE && !activity.isFinishing) {
            val currentChild = activity.flipViews.currentView.child
            var observable: Observable<Any?>
            if (currentChild is FlipmagDetailView) {
                observable = currentChild.pageLoadObservable
                        .d(SectionItemsMapper(this, section))
            } else {
                // the whole item list is emitted as a single value
                observable = Observable.a(section.items as Any?)
            }
            observable = observable
                    .a<Any?>(BindTransformer.bindUntilActivityDestroy(activity))
                    .b(NonEmptyListFilter(this))
                    .d(GroupItemFinder(this))
                    .b(NonEmptyItemFilter(this))
                    .d(PostSelector(this, section))
                    .b(HasEnoughItemsFilter(this))
                    .a(AndroidSchedulers.mainThread())

            Observable.a(PostItemListSubscriber(this, section), observable)
        }
    }

}

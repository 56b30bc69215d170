/*
 * On the main thread after a section-list request fails, shows a service-connection warning toast.
 * It then closes the whole activity with the slide-down exit, whatever list page was showing.
 */
package flipboard.activities;

import flipboard.app.R;

class SubsectionActivitySectionFailed implements Runnable {
    final SubsectionActivitySectionObserver observer;

    SubsectionActivitySectionFailed(SubsectionActivitySectionObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        this.observer.activity.getToast().showWithIcon(R.drawable.fl_toast_warning, this.observer.activity.getString(R.string.service_connection_failed));
        this.observer.activity.finish();
        this.observer.activity.overridePendingTransition(0, R.anim.slide_out_down);
    }
}

/*
 * Receives the asynchronous section list result for ServiceListFragment and fills its
 * ContentDrawerView. A null or empty item list, or an error, shows the empty state. Otherwise the
 * items and the result's page key go to ServiceSectionListShowRunnable, and the user's Flipboard
 * account is prepended only when the service id is "flipboard".
 */
package flipboard.gui.personal;

import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

class ServiceSectionListObserver implements Flap.SectionListObserver {
    final ConfigService service;
    final ContentDrawerView view;
    final ServiceListFragment fragment;

    ServiceSectionListObserver(ServiceListFragment serviceListFragment, ContentDrawerView contentDrawerView, ConfigService configService) {
        this.fragment = serviceListFragment;
        this.view = contentDrawerView;
        this.service = configService;
    }

    @Override
    public final void onSuccess(Object data) {
        // The data is cast to SectionListResult.
        SectionListResult sectionListResult = (SectionListResult) data;
        List items = sectionListResult.getItems();
        if (items == null || items.isEmpty()) {
            this.view.showEmptyState();
            return;
        }
        if (this.service.id.equals("flipboard")) {
            addItems(items, sectionListResult.pageKey, FlipboardManager.INSTANCE.getUser().getAccountForService("flipboard"));
        } else {
            addItems(items, sectionListResult.pageKey, null);
        }
    }

    @Override
    public final void onError(String message) {
        this.view.showEmptyState();
    }

    private void addItems(List<ContentDrawerListItem> items, String pageKey, Account account) {
        // The adapter is changed inside ServiceSectionListShowRunnable, posted with
        // runOnMainThread.
        FlipboardManager.INSTANCE.runOnMainThread(new ServiceSectionListShowRunnable(this, account, pageKey, items));
    }
}

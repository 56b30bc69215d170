/*
 * On the main thread, this adds the account first when there is one, then sets the page key, then
 * appends the items in list order to the view's adapter.
 */
package flipboard.gui.personal;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;

import java.util.List;

class ServiceSectionListShowRunnable implements Runnable {
    final Account account;
    final String pageKey;
    final List items;
    final ServiceSectionListObserver outer;

    ServiceSectionListShowRunnable(ServiceSectionListObserver outer, Account account, String pageKey, List items) {
        this.outer = outer;
        this.account = account;
        this.pageKey = pageKey;
        this.items = items;
    }

    @Override
    public void run() {
        Account account = this.account;
        if (account != null) {
            this.outer.view.adapter.addItem(account);
        }
        this.outer.view.setPageKey(this.pageKey);
        for (ContentDrawerListItem item : (List<ContentDrawerListItem>) this.items) {
            this.outer.view.adapter.addItem(item);
        }
    }
}

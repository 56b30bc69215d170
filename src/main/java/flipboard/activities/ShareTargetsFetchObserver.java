/*
 * Result observer for fetching the share targets of one account's service in the compose screen.
 * Both callbacks post to the main thread and act only if that account is still the fragment's
 * selected one; they then clear the pending share request and rebind the account on the root view.
 * Success picks targets from the result list. An empty pick or a failure marks the targets as
 * fetched so they are not waited for.
 */
package flipboard.activities;

import android.support.v4.util.ArrayMap;
import android.view.View;

import flipboard.model.ConfigService;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;

import java.util.Map;

/* Receives the share targets of an account's service. */
class ShareTargetsFetchObserver implements Flap.TypedResultObserver<Object> {
    final ComposeFragment composeFragment;
    final Account account;
    final ConfigService service;

    ShareTargetsFetchObserver(ComposeFragment composeFragment, Account account, ConfigService service) {
        this.composeFragment = composeFragment;
        this.account = account;
        this.service = service;
    }

    @Override
    public final void notifySuccess(Object data) {
        final SectionListResult result = (SectionListResult) data;
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // ignore results for an account that is no longer selected
                if (account == composeFragment.account) {
                    composeFragment.shareRequest = null;
                    // Keys are remote ids as strings (or null) and values are display names. A map
                    // still empty after the selection below means nothing usable was found.
                    Map<String, Object> shareTargets = new ArrayMap<>();
                    // Selection runs only when the list has items and the fragment allows choosing
                    // targets for this service; otherwise the map stays empty.
                    if (!(result.results == null || result.results.size() <= 0 || !composeFragment.canSelectShareTargets(service))) {
                        // Items flagged as default are taken in list order. A service without
                        // multiple selection keeps only the first of them.
                        for (SectionListItem item : result.results) {
                            if (item._default) {
                                shareTargets.put(JavaUtil.toStringOrNull(item.remoteid), item.getName());
                                if (!service.supportsMultipleSelectedShareTargets) {
                                    break;
                                }
                            }
                        }
                        // With no default item, the first item is the fallback, and only if it has
                        // a name. For example, results [A, B] with no defaults give {A's remote
                        // id: A's name}.
                        if (shareTargets.size() == 0) {
                            SectionListItem item = result.results.get(0);
                            if (item.getName() != null) {
                                shareTargets.put(JavaUtil.toStringOrNull(item.remoteid), item.getName());
                            }
                        }
                    }
                    if (shareTargets.isEmpty()) {
                        ComposeFragment.log.warn("unable to fetch share targets for %s: %s", service.getName(), result);
                        // Only an empty pick sets this flag on success; a non-empty pick leaves it
                        // unchanged.
                        composeFragment.shareTargetsFetched = true;
                    }
                    View rootView = composeFragment.getView();
                    if (rootView != null) {
                        composeFragment.bindAccount(rootView, composeFragment.account, shareTargets);
                    }
                }
            }
        });
    }

    @Override
    public final void notifyFailure(String errorMessage) {
        ComposeFragment.log.warn("failed to fetch share targets for %s: %s", this.service.getName(), errorMessage);
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (account == composeFragment.account) {
                    composeFragment.shareRequest = null;
                    composeFragment.shareTargetsFetched = true;
                    View rootView = composeFragment.getView();
                    if (rootView != null) {
                        // A failure binds with null targets rather than an empty map.
                        composeFragment.bindAccount(rootView, composeFragment.account, null);
                    }
                }
            }
        });
    }
}

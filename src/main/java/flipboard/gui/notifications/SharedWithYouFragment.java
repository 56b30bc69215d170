/*
 * Shows the shared-with-you tab from the same notifications section the recent tab uses, keeping
 * only items typed sharedwith and adding one extra row after them. Like the recent tab, it
 * registers as the section's observer when its view is created and on pull-to-refresh. It rebuilds
 * the rows whenever an update ends and drops the observer once the section is exhausted or the
 * fragment is destroyed. A click on the extra row opens the shared-with-you magazine section,
 * creating it if the user lacks it. A click on a notification opens its section link or social
 * card.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class SharedWithYouFragment extends FlipboardPageFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        Observer {

    NotificationsAdapter adapter;

    View emptyView;

    Button findFriendsButton;

    ListView listView;

    SwipeRefreshLayout refreshLayout;

    /**
     * Tracks the observer registration, so onDestroy removes it only once and only if it is still
     * present.
     */
    private boolean registered = false;
    private Section section;

    @Override
    public final void onEvent(Object sender, Object event, Object data) {
        // The casts assume the observed Section sends Section.Message events.
        Section updatedSection = (Section) sender;
        Section.Message message = (Section.Message) event;
        if ((message == Section.Message.END_UPDATE)
                || (message == Section.Message.EXCEPTION)
                || (message == Section.Message.RELOGIN)) {
            // An exhausted section gets no further pages, so after a finished, failed or relogin
            // update the fragment stops observing it.
            if (updatedSection.isExhausted()) {
                updatedSection.removeObserver(this);
                this.registered = false;
            }
        }
        if (message == Section.Message.END_UPDATE) {
            // Newly loaded items are marked read, then the rows are rebuilt from the section's
            // full list, and the spinner is stopped on the main thread.
            List repro = updatedSection.loadItems();
            if ((repro != null) && (!repro.isEmpty())) {
                FlipboardManager.markItemsRead(updatedSection, repro);
            }
            loadNotifications(updatedSection);
            if ((this.refreshLayout.isRefreshing()) && (this.refreshLayout.isRefreshing())) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    public void run() {
                        SharedWithYouFragment.this.refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    public static SharedWithYouFragment newInstance() {
        return new SharedWithYouFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_with_you_fragment, container, false);
        ButterKnife.bind(this, view);
        this.refreshLayout.setEnabled(true);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.brand_red);
        // This is the same section the recent tab uses; each tab filters its items differently.
        section = FlipboardManager.INSTANCE.getUser().getNotificationsSection();

        if (section != null) {
            adapter = new NotificationsAdapter(getFlipboardActivity());
            // Starts the network refresh, then fills the list at once from the items already held.
            refreshNotifications();
            loadNotifications(this.section);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(this);
            this.listView.setEmptyView(this.emptyView);
        }

        return view;
    }

    private void loadNotifications(final Section section) {
        List<FeedItem> items = section.items;
        final List notificationsItems = new ArrayList();
        User user = FlipboardManager.INSTANCE.getUser();
        if (items != null) {
            // Convert raw items to notification items
            for (FeedItem item : items) {
                if (!user.isItemMuted(item)) {
                    NotificationItem notificationItem = NotificationItem.ofFeedItem(item);
                    String notificationType = item.getNotificationType();
                    // Only sharedwith items are kept, the exact opposite of the recent tab's
                    // filter, so each unmuted item appears in exactly one tab.
                    if (notificationType.equals("sharedwith")) {
                        notificationsItems.add(notificationItem);
                    }
                }
            }
        }

        // The extra row follows only when at least one shared item exists, so an empty result
        // leaves the list empty and the empty view shows. For example, two shared items give three
        // rows. No load-more row is added here.
        if (notificationsItems.size() > 0) {
            notificationsItems.add(NotificationItem.createSharedWithYouRow());
        }

        FlipboardManager.runOnMainThread(new Runnable() {
            public void run() {
                SharedWithYouFragment.this.adapter.setItems(notificationsItems);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem notificationItem = this.adapter.getNotificationItem(position);
        User user = FlipboardManager.INSTANCE.getUser();
        // Type 3 is the extra row, and opening it needs a live activity.
        if (notificationItem.type == 3) {
            //Shared with you magazine click event.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null)
                return;
            // The magazine section is reused when the user already has it; otherwise a new one is
            // created and added as pending.
            Section section = user.findSection("auth/flipboard/curator/magazine/sharedwithyou");
            if (section == null) {
                section = new Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false);
                user.addPendingSection(section);
            }
            // canUpdate is cleared on both the found and the new section before opening.
            section.canUpdate = false;
            ActivityUtil.openSection(fragmentActivity, section,
                    "notification_list");
            return;
        } else if (notificationItem.type != 0) {
            return;
        }
        // Handle a click on a regular notification
        FeedItem item = notificationItem.feedItem;
        String notificationType = item.getNotificationType();
        // Follows, and items without referred items, go to their first section link if there is
        // one.
        if ((notificationType.equals("follow"))
                || ((item.getReferredByItems() == null)) || (item.getReferredByItems().isEmpty())) {

            if ((item.getSectionLinks() != null) && (!item.getSectionLinks().isEmpty())) {
                // Open the linked section
                FeedSectionLink link = item.getSectionLinks().get(0);
                ActivityUtil.openSectionLink(getActivity(), link, "notification_list");
            }
        } else {
            FlipboardActivity activity = getFlipboardActivity();
            // Unlike the recent tab, there is no magazine case here: every other notification
            // opens its first referred item's social card, and only while the activity is active.
            if ((activity != null) && (activity.isActive)) {
                FeedItem item_ = item.getReferredByItems().get(0);
                ActivityUtil.openSocialCard(activity, section, item_, "notification_list", false, true, item.getAuthorDisplayName());
            }
        }
    }

    @Override
    public final void setPageVisible(boolean visible) {
        super.setPageVisible(visible);
        // Logged on every call, whether the page is being shown or hidden.
        UsageEvent.create(UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "notification_shared_with_you").submit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.registered) {
            // Looked up from the user again rather than taken from the field.
            Section section = FlipboardManager.INSTANCE.getUser().getNotificationsSection();
            section.removeObserver(this);
            this.registered = false;
        }
    }

    private void refreshNotifications() {
        section.addObserver(this);
        this.registered = true;
        // The same refresh as the recent tab, with the fetch size taken from
        // NotificationFetchLimitOverride.
        section.refreshInternal(true, null, FlipboardManager.INSTANCE.getConfigSetting().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        refreshNotifications();
    }
}

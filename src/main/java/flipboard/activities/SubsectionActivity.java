/*
 * Shows a service's subsections as a stack of lists inside a ViewFlipper. The user can open
 * folders or pick a section, which is returned to the caller. onCreate builds the root list from
 * the current section's sidebar groups: they are flattened on a computation thread and handed to
 * the adapter on the main thread. Opening a folder pushes a new list filled from the item's
 * children or, when it has none, from a server request answered by
 * SubsectionActivitySectionObserver. Scrolling to the end of a pushed list loads the next page
 * through SubsectionActivityPageObserver. Back pops one list at a time, and onResume reloads the
 * root when the account's subscription level changes.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.ServicePromptView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.FeedItem;
import flipboard.model.SectionListItem;
import flipboard.model.SidebarGroup;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SubsectionActivity extends FlipboardActivity {
    /**
     * Intent extra keys. The service name is required; the section id selects the user section
     * whose sidebar groups fill the root list.
     */
    public static String serviceNameExtra = "service_name";
    public static String sectionIdExtra = "section_id";

    /**
     * sectionId also drives the highlight in getView: the row whose remote id equals it gets the
     * selected background.
     */
    String sectionId = "", serviceName = null;
    /**
     * Set only once the section is found. onScroll skips paging while this is null, and every list
     * request passes it through.
     */
    ConfigService configService;
    ListItemAdapter adapter;
    ViewFlipper flipper;
    ServicePromptView servicePromptView;
    private User user;
    /**
     * Last subscription level seen for this service's account, or null when there is no account.
     * onResume compares it with the current level to decide whether to reload.
     */
    private String subscriptionLevel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras or a service name the activity closes before any layout is set.
        if (extras == null) {
            finish();
            return;
        }
        serviceName = extras.getString(serviceNameExtra);
        if (serviceName == null) {
            finish();
            return;
        }
        sectionId = extras.getString(sectionIdExtra);

        setContentView(View.inflate(this, R.layout.subsection_activity, null));
        this.servicePromptView = (ServicePromptView) findViewById(R.id.service_prompt_view);
        this.servicePromptView.updateForService(serviceName, true);
        Account userService = FlipboardManager.INSTANCE.getUser().getAccountForService(serviceName);
        if (userService != null) {
            this.subscriptionLevel = userService.userService.subscriptionLevel;
        }
        this.flipper = (ViewFlipper) findViewById(R.id.subsection_list_flipper);
        // The root list page becomes the flipper's first child, and onBackPressed relies on child
        // 0 being the root.
        View v = View.inflate(this, R.layout.content_drawer_list_layout, null);
        // 20 is only the initial capacity; the list grows as items arrive.
        adapter = new ListItemAdapter(new ArrayList(20));
        ListView listView = (ListView) v.findViewById(R.id.partner_list);
        listView.setAdapter(adapter);
        listView.setEmptyView(v.findViewById(R.id.partner_list_empty_view));
        listView.setOnItemClickListener(adapter);
        flipper.addView(v);
        this.user = FlipboardManager.INSTANCE.getUser();
        Section section = user.findSection(sectionId);
        // If the user has no section with this id, the activity closes and nothing is loaded.
        if (section == null) {
            finish();
        } else {
            this.configService = FlipboardManager.INSTANCE.getConfigService(String.valueOf(serviceName));
            // Groups are flattened off the main thread, but the result is observed on the main
            // thread because addItems throws on any other thread.
            section.getSidebarGroupsObservable().observeOn(Schedulers.computation()).map(new Func1<List<SidebarGroup>, List<ContentDrawerListItem>>() {
                @Override
                public List<ContentDrawerListItem> call(List<SidebarGroup> sidebarGroups) {
                    List<SidebarGroup> list = sidebarGroups;
                    List<ContentDrawerListItem> listItems = new ArrayList(20);
                    for (SidebarGroup group : list) {
                        // A group contributes only when a render hint has type "sidebar" and the
                        // group has items. It adds its title as a header when the title is
                        // non-empty, then one row per item with a title. For example, group
                        // "Topics" with items A, B (no title) and C yields header, A, C.
                        for (SidebarGroup.RenderHints renderHints : group.renderHints) {
                            if (renderHints.type.equals("sidebar") && !group.getItems().isEmpty()) {
                                if (!(group.title == null || group.title.length() <= 0)) {
                                    listItems.add(new ContentDrawerListItemHeader(group.title, null));
                                }
                                for (FeedItem feedItem : group.getItems()) {
                                    if (feedItem.getTitle() != null) {
                                        listItems.add(new SectionListItem(feedItem));
                                    }
                                }
                            }
                        }
                    }
                    return listItems;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<ContentDrawerListItem>>() {
                @Override
                public void call(List<ContentDrawerListItem> contentDrawerListItems) {
                    // Appends to whatever the root adapter already holds; notifyDataSetChanged is
                    // then needed because addItems does not notify.
                    SubsectionActivity.this.adapter.addItems(contentDrawerListItems);
                    SubsectionActivity.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Requests the service's section list for the given page key, with null meaning the top level.
     * The observer fills the adapter, writes a status into emptyView on an empty result, or closes
     * the activity on error.
     */
    final void fetchSection(ListItemAdapter listItemAdapter, String subsectionPageKey, View subsectionActivity) {
        FlipboardManager.INSTANCE.getFlapClient().requestSectionList(this.user, this.configService, subsectionPageKey, new SubsectionActivitySectionObserver(this, subsectionActivity, listItemAdapter));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Account userService = FlipboardManager.INSTANCE.getUser().getAccountForService(serviceName);
        // Starting from the stored level means a missing account keeps the previous value rather
        // than counting as a change.
        String subscriptionLevel = this.subscriptionLevel;
        if (userService != null) {
            subscriptionLevel = userService.userService.subscriptionLevel;
        }
        // Null-safe inequality: a stored null against a now-present level counts as a change, and
        // so does a differing value. For example, null then "premium" triggers a reload, while
        // equal values do not.
        if (this.subscriptionLevel == null ? subscriptionLevel != null : !this.subscriptionLevel.equals(subscriptionLevel)) {
            this.servicePromptView.updateForService(serviceName, true);
            ListItemAdapter adapter = this.adapter;
            // The root list is cleared on the UI thread and refreshed before reloading, so stale
            // rows from the old level vanish at once.
            adapter.assertOnUiThread();
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            View subsectionActivity = View.inflate(this, R.layout.content_drawer_list_layout, null);
            // Reloads the top-level list into the root adapter, with no page key.
            fetchSection(this.adapter, null, subsectionActivity.findViewById(R.id.partner_list_empty_view));
        }
        // Stored after the comparison so the next resume compares against the level seen now.
        this.subscriptionLevel = subscriptionLevel;
    }

    @Override
    public void onBackPressed() {
        // Only the root page leaves the activity; deeper pages step back one level.
        if (this.flipper.getCurrentView() == this.flipper.getChildAt(0)) {
            super.onBackPressed();
            return;
        }
        // The current page is captured before showPrevious and removed afterwards. This discards
        // it, so each back press undoes exactly one pushed list.
        View current = this.flipper.getCurrentView();
        this.flipper.setInAnimation(this, R.anim.slide_destination_in_ltr);
        this.flipper.setOutAnimation(this, R.anim.slide_current_out_ltr);
        this.flipper.showPrevious();
        this.flipper.removeView(current);
    }

    /**
     * Takes a View so it can serve as a click handler; it closes the activity with the slide-down
     * exit animation.
     */
    public void clickedOutside(View view) {
        finish();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    /**
     * Applies only the slide-down exit animation that the other closing paths use.
     */
    protected final void finishWithTransition() {
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    /**
     * True when any group with a non-null, non-empty item list carries a non-null hint of type
     * "sidebar". A null or empty group list gives false. Unlike the flattening in onCreate, null
     * hints and null hint types are skipped here.
     */
    public static boolean hasSidebarHints(List<SidebarGroup> groups) {
        if (groups != null) {
            for (SidebarGroup section : groups) {
                if (section.items != null && !section.items.isEmpty()) {
                    Iterator<SidebarGroup.RenderHints> iterator = section.renderHints.iterator();
                    while (iterator.hasNext()) {
                        SidebarGroup.RenderHints hints = iterator.next();
                        if (hints != null && hints.type != null && hints.type.equals("sidebar")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final String getPageId() {
        return "subsection";
    }

    /**
     * Backs one page of the flipper. It renders header and section rows, handles clicks by
     * selecting, logging in or drilling down, and, on pushed pages, loads further pages as the end
     * scrolls into view.
     */
    class ListItemAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
        /**
         * Key of the next page to request. It is cleared while a request is in flight so only one
         * runs at a time, restored on failure and replaced on success.
         */
        String nextPageKey;
        // Placeholder row shown at the end of the list while the next page loads
        private SectionListItem loadingItem;
        private LayoutInflater inflater = (LayoutInflater) SubsectionActivity.this.getSystemService("layout_inflater");
        /**
         * Rows shown by the list view; every change must be followed by notifyDataSetChanged
         * before the view relies on it.
         */
        List<ContentDrawerListItem> items;

        @Override
        public Object getItem(int position) {
            return getListItem(position);
        }

        /**
         * A null list becomes an empty one so the counting and indexing methods never see null. A
         * non-null list is used as given, so later pages are appended into that same list.
         */
        public ListItemAdapter(List<ContentDrawerListItem> items) {
            this.items = items;
            if (items == null) {
                this.items = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        private ContentDrawerListItem getListItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, and hasStableIds is false because rows shift when the
            // loading row or new pages are added or removed.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
            // Headers, the loading row and out-of-range positions ignore clicks, which is what
            // makes the cast below hold.
            if (isEnabled(position)) {
                ContentDrawerListItem item = getListItem(position);
                SectionListItem sectionItem = (SectionListItem) item;
                String remoteId;
                if (sectionItem.remoteid != null) {
                    remoteId = sectionItem.remoteid.toString();
                } else {
                    remoteId = null;
                }
                String pageKey = sectionItem.pageKey;
                // Three outcomes. A disabled item with a service launches that service's login. A
                // non-folder with a remote id is selected and returned. Anything else opens as a
                // nested list.
                if (item.isDisabled()) {
                    if (item.getService() != null) {
                        FlipboardManager.INSTANCE.launchServiceLogin(SubsectionActivity.this, item.getService(), true, null);
                    }
                } else if (!item.isFolder() && remoteId != null) {
                    Intent intent = new Intent();
                    // The caller receives the chosen id under "sid". An unknown section is added
                    // to the user first, so that id resolves afterwards.
                    intent.putExtra("sid", remoteId);
                    if (SubsectionActivity.this.flipboardManager.getUser().findSection(remoteId) == null) {
                        SubsectionActivity.this.flipboardManager.getUser()
                                .addSection(new Section(remoteId, null, item.getTitle(), SubsectionActivity.this.serviceName, item.getIcon(),
                                false));
                    }
                    SubsectionActivity.this.setResult(Activity.RESULT_OK, intent);
                    SubsectionActivity.this.finish();
                    SubsectionActivity.this.overridePendingTransition(0, R.anim.slide_out_down);
                } else {
                    View listLayout = View.inflate(SubsectionActivity.this, R.layout.content_drawer_list_layout, null);
                    // The nested list starts from the item's own children. Its scroll listener is
                    // attached only here, so only pushed lists page.
                    ListItemAdapter childAdapter = new ListItemAdapter(item.getChildren());
                    ListView listView = (ListView) listLayout.findViewById(R.id.partner_list);
                    listView.setAdapter(childAdapter);
                    listView.setEmptyView(listLayout.findViewById(R.id.partner_list_empty_view));
                    listView.setOnItemClickListener(childAdapter);
                    listView.setOnScrollListener(childAdapter);
                    List<ContentDrawerListItem> children = item.getChildren();
                    // With no children cached, the list is fetched by the item's page key, and the
                    // empty view shows progress until the result arrives.
                    if (children == null || children.isEmpty()) {
                        SubsectionActivity.this.fetchSection(childAdapter, pageKey, listLayout.findViewById(R.id.partner_list_empty_view));
                    }
                    // Pushed at the end of the flipper, so showNext moves onto it; onBackPressed
                    // plays the reverse animations.
                    SubsectionActivity.this.flipper.addView(listLayout);
                    SubsectionActivity.this.flipper.setInAnimation(SubsectionActivity.this, R.anim.slide_in_from_left);
                    SubsectionActivity.this.flipper.setOutAnimation(SubsectionActivity.this, R.anim.slide_out_to_right);
                    SubsectionActivity.this.flipper.showNext();
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled;
            // Out-of-range positions, the loading placeholder and type-1 items are disabled. For
            // example, with 3 rows, position 3 returns false.
            if (position < items.size() && !items.isEmpty()) {
                ContentDrawerListItem item = items.get(position);
                enabled = item != loadingItem && item.getItemType() != 1;
            } else {
                enabled = false;
            }
            return enabled;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types: type-1 items map to 0 (header layout), all others to 1. This keeps a
            // recycled view's tag matching the kind getView expects.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getListItem(position).getItemType() == 1 ? 0 : 1;
        }

        /**
         * Does nothing until onScroll has created the placeholder; otherwise it removes it and
         * refreshes.
         */
        final void removeLoadingItem() {
            if (loadingItem != null) {
                items.remove(loadingItem);
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Out-of-range positions return convertView unchanged.
            if (position < this.items.size() && !this.items.isEmpty()) {
                ContentDrawerListItem item = this.items.get(position);
                if (item.getItemType() == 1) {
                    FLTextIntf headerTitle;
                    // Header rows keep their title view as the tag so recycling skips the lookup.
                    if (convertView == null) {
                        convertView = this.inflater.inflate(R.layout.content_drawer_row_header, null);
                        headerTitle = (FLTextIntf) convertView.findViewById(flipboard.app.R.id.title);
                        convertView.setTag(headerTitle);
                    } else {
                        headerTitle = (FLTextIntf) convertView.getTag();
                    }
                    headerTitle.setText(item.getName());
                } else {
                    ViewHolder holder;
                    if (convertView != null) {
                        holder = (ViewHolder) convertView.getTag();
                        // A recycled row's icon is reset before it is bound to a new item.
                        holder.icon.reset();
                    } else {
                        convertView = this.inflater.inflate(R.layout.content_drawer_row_section, null);
                        holder = new ViewHolder();
                        convertView.setTag(holder);
                        holder.title = (FLTextIntf) convertView.findViewById(R.id.title_text);
                        holder.titleSuffix = (FLTextIntf) convertView.findViewById(R.id.titleSuffix);
                        holder.description = (FLTextIntf) convertView.findViewById(R.id.description);
                        holder.icon = (FLMediaView) convertView.findViewById(R.id.icon);
                        holder.unreadCount = (FLTextIntf) convertView.findViewById(R.id.unreadCount);
                    }
                    SectionListItem sectionItem = (SectionListItem) item;
                    String remoteId;
                    if (sectionItem.remoteid != null) {
                        remoteId = sectionItem.remoteid.toString();
                    } else {
                        remoteId = null;
                    }
                    // Highlights the row for the section the activity was opened with. Others
                    // clear their background because rows are recycled.
                    if (remoteId != null && remoteId.equals(SubsectionActivity.this.sectionId)) {
                        convertView.setBackgroundResource(R.color.background_selected);
                    } else {
                        convertView.setBackgroundDrawable(null);
                    }
                    FLTextIntf titleView = holder.title;
                    FLTextIntf descriptionView = holder.description;
                    FLMediaView iconView = holder.icon;
                    if (titleView != null) {
                        titleView.setText(item.getName());
                        titleView.setTextColor(ContextCompat.getColor(SubsectionActivity.this,
                                item.isDisabled() ? R.color.drawer_text_disabled : R.color.drawer_text_enabled));
                    }
                    if (descriptionView != null) {
                        // The description is shown only when non-null and non-empty; otherwise it
                        // is hidden.
                        if (item.getDescription() != null && !item.getDescription().equals("")) {
                            FlipboardUtil.setVisibility(descriptionView, 0);
                            descriptionView.setText(item.getDescription());
                        } else {
                            FlipboardUtil.setVisibility(descriptionView, 8);
                        }
                    }
                    // The icon is loaded and sized to the drawer icon dimension when a URL exists
                    // and is not hidden; otherwise the icon view is hidden.
                    if (iconView != null && item.getIcon() != null && !item.hideImageURL()) {
                        AndroidUtil.setVisibility(iconView, 0);
                        Load.with(SubsectionActivity.this).load(item.getIcon()).into(iconView);
                        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                        layoutParams.width = SubsectionActivity.this.getResources().getDimensionPixelSize(R.dimen.content_drawer_icon_size);
                        layoutParams.height = SubsectionActivity.this.getResources().getDimensionPixelSize(R.dimen.content_drawer_icon_size);
                    } else {
                        AndroidUtil.setVisibility(iconView, 8);
                    }
                    FLTextIntf suffixView = holder.titleSuffix;
                    if (suffixView != null) {
                        String titleSuffix = item.getTitleSuffix();
                        // The suffix is cleared explicitly so a recycled row never keeps a
                        // previous item's suffix.
                        if (titleSuffix != null) {
                            suffixView.setText(titleSuffix);
                        } else {
                            suffixView.setText(null);
                        }
                    }
                    if (!item.isFolder()) {
                        FLTextIntf unreadView = holder.unreadCount;
                        // The unread count is shown only for type-8 items with a positive count.
                        // Exactly 1000 displays as "999+", and other values appear as is, for
                        // example 42 as "42".
                        if (item.getItemType() == 8 && item.getUnreadCount() > 0) {
                            unreadView.setText(item.getUnreadCount() == 1000 ? "999+" : Integer.toString(item.getUnreadCount()));
                            FlipboardUtil.setVisibility(unreadView, 0);
                        } else {
                            FlipboardUtil.setVisibility(unreadView, 8);
                        }
                    }
                }
            }
            return convertView;
        }

        /**
         * Appends without notifying; callers refresh the view themselves.
         */
        public final void addItems(List<ContentDrawerListItem> newItems) {
            assertOnUiThread();
            items.addAll(newItems);
        }

        /**
         * Throws when called off the main looper's thread, guarding the list the list view reads.
         */
        void assertOnUiThread() {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                throw new RuntimeException("Only the UI thread is allowed to do this");
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Request the next page once the end of the list comes into view
            if (SubsectionActivity.this.configService != null && this.nextPageKey != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                String pageKey = this.nextPageKey;
                // Clearing the key stops the repeated scroll callbacks from sending duplicate
                // requests while this one is pending.
                this.nextPageKey = null;
                // A single placeholder is created once and reused for every page load of this
                // adapter.
                if (loadingItem == null) {
                    loadingItem = new SectionListItem();
                    loadingItem.setTitle(SubsectionActivity.this.getString(R.string.loading));
                }
                // The placeholder goes at the end and is removed when the page arrives or fails.
                items.add(loadingItem);
                notifyDataSetChanged();
                FlipboardManager.INSTANCE.getFlapClient()
                        .requestSectionList(FlipboardManager.INSTANCE.getUser(), SubsectionActivity.this.configService, pageKey,
                        new SubsectionActivityPageObserver(this, pageKey));
            }
        }

        class ViewHolder {
            FLMediaView icon;
            FLTextIntf title;
            FLTextIntf titleSuffix;
            FLTextIntf description;
            FLTextIntf unreadCount;
        }
    }
}

/*
 * Runs the tablet content drawer as a two-pane screen. A category list on one side drives the
 * other pane. That pane shows either the selected category's children in a list, or a fragment:
 * the profile at index 1 and notifications at index 2. A handler observer replaces the categories
 * on the main thread whenever the top level or the sections change, then reselects the current
 * index. The selected index survives recreation through the bundle, and an intent extra can jump
 * to index 1 or 2. Nested views and a "social_card" fragment sit on the inherited viewFlipper, and
 * back removes them before closing.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContentDrawerTabletActivity extends ContentDrawerActivity {
    /**
     * Caches the title view of a header row so a recycled row skips findViewById.
     */
    public static class HeaderHolder {
        FLTextIntf titleView;
    }

    private Observer<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerHandlerMessage, Object> observer;
    ListView categoriesList;
    ListView contentList;
    FrameLayout fragmentContainer;
    CategoriesAdapter categoriesAdapter;
    FLStaticTextView titleText;
    ContentDrawerListItemAdapter listAdapter;

    /**
     * Both fragments are created once per activity instance and reused each time index 1 or 2 is
     * selected again.
     */
    final FlipboardFragment profileFragment = new ProfileFragment();
    final FlipboardFragment notificationFragment = NotificationSubTabsFragment.newInstance(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = true;
        setContentView(R.layout.content_drawer_tablet);
        setupViews();
        titleText = (FLStaticTextView) findViewById(R.id.content_drawer_tablet_title);
        contentList = (ListView) findViewById(R.id.content_drawer_tablet_list);
        listAdapter = new ContentDrawerListItemAdapter(this);
        contentList.setAdapter(listAdapter);
        contentList.setOnItemClickListener(this);
        fragmentContainer = (FrameLayout) findViewById(R.id.content_drawer_tablet_fragment);
        categoriesList = (ListView) findViewById(R.id.content_drawer_tablet_categories);
        categoriesAdapter = new CategoriesAdapter();
        observer = new Observer<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerHandlerMessage, Object>() {
            @Override
            public void onEvent(ContentDrawerHandler object, final ContentDrawerHandler.ContentDrawerHandlerMessage message, final Object data) {
                // Every message is handled on the main thread, because the adapter's list and the
                // views may only change there.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message == ContentDrawerHandler.ContentDrawerHandlerMessage.SECTIONS_INVALIDATED
                                || message == ContentDrawerHandler.ContentDrawerHandlerMessage.TOPLEVEL_INVALIDATED) {
                            @SuppressWarnings("unchecked")
                            List<ContentDrawerListItem> items = (List<ContentDrawerListItem>) data;
                            // replace the categories and reselect the current one
                            FlipboardUtil.checkUIThread("CategoriesAdapter:setItems");
                            // The list is cleared before copying, so a null payload leaves the
                            // categories empty rather than stale.
                            categoriesAdapter.items.clear();
                            if (items != null) {
                                categoriesAdapter.items.addAll(items);
                            }
                            categoriesAdapter.notifyDataSetChanged();
                            // Reapplies the stored index to the new list so the right pane matches
                            // the refreshed children. An empty list keeps the index untouched.
                            if (categoriesAdapter.items.size() > 0) {
                                categoriesAdapter.setSelectedPosition(categoriesAdapter.selectedCategory);
                            }
                        } else if (message == ContentDrawerHandler.ContentDrawerHandlerMessage.FLIPBOARD_ACCOUNT_UPDATED) {
                            categoriesAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        FlipboardManager.getContentDrawerHandler().observeTopLevel(observer);
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(categoriesAdapter);

        // A "social_card" fragment surviving recreation means a nested page was open. A blank
        // placeholder is pushed so the flipper is no longer on its first view. That way the next
        // back press takes the branch that removes the fragment instead of closing the drawer.
        boolean restoringSocialCard = getSupportFragmentManager().findFragmentByTag("social_card") != null;

        if (restoringSocialCard) {
            ViewGroup emptyView = (ViewGroup) View.inflate(this, R.layout.section_empty_view, null);

            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.addView(emptyView);
            viewFlipper.showNext();
        }
        // Android calls onRestoreInstanceState after onCreate, so on recreation the restored
        // category replaces whatever processIntent selects here.
        restoreState(savedInstanceState);

        processIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_selected_category", categoriesAdapter.selectedCategory);
        outState.putInt("state_selected_category_regular", categoriesAdapter.selectedRegularCategory);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The regular index is restored before setSelectedPosition. setSelectedPosition only
        // records the index if the categories have not arrived yet; the observer reselects it once
        // they do.
        categoriesAdapter.selectedRegularCategory = savedInstanceState.getInt("state_selected_category_regular");
        categoriesAdapter.setSelectedPosition(savedInstanceState.getInt("state_selected_category"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the phone drawer, this checks for RESULT_OK; the category is then redrawn from
        // the handler's current items.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            reloadCategories();
        }
    }

    /**
     * Shows the selected category again, with what has changed (e.g. the accounts after a sign-in).
     */
    private void reloadCategories() {
        // Reapplying the same index refills the content list from the item's current children and
        // redoes the title and pane choice.
        categoriesAdapter.setSelectedPosition(categoriesAdapter.selectedCategory);
    }

    protected final void applyCloseAnimation() {
        overridePendingTransition(R.anim.no_change, R.anim.fade_out);
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchTabletActivity.class));
        // The drawer closes with its fade-out once the search screen has been started; returning
        // true tells Android the request was handled.
        prepareNavigation();
        return true;
    }

    public void onClickOutside(View v) {
        prepareNavigation();
    }

    @Override
    public final void prepareNavigation() {
        finish();
        // The fade-out must follow finish() to apply to this activity's exit.
        overridePendingTransition(R.anim.no_change, R.anim.fade_out);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the launching
        // one.
        setIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        Bundle args = intent.getExtras();
        if (args != null) {
            String selectTabName = args.getString("extra_open_to_category");
            if (selectTabName != null) {
                // Names other than the two below are ignored and the current selection stays.
                // "Favorites" maps to index 1, which setSelectedPosition shows with the profile
                // fragment.
                switch (selectTabName) {
                    case "content_drawer_category_favorites":
                        categoriesAdapter.setSelectedPosition(1);
                        break;
                    case "content_drawer_category_notifications":
                        categoriesAdapter.setSelectedPosition(2);
                        break;
                }
            }
        }
    }

    /**
     * With a null category no extra is added, so the drawer opens at its default or restored
     * selection.
     */
    public static void startWithCategory(Activity activity, String openToCategory) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class);
        if (openToCategory != null) {
            intent.putExtra("extra_open_to_category", openToCategory);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, -1);
    }

    @Override
    public void onBackPressed() {
        // On the first view back closes with the fade-out. Otherwise any social card fragment is
        // removed along with the views above the current one.
        if (viewFlipper.isFirstView()) {
            prepareNavigation();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("social_card");
            if (f != null) {
                getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
            viewFlipper.removeViewsFromCurrent();
        }
    }

    @Override
    protected void onDestroy() {
        if (observer != null && FlipboardManager.getContentDrawerHandler() != null) {
            FlipboardManager.getContentDrawerHandler().removeObserver(observer);
        }
        super.onDestroy();
    }

    /**
     * Caches the views of a category row; getView restyles all of them for each bind.
     */
    public static class CatHolder {
        public FLTextView titleView;
        public View selectedIndicator;
        public View leftDivider;
        public View rightDivider;
    }

    /**
     * Owns the category list and also handles category clicks. items is changed only on the main
     * thread. selectedCategory starts at 1, the profile entry. selectedRegularCategory is only
     * saved and restored in the code shown.
     */
    class CategoriesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        final List<ContentDrawerListItem> items = new ArrayList<>();

        int selectedCategory = 1;
        int selectedRegularCategory;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ContentDrawerListItem getItemAt(int position) {
            return items.get(position);
        }

        private String getTitleAt(int position) {
            return getItemAt(position).getTitle();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Items of type 1 are headers (view type 1) and everything else is a category (view type
         * 0). Because of this split, ListView only hands getView a recycled row of the same kind.
         */
        @Override
        public int getItemViewType(int position) {
            return getItemAt(position).getItemType() == 1 ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they cannot be clicked or selected.
            return getItemViewType(position) != 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                HeaderHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(ContentDrawerTabletActivity.this, R.layout.account_header, null);
                    holder = new HeaderHolder();
                    holder.titleView = (FLTextIntf) convertView.findViewById(flipboard.app.R.id.title);
                    convertView.setTag(holder);

                } else {
                    holder = (HeaderHolder) convertView.getTag();
                }

                ContentDrawerListItem item = getItemAt(position);
                ContentDrawerListItemHeader header = (ContentDrawerListItemHeader)item;
                User user = FlipboardManager.INSTANCE.getUser();
                String title = null;
                // A header whose category matches the "my Flipboard" string, ignoring case, shows
                // the signed-in Flipboard account's name instead. If that name is empty, the
                // screen name is used. This swap is skipped when the user has no Flipboard
                // account.
                if (!user.hasNoFlipboardAccount() && header.category != null && header.category.equalsIgnoreCase(getResources().getString(R.string.sections_my_flipboard))) {
                    Account flipboardAccount = user.getAccountForService("flipboard");
                    title = flipboardAccount.getName();
                    if (TextUtils.isEmpty(title)) {
                        title = flipboardAccount.userService.screenname;
                    }
                } else {
                    title = item.getTitle();
                }
                // A null title becomes empty so toUpperCase cannot fail.
                if (title == null) {
                    title = "";
                }
                holder.titleView.setText(title.toUpperCase());

            } else {
                CatHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(ContentDrawerTabletActivity.this, R.layout.content_drawer_tablet_cat, null);
                    holder = new CatHolder();
                    holder.titleView = (FLTextView) convertView.findViewById(R.id.titleView_2);
                    holder.selectedIndicator = convertView.findViewById(R.id.selectedIndicator);
                    holder.leftDivider = convertView.findViewById(R.id.left_divider);
                    holder.rightDivider = convertView.findViewById(R.id.right_divider);
                    convertView.setTag(holder);

                } else {
                    holder = (CatHolder) convertView.getTag();
                }

                holder.titleView.setText(getTitleAt(position));
                // Every row except the selected one shows selectedIndicator, dimmed text and a
                // light shadow below. The selected row gets the panel background, white text and a
                // dark shadow above.
                if (position != selectedCategory) {
                    holder.selectedIndicator.setVisibility(View.VISIBLE);
                    // The row just above the selection hides its dividers. For example, with
                    // selectedCategory 3, row 2 has no dividers, and neither does row 3 itself.
                    if (position == selectedCategory - 1) {
                        holder.leftDivider.setVisibility(View.INVISIBLE);
                        holder.rightDivider.setVisibility(View.INVISIBLE);
                    } else {
                        holder.leftDivider.setVisibility(View.VISIBLE);
                        holder.rightDivider.setVisibility(View.VISIBLE);
                    }
                    convertView.setBackgroundDrawable(null);
                    holder.titleView.setTextColor(ContextCompat.getColor(ContentDrawerTabletActivity.this, R.color.white_70));
                    holder.titleView.setShadowLayer(0.01F, 0, 2, Color.argb(102, 255, 255, 255));
                } else {
                    holder.selectedIndicator.setVisibility(View.GONE);
                    holder.leftDivider.setVisibility(View.INVISIBLE);
                    holder.rightDivider.setVisibility(View.INVISIBLE);
                    convertView.setBackgroundResource(R.drawable.content_drawer_panel_bg);
                    holder.titleView.setTextColor(0xFFFFFFFF);
                    holder.titleView.setShadowLayer(0.01F, 0, -2, Color.argb(102, 0, 0, 0));
                }
            }
            return convertView;
        }

        /**
         * Must run on the main thread. The index is stored and the rows redrawn even when it is
         * past the end of the list; the right pane changes only when index < getCount(). The
         * content list always receives the item's children. Index 1 and index 2 switch to their
         * fragments. An index above 2 that is neither a header nor the share entry shows the list.
         * Index 0, and headers or the share entry above 2, change nothing else, so the pane keeps
         * its previous visibility.
         */
        public final void setSelectedPosition(int index) {
            FlipboardUtil.checkUIThread("ContentDrawerTabletActivity:setSelectedPosition");
            Log.main.debug("setSelectedPostion with %s", index);
            selectedCategory = index;
            notifyDataSetChanged();
            if (getCount() > index) {
                ContentDrawerListItem item = getItemAt(index);
                listAdapter.setItems(item.getChildren());
                boolean isHeader = item.getItemType() == 1;
                boolean isRegular = index > 2;
                boolean isShare = getString(R.string.cover_share_title).equals(item.getTitle());
                if (index == 1) {
                    titleText.setText(getTitleAt(index));
                    showFragment(profileFragment);
                } else if (index == 2) {
                    titleText.setText(getTitleAt(index));
                    showFragment(notificationFragment);
                } else if (isRegular && !isHeader && !isShare) {
                    fragmentContainer.setVisibility(View.GONE);
                    String title = null;
                    // For a type-3 item the ConfigFolder categoryTitle is preferred. If it is
                    // null, the list title falls back to the item's own title, e.g. folder index 5
                    // with no categoryTitle shows its getTitle().
                    if (item.getItemType() == 3) {
                        title = ((ConfigFolder) item).categoryTitle;
                    }
                    if (title == null) {
                        title = categoriesAdapter.getTitleAt(index);
                    }

                    titleText.setText(title);
                    contentList.setVisibility(View.VISIBLE);

                    contentList.setClickable(true);
                }
            }
            // Posted so it runs after the list has applied the change. The categories scroll only
            // when the selection is off screen: with rows 0–7 visible and selection 10,
            // setSelection(10) is called. A carousel in the new content, if any, has its
            // auto-scroll started.
            FlipboardManager.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (categoriesAdapter.selectedCategory < categoriesList.getFirstVisiblePosition() ||
                            categoriesAdapter.selectedCategory > categoriesList.getLastVisiblePosition()) {
                        categoriesList.setSelection(categoriesAdapter.selectedCategory);
                    }
                    if (listAdapter.carouselView != null) {
                        listAdapter.carouselView.startAutoScroll(2000L);
                    }
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking the category already selected does nothing. For any other row, the content
            // list's reset to the top is posted, so it runs after setSelectedPosition has swapped
            // the items.
            if (position != selectedCategory) {
                contentList.post(new Runnable() {
                    @Override
                    public void run() {
                        contentList.setSelection(0);
                    }
                });
                setSelectedPosition(position);
            }
        }

        private void showFragment(FlipboardFragment fragment) {
            contentList.setVisibility(View.GONE);
            // commitAllowingStateLoss lets a selection made after state saving, e.g. from the
            // observer, switch fragments without throwing.
            getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
            fragmentContainer.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Runs the content drawer: a stack of ContentDrawerView pages held in a view flipper, where the
 * user browses categories, services and folders and opens sections. Clicking an item pushes a page
 * of its children, loads a remote list through the Flap client, opens a login, or opens a section,
 * which is added to the user's sections first if it is new. On stop the drawer state is written to
 * FlipboardManager, and the next drawer restores it once when it starts without its own saved
 * bundle. Subclasses supply prepareNavigation, and open() picks the phone or tablet subclass.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLSearchView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLToast;
import flipboard.gui.FLViewFlipper;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.List;

public abstract class ContentDrawerActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    public static Log log = Log.getLog("contentdrawer");
    /**
     * Stack of drawer pages; null until setupViews runs, so every click handler depends on that
     * call having happened.
     */
    protected FLViewFlipper viewFlipper;
    /** Whether the drawer is laid out for a tablet (categories beside their contents). */
    protected boolean isTablet;

    /**
     * Called before opening a section on tablets and before starting a service login, so the
     * subclass can get ready for the activity that follows.
     */
    public abstract void prepareNavigation();

    public void consume(View view) {
    }

    @Override
    public String getPageName() {
        return "content_guide";
    }

    protected final void setupViews() {
        this.viewFlipper = (FLViewFlipper) findViewById(R.id.content_drawer_flipper);
        // Sets the flag that restoreState checks, so setupViews must run before restoreState, as
        // setupContentDrawer does.
        FlipboardManager.INSTANCE.getContentDrawerHandler().accountReady = true;
    }

    /**
     * Finds the drawer's views and brings back the drawer's state (from the saved instance, or the one the drawer
     * left when it last closed).
     */
    protected final void setupContentDrawer(Bundle savedInstanceState) {
        setupViews();
        restoreState(savedInstanceState);
    }

    protected final void restoreState(Bundle savedInstanceState) {
        // A bundle from the system takes priority; the bundle kept by FlipboardManager is used
        // only when the activity was not recreated with its own state.
        if (savedInstanceState == null && FlipboardManager.INSTANCE.getContentDrawerHandler().accountReady) {
            if (FlipboardManager.INSTANCE.getSavedBundle() != null) {
                onRestoreInstanceState(FlipboardManager.INSTANCE.getSavedBundle());
                // Clearing the bundle and the cached items makes the restore happen once; a later
                // drawer starts fresh unless onStop saves again.
                FlipboardManager.INSTANCE.setSavedBundle(null);
                FlipboardManager.INSTANCE.setContentDrawerItems(null);
            }
        }
    }

    /**
     * The view's tag must hold a ContentDrawerListItem. For types 8 and 4 the user's existing
     * section with the same remote id is reused, so no duplicate is made; any other type, or no
     * match, builds a new Section from the item.
     */
    public void onBrickClicked(View view) {
        String columnId;
        Section section = null;
        ContentDrawerListItem item = (ContentDrawerListItem) view.getTag();
        if (item.getItemType() == 8) {
            columnId = ((SectionListItem) item).remoteid.toString();
            section = FlipboardManager.INSTANCE.getUser().findSection(columnId);
        } else if (item.getItemType() == 4) {
            columnId = ((ConfigSection) item).remoteid.toString();
            section = FlipboardManager.INSTANCE.getUser().findSection(columnId);
        }
        if (section == null) {
            section = Section.fromListItem((ContentDrawerListItem) view.getTag());
        }
        openSection(section, "contentGuide");
    }

    @Override
    protected void onStop() {
        // Saves state on every stop, not only when the system asks, so a new drawer instance can
        // pick up where this one left off.
        Bundle state = new Bundle();
        onSaveInstanceState(state);
        FlipboardManager.INSTANCE.setSavedBundle(state);
        super.onStop();
    }

    public final void openSection(Section section, String usageSourceKey) {
        // When offline, nothing is opened and the section is not added to the user.
        if (!NetworkManager.instance.isConnected()) {
            FLToast.showError(this, getString(R.string.connectToOpenItem));
            return;
        }
        Intent intent = ActivityUtil.getSectionIntent(this, section.tocSection.getRemoteid(), usageSourceKey);
        if (FlipboardApplication.instance.isTablet2()) {
            prepareNavigation();
            intent.putExtra("should_finish_other_section_activites", true);
        }
        // An unknown section is added to the user before the activity starts, so later lookups by
        // remote id find it.
        if (this.flipboardManager.getUser().findSection(section.tocSection.getRemoteid()) == null) {
            this.flipboardManager.getUser().addSection(section);
        }
        startActivity(intent);
    }

    public void login(View view) {
        log.debug("on click login button view %s", view);
        // Opens login mode (true), while createAccount passes false; both use request code 7737,
        // which onActivityResult matches.
        ActivityUtil.openLogin(this, true, false, "content_guide", 7737);
    }

    public void createAccount(View view) {
        log.debug("on click create button view %s", view);
        ActivityUtil.openLogin(this, false, false, "content_guide", 7737);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login or sign-up closes the drawer; any other result leaves it open.
        if (requestCode == 7737 && resultCode == Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentDrawerListItem item = (ContentDrawerListItem) parent.getAdapter().getItem(position);
        // A disabled item with a service shows the limited-access alert; one without a service is
        // ignored.
        if (item.isDisabled()) {
            if (item.getService() != null) {
                FlipboardManager.INSTANCE.tryShowLimitedAccessAlert(this, item.getService(), true, null);
                return;
            }
            return;
        } else if (item.getChildren() != null) {
            createDrawerView(item, true);
            return;
        } else {
            ConfigService configService;
            switch (item.getItemType()) {
                case 4:
                    openSection(Section.fromListItem(item), "contentGuide");
                    return;
                // Service item: with an account it gets a page of its lists (or, when unreadable,
                // a message naming the service three times with the help link moved to the
                // header); with no account, flipboard shows an inline page and other services open
                // a login screen.
                case 5:
                    configService = (ConfigService) item;
                    if (FlipboardManager.INSTANCE.getUser().getAccountForService(configService.id) != null) {
                        ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_view, null);
                        drawerView.setServiceId(configService.id);
                        this.viewFlipper.addViewAndShow(drawerView);
                        if (configService.canRead) {
                            // The page key for a readable service, e.g. id "twitter" gives
                            // "getMyLists?service=twitter".
                            loadServiceItems(drawerView, configService, "getMyLists?service=" + configService.id);
                        } else {
                            ((FLStaticTextView) drawerView.findViewById(R.id.content_drawer_header)).setText(Format.format(getString(R.string.add_content_more_sources_empty_message), configService.getName(), configService.getName(), configService.getName()));
                            drawerView.feedEnabled = false;
                            drawerView.findViewById(R.id.help_link_header).setVisibility(View.VISIBLE);
                            drawerView.findViewById(R.id.help_link_footer).setVisibility(View.GONE);
                        }
                        drawerView.setTitleAndDescription(configService.getName(), configService.getDescription());
                        drawerView.listView.setOnItemClickListener(this);
                        this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(drawerView));
                        return;
                    } else if (configService.id.equals("flipboard")) {
                        ContentDrawerHandler.LOG.debug("log in to flipboard service");
                        View loginView = View.inflate(this, R.layout.content_drawer_non_flipboard_user, null);
                        this.viewFlipper.addView(loginView);
                        this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(loginView));
                        return;
                    } else {
                        ContentDrawerHandler.LOG.debug("log in to non-flipboard service");
                        if (NetworkManager.instance.isConnected()) {
                            Intent intent = new Intent(this, ServiceLoginActivity.class);
                            intent.putExtra("service", configService.id);
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
                            prepareNavigation();
                            startActivity(intent);
                            return;
                        }
                        FLToast.showError(this, getString(R.string.connectToOpenItem));
                        return;
                    }
                // Section list item: a "feed" opens directly, a "folder" with a page key loads
                // that page into a new drawer page, and anything else does nothing.
                case 8:
                    SectionListItem sectionItem = (SectionListItem) item;
                    if (sectionItem.type.equals("feed")) {
                        openSection(Section.fromListItem(item), "contentGuide");
                        return;
                    } else if (sectionItem.type.equals("folder") && sectionItem.pageKey != null) {
                        // Gets the service config by the item's service id so the fetch uses the
                        // same service settings.
                        configService = FlipboardManager.INSTANCE.getConfigService(sectionItem.service);
                        ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_view, null);
                        drawerView.listView.setOnItemClickListener(this);
                        this.viewFlipper.addViewAndShow(drawerView);
                        loadServiceItems(drawerView, configService, sectionItem.pageKey);
                        return;
                    } else {
                        return;
                    }
                // Expands the collapsed search group in place instead of opening a page.
                case 9:
                    ((FLSearchView.CollapsedItemList) item).expand();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds a drawer page listing the item's children. The title is the folder's categoryTitle
     * for type 3 when set, else the item name; slideIn picks animated display or a plain switch to
     * the page.
     */
    protected final ContentDrawerView createDrawerView(ContentDrawerListItem item, boolean slideIn) {
        String categoryTitle;
        ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_view, null);
        if (item.getItemType() == 3) {
            categoryTitle = ((ConfigFolder) item).categoryTitle;
        } else {
            categoryTitle = null;
        }
        drawerView.setTitleAndDescription(categoryTitle == null ? item.getName() : categoryTitle, item.getDescription());
        drawerView.setServiceId(item.getService());
        drawerView.adapter.setItems(item.getChildren());
        drawerView.listView.setOnItemClickListener(this);
        // The favorites folder gets a null empty message in place of the default one.
        if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("_favorites_")) {
            drawerView.setEmptyMessage(null);
        }
        if (slideIn) {
            this.viewFlipper.addViewAndShow(drawerView);
        } else {
            this.viewFlipper.addView(drawerView);
            this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(drawerView));
        }
        return drawerView;
    }

    /**
     * Fetches one page of a service's list asynchronously and fills the given page; an error or an
     * empty result shows the page's empty message.
     */
    private void loadServiceItems(final ContentDrawerView view, final ConfigService service, String page) {
        User user = FlipboardManager.INSTANCE.getUser();
        FlipboardManager.INSTANCE.getFlapClient().fetchSectionList(user, service, page, new Flap.SectionListObserver() {
            @Override
            public final void onSuccess(Object data) {
                SectionListResult listResult = (SectionListResult) data;
                List<ContentDrawerListItem> items = listResult.getItems();
                if (items == null || items.isEmpty()) {
                    view.showEmptyMessage();
                } else if (service.id.equals("flipboard")) {
                    addItemsToView(items, listResult.pageKey, FlipboardManager.INSTANCE.getUser().getAccountForService("flipboard"));
                } else {
                    addItemsToView(items, listResult.pageKey, null);
                }
            }

            private void addItemsToView(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                // Adapter changes are posted to the main thread because they touch views.
                FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            view.adapter.addAccount(account);
                        }
                        // Stores the page key returned with this result on the drawer page.
                        view.setPageKey(pageKey);
                        for (ContentDrawerListItem listItem : items) {
                            view.adapter.addItem(listItem);
                        }
                    }
                });
            }

            @Override
            public final void onError(String errorMessage) {
                view.showEmptyMessage();
            }
        });
    }

    /**
     * selectionPath must not be null because equals is called on it; "profile" opens straight to
     * the favorites category.
     */
    public static void open(Activity context, String selectionPath) {
        Intent intent = new Intent(context, FlipboardApplication.instance.isTablet2() ? ContentDrawerTabletActivity.class : ContentDrawerPhoneActivity.class);
        intent.putExtra("selection_path", selectionPath);
        if (selectionPath.equals("profile")) {
            intent.putExtra("extra_open_to_category", "content_drawer_category_favorites");
        }
        context.startActivity(intent);
        if (FlipboardApplication.instance.isTablet2()) {
            // On tablets the drawer slides in over the caller, with -1 given as the exit
            // animation.
            context.overridePendingTransition(R.anim.slide_in_under, -1);
        }
    }
}

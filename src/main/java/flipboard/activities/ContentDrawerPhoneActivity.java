/*
 * Shows the phone content drawer as a stack of drill-down views in the inherited viewFlipper. It
 * reads intent extras for a folders-only mode and an optional folder to open. It also subscribes
 * to the content drawer handler so the top-level list is refilled, on the main thread, whenever
 * the handler publishes new items. Back presses pop nested views or close the activity. On a
 * configuration change only the nested view currently shown is saved: its fields go into the
 * bundle and its items are parked in FlipboardManager. The observer registered in onCreate is
 * removed in onDestroy.
 */
package flipboard.activities;

import flipboard.app.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observer;

import java.util.List;

public class ContentDrawerPhoneActivity extends ContentDrawerActivity {

    private ContentDrawerView drawerView;
    private Observer<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerHandlerMessage, Object> observer;
    private String selectionPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_layout);
        setupViews();
        // If the activity is already finishing once setup is done, the lookup and observer
        // registration below are skipped, so observer stays null; onDestroy checks for that.
        if (isFinishing()) {
            return;
        }

        drawerView = (ContentDrawerView) findViewById(R.id.content_drawer_view);
        // drawerView must be assigned before processIntent, which may write adapter.foldersOnly on
        // it.
        restoreState(savedInstanceState);

        processIntent(getIntent());

        observer = new Observer<ContentDrawerHandler, ContentDrawerHandler.ContentDrawerHandlerMessage, Object>() {
            @Override
            public void onEvent(ContentDrawerHandler object, ContentDrawerHandler.ContentDrawerHandlerMessage arg, Object data) {
                // Handler events may arrive off the main thread, so every branch that touches
                // views posts its work through runOnMainThread.
                switch (arg) {
                    case FLIPBOARD_ACCOUNT_LOGGED_IN:
                        ContentDrawerHandler.LOG.debug("ContentDrawerActivity received FLIPBOARD_ACCOUNT_LOGGED_IN");
                        break;
                    case SECTIONS_INVALIDATED:
                        // Section updates are ignored while the flipper is empty or no list was
                        // sent; null data is not forwarded here.
                        if (viewFlipper.getChildCount() > 0 && data != null) {
                            final List<ContentDrawerListItem> items = (List<ContentDrawerListItem>) data;
                            FlipboardManager.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTopLevel(items);
                                }
                            });
                        }
                        break;
                    case TOPLEVEL_INVALIDATED:
                        final List<ContentDrawerListItem> newItems = (List<ContentDrawerListItem>) data;
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops every view above the root before refilling. For example,
                                // with 3 children removeViews(1, 2) leaves only index 0, so no
                                // nested view keeps showing stale items. data may be null in this
                                // branch.
                                if (viewFlipper.getChildCount() > 1) {
                                    viewFlipper.removeViews(1, viewFlipper.getChildCount() - 1);
                                    viewFlipper.invalidate();
                                }
                                updateTopLevel(newItems);
                            }
                        });
                        break;
                    case SECTIONS_RESET:
                        // Only asks the handler to reload; the new list reaches this activity
                        // through a later message, not here.
                        FlipboardManager.getContentDrawerHandler().loadTopLevel();
                        break;
                }
            }
        };

        FlipboardManager.getContentDrawerHandler().observeTopLevel(observer);
    }

    /**
     * The account is only looked up for the debug log. The click listener is set again on each
     * refresh. When selectionPath is set, the first ConfigFolder whose remoteid equals it is
     * opened. Other item types, and a null list, skip the search.
     */
    final void updateTopLevel(List<ContentDrawerListItem> items) {
        Account account = flipboardManager.getUser().getAccountForService("flipboard");
        log.debug("updateTopLevel flipboardAccount is %s", account);
        drawerView.adapter.setItems(items);
        drawerView.listView.setOnItemClickListener(this);
        if (items != null && selectionPath != null) {
            for (ContentDrawerListItem item : items) {
                if (item instanceof ConfigFolder) {
                    ConfigFolder folder = (ConfigFolder) item;
                    if (selectionPath.equals(folder.remoteid)) {
                        createDrawerView(item, false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * With no extras, both foldersOnly and selectionPath keep their current values. With extras, a
     * missing "selection_path" clears the path. foldersOnly is only ever switched on here, never
     * back off.
     */
    private void processIntent(Intent intent) {
        Bundle args = intent.getExtras();
        if (args != null) {
            if (args.getBoolean("opened_from_discovery", false)) {
                drawerView.adapter.foldersOnly = true;
            }
            if (args.containsKey("selection_path")) {
                selectionPath = args.getString("selection_path");
            } else {
                selectionPath = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved while the root view is shown. The current view's items go to
        // FlipboardManager, not into the bundle, and onRestoreInstanceState reads them back from
        // there.
        if (!viewFlipper.isFirstView() && viewFlipper.getCurrentView() instanceof ContentDrawerView) {
            ContentDrawerView drawerView = (ContentDrawerView) viewFlipper.getCurrentView();
            outState.putString("state_title", drawerView.title);
            outState.putString("state_description", drawerView.description);
            outState.putBoolean("state_has_content", drawerView.hasContent);
            if (!drawerView.hasContent) {
                FLStaticTextView noContentView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_title);
                outState.putString("state_no_content_text", noContentView.getText().toString());
            }
            outState.putString("state_service", drawerView.serviceId);
            if (drawerView.pageKey != null) {
                outState.putString("state_pagekey", drawerView.pageKey);
            }
            FlipboardManager.setContentDrawerItems(drawerView.adapter.getItems());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // "state_title" is present only when onSaveInstanceState saved a nested view.
        if (savedInstanceState.containsKey("state_title")) {
            ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_view, null);
            drawerView.setTitleAndDescription(savedInstanceState.getString("state_title"),
                    savedInstanceState.getString("state_description"));
            drawerView.listView.setOnItemClickListener(this);
            drawerView.setItems(FlipboardManager.getContentDrawerItems());
            drawerView.setServiceId(savedInstanceState.getString("state_service"));
            drawerView.setPageKey(savedInstanceState.getString("state_pagekey"));
            drawerView.setHasContent(savedInstanceState.getBoolean("state_has_content"));
            if (!drawerView.hasContent) {
                FLStaticTextView noContentView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_title);
                noContentView.setText(savedInstanceState.getString("state_no_content_text"));
                drawerView.findViewById(R.id.no_content_container).setVisibility(View.VISIBLE);
                drawerView.findViewById(R.id.search_results_list).setVisibility(View.GONE);
            }
            // The restored view replaces every child of the flipper. Animations are cleared first
            // so showNext switches to it without a transition.
            viewFlipper.removeAllViews();
            viewFlipper.addView(drawerView);
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.showNext();

        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 here is a literal value, not RESULT_OK. The view at index 1 is assumed to
        // be a ContentDrawerView.
        if (requestCode == 3 && resultCode == 1) {
            ContentDrawerView view = (ContentDrawerView) viewFlipper.getChildAt(1);
            // refill the opened view from the "featured" group
            for (ContentDrawerListItem item : FlipboardManager.getContentDrawerHandler().items) {
                // Items of type 3 are cast to ConfigFolder. The first one whose group is
                // "featured" supplies the children and title, and the loop stops there.
                if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("featured")) {
                    view.adapter.setItems(item.getChildren());
                    view.setTitleAndDescription(item.getTitle(), item.getTitleSuffix());
                    break;
                }
            }
        }
    }

    @Override
    public final void prepareNavigation() {
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean poppedView = false;
        // When a selection path is set, back clears it and poppedView stays false, so the activity
        // still finishes below.
        if (selectionPath != null) {
            selectionPath = null;
        } else {
            viewFlipper.getChildAt(viewFlipper.getDisplayedChild());
            // On a nested view, the views above the current one are removed. On the first view
            // nothing is popped and the activity finishes.
            if (!viewFlipper.isFirstView() && viewFlipper.getChildCount() > 0) {
                viewFlipper.removeViewsFromCurrent();
                poppedView = true;
            }
        }
        if (!poppedView) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The handler outlives this activity, so the observer must be unregistered here; the null
        // check covers the early return in onCreate.
        if (observer != null && FlipboardManager.getContentDrawerHandler() != null) {
            FlipboardManager.getContentDrawerHandler().removeObserver(observer);
        }
        super.onDestroy();
    }
}

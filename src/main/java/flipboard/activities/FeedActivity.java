/*
 * Base activity that resolves the section named by the intent's "sid" extra, picks the current
 * item from it, and observes that section until the activity is destroyed. onCreate looks the
 * section up among the user's sections, creating and queuing a pending placeholder when it is
 * missing, then stores the item named by "extra_current_item"; the getters expose that state to
 * subclasses and usage code. The static populateMenu builds an item's menu (save, visit, report,
 * mark unread) and wires its clicks. The save action may start a read-later login with request
 * code 1, and onActivityResult finishes that save through the activity's pendingFeedItem. The
 * metering click handlers send a MeterView-tagged view either to a subscribe web link or to the
 * service login screen.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import flipboard.app.R;
import flipboard.app.flipping.FlippingBitmap;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;
import flipboard.util.MeterView;
import flipboard.util.MeteringHelper;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for activities showing the feed of a section.
 */
public abstract class FeedActivity extends FlipboardActivity implements Observer {
    public final Log log = Log.getLog("activities");

    /**
     * The item the screen opens on, as returned by ItemUtil.unwrapActivity. It stays null when no
     * item id was passed or no section was resolved.
     */
    protected FeedItem currentItem;
    /**
     * The raw id from the intent, kept even when the section lookup does not find the item.
     */
    protected String currentItemId;

    /**
     * Null only when no "sid" string was passed and the intent carries other extras. In every
     * other case onCreate fills it, with a placeholder if needed.
     */
    protected Section section;

    /**
     * Set only when this activity was added as the section's observer, so onDestroy removes only a
     * registration that actually happened. It stays false when onCreate returned early because the
     * activity was finishing.
     */
    protected boolean registered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate has already decided to finish, so setup is skipped: section stays null
        // and no observer is registered.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();

        String sid = intent.getStringExtra("sid");
        // A sid the user does not follow gets a placeholder section on the "flipboard" service,
        // handed to the user through addPendingSection.
        if (sid != null) {
            section = flipboardManager.getUser().findSection(sid);
            if (section == null) {
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.INSTANCE.getUser().addPendingSection(section);
            }
        }
        // Reached with a null section only when no "sid" string was given. Extras that are absent,
        // hold only the sid key, or are empty still get a placeholder for the possibly null sid,
        // an unwanted usage event, and an immediate item load. Any other extras leave the section
        // null.
        if (section == null && (intent.getExtras() == null || intent.hasExtra("sid") && intent.getExtras().size() == 1 || !intent.hasExtra("sid") && intent.getExtras().size() == 0)) {
            Log.main.warn("section not found: %s, %s", sid, intent);
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "FeedActivity_section_null");
            section = new Section(sid, null, null, "flipboard", null, false);
            FlipboardManager.INSTANCE.getUser().addPendingSection(section);
            section.loadItems();
        }

        String itemId = intent.getStringExtra("extra_current_item");
        // The item is looked up only in a resolved section, and the lookup result goes through
        // unwrapActivity before it is stored.
        if (itemId != null && section != null) {
            currentItemId = itemId;
            currentItem = section.findItemById(itemId);
            currentItem = ItemUtil.unwrapActivity(currentItem);
        }

        // Observation starts only with a section; registered records that for onDestroy.
        if (section != null) {
            registered = true;
            section.addObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The registered flag guards against removing an observer that was never added.
        if (section != null && registered) {
            section.removeObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each time the window detaches, the manager is asked to mark the section read, with no
        // specific item.
        FlipboardManager.INSTANCE.markItemRead(section, null);
    }

    /**
     * The items the screen shows: the current item.
     */
    public List<FeedItem> getFeedItems() {
        // Holds at most one item, and is empty when no current item was found.
        return currentItem != null ? Collections.singletonList(currentItem) : Collections.<FeedItem>emptyList();
    }

    /**
     * What the screen shows, as usage events name it.
     */
    public String getItemType() {
        return "section";
    }

    /**
     * The web address of what the screen shows: the current item's source.
     */
    public String getItemUrl() {
        return currentItem != null ? currentItem.getSourceURL() : null;
    }

    @Override
    protected String getRemoteId() {
        // Falls back to the base activity's remote id when no section was resolved.
        return section != null ? section.tocSection.getRemoteid() : super.getRemoteId();
    }

    @Override
    public final void onEvent(Object o, Object o1, Object o2) {

    }

    /**
     * Has no default behaviour; subclasses may override it to react to an updated item.
     */
    public void onFeedItemUpdated(FeedItem ev) {
    }

    /**
     * The remote id of the section the activity shows: its section's, or else the one it was started with.
     */
    protected String getSectionId() {
        // Prefers the resolved section's id, so a placeholder created for a missing section still
        // answers with the sid it was built from.
        if (section != null) {
            return section.tocSection.getRemoteid();
        }
        return getIntent().getStringExtra("sid");
    }

    public final Section getSection() {
        return section;
    }

    public final FlippingBitmap getFlippingBitmap() {
        // Returns null in every case, and subclasses cannot override it.
        return null;
    }

    /**
     * Adds item actions to the toolbar menu and installs one click listener for them; an item
     * without an id gets neither. Save appears only when the item allows link sharing and the
     * user's subscription service has a display name. Mark unread appears only when the item
     * supports both read states and is currently read. The listener returns true for the ids it
     * handles and false for any other id.
     */
    public static void populateMenu(FLToolbar menuView, final FeedItem item, final Section section, final FlipboardActivity activity) {
        Menu menu = menuView.getMenu();
        if (item.getId() != null) {
            ConfigService service = FlipboardManager.INSTANCE.getUser().getSubscriptionService();
            if (item.getCanShareLink() && service != null && service.displayName() != null) {
                menu.add(Menu.NONE, R.id.save_to, Menu.NONE,
                        Format.format(activity.getString(R.string.save_to), service.displayName()));
            }

            menu.add(Menu.NONE, R.id.visit_article, Menu.NONE, R.string.feed_item_menu_visit);

            menu.add(Menu.NONE, R.id.report_article, Menu.NONE, R.string.report_content);

            if (item.getCanRead() && item.getCanUnread() && item.isRead()) {
                menu.add(Menu.NONE, R.id.mark_unread, Menu.NONE, R.string.mark_unread);
            }
            FLToolbar.doNothing();

            menuView.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                    case R.id.report_article:
                        // The flag dialog is shown only while the activity is resumed; otherwise
                        // the click is reported as unhandled.
                        if (activity != null && activity.resumed) {
                            SocialHelper.Reporter.showFlagDialog(activity, section, item, "inappropriate");
                            return true;
                        }
                        return false;
                    case R.id.visit_article:
                        // Items whose content service account has cookies are opened in the app, others in the browser.
                        if (item.getSourceURL() != null) {
                            String urlString;
                            // The first entry of getUrls wins over the source URL. For example,
                            // urls [a, b] opens a, while a null or empty list opens the source
                            // URL.
                            if (item.getUrls() != null && !item.getUrls().isEmpty()) {
                                urlString = item.getUrls().get(0);
                            } else {
                                urlString = item.getSourceURL();
                            }
                            String service = item.getContentService();
                            if (service != null) {
                                Account account = FlipboardManager.INSTANCE.getUser().getAccountForService(service);
                                if (account != null && (account.userService.cookies != null)) {
                                    // An in-app open passes the section's remote id as the partner
                                    // id, or null when there is no section.
                                    String partnerId = section != null ? section.tocSection.getRemoteid() : null;
                                    FlipboardUtil.openUrlInDetail(activity, urlString, partnerId);
                                    return true;
                                }
                            }
                            // Otherwise the URL goes to any ACTION_VIEW handler, tagged with
                            // Browser.EXTRA_APPLICATION_ID so a browser can reuse a window for
                            // this application.
                            Uri uri = Uri.parse(urlString);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard");
                            activity.startActivity(intent);
                        }
                        // Leads to returning true, also when the item has no source URL and
                        // nothing was opened.
                        break;
                    case R.id.save_to:
                        // Any item left over from an earlier save attempt is dropped first.
                        activity.pendingFeedItem = null;
                        // Uses the subscription service captured when the menu was built. With a
                        // service id the item is saved at once; otherwise the user is asked
                        // whether to log into a read-later service.
                        if ((service != null ? service.id : null) != null) {
                            SocialHelper.saveItem(item, activity);
                        } else {
                            FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                            dialog.setTitle(R.string.save_to_read_later_title);
                            dialog.setMessage(R.string.save_to_read_later_message);
                            dialog.setNegativeText(R.string.cancel);
                            dialog.setPositiveText(R.string.yes_button);
                            dialog.responseListener = new FLDialogAdapter() {
                                @Override
                                public void onPositive(DialogFragment dialogFragment) {
                                    Intent intent;
                                    // The item is parked on the activity so that onActivityResult
                                    // for request code 1 can save it after the login.
                                    activity.pendingFeedItem = item;
                                    intent = new Intent(activity, ReadLaterActivity.class)
                                            .putExtra("finishOnSuccessfulLogin",
                                                    true);
                                    activity.startActivityForResult(intent, 1);
                                }
                            };
                            dialog.show(activity.getSupportFragmentManager(), "read_later");
                        }
                        break;
                    case R.id.mark_unread:
                        User user = FlipboardManager.INSTANCE.getUser();
                        ArrayList<FeedItem> unreadItems = new ArrayList<>();
                        // The local read flag changes before the request is sent, and both
                        // callbacks below only log.
                        item.setRead(false);
                        unreadItems.add(item);
                        Flap flapClient = FlipboardManager.INSTANCE.getFlapClient();
                        // This action needs a non-null section to get the remote id that the read
                        // request is sent for.
                        String sectionId = section.tocSection.getRemoteid();
                        Flap.TypedResultObserver callback = new Flap.TypedResultObserver() {
                            @Override
                            public void notifySuccess(Object result) {
                                Log.main.info("successfully mark unread item %s ", item.getId());
                            }

                            @Override
                            public void notifyFailure(String message) {
                                Log.main.warn("failed to mark unread %s ", item.getId());
                            }
                        };
                        if (unreadItems.size() > 0) {
                            flapClient.new ReadRequest(user).send(sectionId, unreadItems, callback);
                        }
                        break;
                    default:
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the read-later login started from populateMenu's save action.
        if (requestCode == 1) {
            FeedItem saveToItem = pendingFeedItem;
            pendingFeedItem = null;//always clear it.
            // The parked item is saved only on RESULT_OK, so a cancelled login drops it.
            if (resultCode == RESULT_OK && saveToItem != null) {
                SocialHelper.saveItem(saveToItem, this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Method to be passed to views and used in the XML inflation.
     */
    public void onSignInServiceClicked(View view) {
        openServiceLogin(view, false);
    }

    public void onSubscribeServiceClicked(View view) {
        // Same flow as sign-in, but it tries the service's subscribe web link first and marks the
        // metering exit as subscribe.
        openServiceLogin(view, true);
    }

    /**
     * if subscribe is true and the service has a subscribe web link, that link is handled.
     * Otherwise it falls back to the service login.
     */
    private void openServiceLogin(View view, boolean subscribe) {
        // Precondition: the view's tag is a MeterView. It names the service and the view type that
        // is reported as the navigation source.
        MeterView meterView = (MeterView) view.getTag();
        String serviceName = meterView.getService();
        boolean usedSubscribeWebLink = false; // true if the subscribe url was handled
        if (subscribe) {
            ConfigService configService = FlipboardManager.getConfigService(serviceName);
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                // The return value of handleUrl decides whether the login screen is still needed.
                // The meter's view type is passed along as the source.
                usedSubscribeWebLink = FlipboardUrlHandler.handleUrl(this, Uri.parse(configService.subscribeWebLink), meterView.getViewType().toString(), null);
            }
        }
        // Fallback: open ServiceLoginActivity for the service, record the exit path on the meter,
        // and finish this activity. When the subscribe link was handled, this activity stays open.
        if (!usedSubscribeWebLink) {
            Intent login = new Intent(this, ServiceLoginActivity.class);
            login.putExtra("service", serviceName);
            Object tag = view.getTag();
            if (tag instanceof MeterView) {
                MeterView inalinebox = (MeterView) tag;
                login.putExtra("extra_nav_from", inalinebox.getViewType().toString());
            }
            if (subscribe) {
                login.putExtra("subscribe", true);
                setExitPath2(view, MeteringHelper.ExitPath.subscribe);
            } else {
                setExitPath2(view, MeteringHelper.ExitPath.signIn);
            }
            login.putExtra("extra_usage_login_opened_from", meterView.getViewType().toString());
            startActivity(login);
            finish();
        }
    }

    /**
     * Records on the view's MeterView how the user left the meter; a view tagged with anything
     * else is left unchanged.
     */
    private static void setExitPath2(View view, MeteringHelper.ExitPath exitPath) {
        Object tag = view.getTag();
        if (tag instanceof MeterView) {
            MeterView inalinebox = (MeterView) tag;
            inalinebox.setExitPath(exitPath);
        }
    }

    /**
     * Click handler for the metering logo; it does nothing in this base class.
     */
    public void onMeteringLogoClicked(View view) {
    }
}

/*
 * Lets the user pick one account to share with and, for services that support share targets, one
 * or more targets on that account, then returns the choice to the caller as result extras when the
 * activity finishes. onCreate builds a flat list of header, logged-in account and
 * not-yet-logged-in service rows on a root pane inside a ViewFlipper. Two shared fields,
 * selectedAccount and selectedShareTargets, are changed only through selectAccount and
 * toggleShareTarget, and every Adapter reads them when drawing check states and summaries.
 * Checking an account whose service supports share targets pushes a second pane whose rows are
 * loaded asynchronously from the section list. Back pops panes until the root is showing, and
 * finish() turns the two fields into the result.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.ShareHelper;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChooseAccountActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Account whose row is checked; finish() reports RESULT_CANCELED while it is null.
     */
    Account selectedAccount;
    /**
     * Chosen targets, keyed by id with the display name as value; ids coming from list rows are
     * the SHA-1 hex of the item's remoteid, so keys taken from the intent or account meta must use
     * the same form to match rows. Reset to null whenever selectAccount switches accounts.
     */
    Map<String, Object> selectedShareTargets;
    /**
     * Stack of panes; the root pane is child 0.
     */
    ChooseAccountViewFlipper flipper;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // The base onCreate may already have finished the activity, in which case no list or views
        // are built.
        if (isFinishing()) {
            return;
        }

        // Same extra key that finish() writes back, compared against
        // Account.getServiceAndUserId().
        String selectedAccountServiceId = getIntent().getStringExtra("flipboard.extra.selectedAccount");
        Map<String, Object> initialShareTargets = ShareHelper.getShareTargets(getIntent());

        List<AccountItem> accountItems = new ArrayList<>();
        AccountItem selected = null;
        // Only services the user has an account on and that can compose become account rows; the
        // row's service is looked up again from the account's own service id.
        for (ConfigService service : FlipboardManager.getAccountServices()) {
            Account account = flipboardManager.getUser().getAccount(service.id);
            if (account != null) {
                if (service.canCompose) {
                    ConfigService userService = FlipboardManager.getConfigService(account.getService());
                    AccountItem accountItem = new AccountItem(account, userService);
                    accountItems.add(accountItem);
                    // The first account matching the requested id wins.
                    if (selected == null && account.getServiceAndUserId().equals(selectedAccountServiceId)) {
                        selected = accountItem;
                    }
                }
            }
        }

        // The header is appended last and the reverse below moves it to the front, so the account
        // rows end up in reverse order of getAccountServices; for services A and B the list [A, B,
        // header] becomes [header, B, A].
        if (!accountItems.isEmpty()) {
            accountItems.add(AccountItem.header(getResources().getString(R.string.service_picker_to_services)));
        }
        Collections.reverse(accountItems);

        boolean headerAdded = false;
        // Compose-capable services outside the account-service list follow as login rows, under a
        // single header added before the first of them.
        for (ConfigService service : FlipboardManager.getConfigServicesMap().values()) {
            if (service.canCompose && !FlipboardManager.getAccountServices().contains(service)) {
                if (!headerAdded) {
                    accountItems.add(AccountItem.header(
                            getResources().getString(R.string.other_services_share_picker_header)));
                    headerAdded = true;
                }
                accountItems.add(new AccountItem(service));
            }
        }

        // Nothing to show; with selectedAccount still null, finish() sets RESULT_CANCELED.
        if (accountItems.isEmpty()) {
            log.debug("No services logged in");
            finish();
            return;
        }

        // Whenever the list is non-empty its first entry is one of the two headers, so this
        // fallback holds no account and no service.
        if (selected == null) {
            selected = accountItems.get(0);
        }

        // selectedAccount starts null, so passing a header's null account keeps nothing selected.
        selectAccount(selected.account);

        // Targets passed in the intent take priority over those stored in the account's meta.
        if (initialShareTargets == null && selectedAccount != null) {
            initialShareTargets = selectedAccount.meta.selectedShareTargets;
        }

        // Targets are replayed one by one through toggleShareTarget, so a service without multiple
        // selection keeps only the last entry of the map.
        if (initialShareTargets != null && selected.service != null) {
            for (Map.Entry<String, Object> entry : initialShareTargets.entrySet()) {
                toggleShareTarget(entry.getKey(), entry.getValue().toString(), selected.service);
            }
        }

        // The root pane is the only page added without an animation, since the flipper has just
        // one child then.
        flipper = new ChooseAccountViewFlipper(this);
        View initialPane = View.inflate(this, R.layout.choose_account_pane_layout, null);

        FLToolbar toolbar = (FLToolbar) initialPane.findViewById(R.id.fl_toolbar);
        toolbar.setTitle(R.string.share_destination_title);

        Adapter adapter = new Adapter(this, accountItems);
        ListView listView = (ListView) initialPane.findViewById(R.id.choose_account_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        flipper.addPage(initialPane, adapter);
        setContentView(flipper);
    }

    @Override
    public void finish() {
        // A cancelled result carries no extras; otherwise the account id and the current targets,
        // which may be null, go into the result intent.
        if (selectedAccount == null) {
            setResult(RESULT_CANCELED);

        } else {
            Intent intent = new Intent();
            intent.putExtra("flipboard.extra.selectedAccount", selectedAccount.getServiceAndUserId());
            ShareHelper.putShareTargets(intent, selectedShareTargets);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item clicks are ignored while FlipboardManager reports a touch being held.
        if (FlipboardManager.isTouchHeld()) {
            return;
        }
        // getView tags only login-service rows with their item and sets the tag to null on every
        // other row, so only those rows start a login; all other rows toggle their checkbox, which
        // runs the listener set up in getView.
        final Object item = view.getTag();
        if (item != null && item instanceof AccountItem
                && ((AccountItem) item).type == AccountItem.Type.nonaccountservice) {
            AccountItem accountItem = (AccountItem) item;
            SocialHelper.showServiceLogin(this, accountItem.service, new SocialHelper.ServiceLoginObserver() {
                @Override
                public void onLoginResult(boolean success, ConfigService configService) {
                    if (success) {
                        // The new account is read back from the user after a successful login; if
                        // it is still missing, the activity stays open.
                        final Account account = flipboardManager.getUser().getAccount(configService.id);  // might be null
                        if (account != null) {
                            selectAccount(account);
                            // selectAccount has just cleared the targets, so the account's stored
                            // targets become the result before finishing.
                            selectedShareTargets = selectedAccount.meta.selectedShareTargets;
                            finish();
                        }
                    }
                }
            });
        } else {
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.toggle();
            }
        }
    }

    /**
     * Walks the tree recursively and removes from selectedIds every hashed remoteid found; ids
     * left behind are no longer in the list. An item that has a remoteid is not searched for
     * children.
     */
    final void removeItemIds(List<SectionListItem> items, Set<String> selectedIds) {
        for (SectionListItem item : items) {
            if (item.remoteid != null) {
                selectedIds.remove(JavaUtil.sha1Hex(String.valueOf(item.remoteid)));
            } else if (item.items != null) {
                removeItemIds(item.items, selectedIds);
            }
        }
    }

    /**
     * Flattens the tree into the adapter: a folder with children becomes a header followed by its
     * children, and any other item is added only if it has a remoteid. When selectDefault is set,
     * items flagged as default are selected as they are added, at every depth.
     */
    final void addItems(List<SectionListItem> items, Adapter adapter, ConfigService service, boolean selectDefault) {
        for (SectionListItem item : items) {
            if (item.type.equals("folder") && item.items != null) {
                adapter.add(AccountItem.header(item.title));
                addItems(item.items, adapter, service, selectDefault);
            } else {
                if (item.remoteid != null) {
                    if (selectDefault && item._default) {
                        selectItem(item, service);
                    }
                    adapter.add(new AccountItem(item, service));
                }
            }
        }
    }

    /**
     * Compares by reference; a true result means the account changed and the targets were dropped,
     * which callers use to decide whether to restore stored targets and refresh the list.
     */
    final boolean selectAccount(Account account) {
        boolean changed = false;
        if (account != selectedAccount) {
            selectedAccount = account;
            selectedShareTargets = null;
            changed = true;
        }
        return changed;
    }

    /**
     * The id is the SHA-1 hex of the remoteid as a string, the same key used by the row checkboxes
     * and removeItemIds.
     */
    final boolean selectItem(SectionListItem item, ConfigService service) {
        return toggleShareTarget(JavaUtil.sha1Hex(String.valueOf(item.remoteid)), item.getName(), service);
    }

    /**
     * Adds an id that is absent, first clearing the map for single-select services, and removes a
     * present id only while more than one is selected, so the selection never becomes empty this
     * way. With {a}, toggling a returns false and keeps {a}; with {a, b} it leaves {b}; with {a}
     * on a single-select service, toggling b gives {b}. Returns true only when the map changed,
     * and false for a null id.
     */
    final boolean toggleShareTarget(String id, String name, ConfigService service) {
        if (id != null) {
            if (selectedShareTargets == null) {
                selectedShareTargets = new ArrayMap<>();
            }
            if (!selectedShareTargets.containsKey(id)) {
                if (!service.supportsMultipleSelectedShareTargets) {
                    selectedShareTargets.clear();
                }
                selectedShareTargets.put(id, name);
                return true;
            }
            if (selectedShareTargets.size() > 1) {
                selectedShareTargets.remove(id);
                return true;
            }
        }
        return false;
    }

    final boolean hasSelectedShareTargets() {
        return selectedShareTargets != null && selectedShareTargets.size() > 0;
    }

    final boolean isShareTargetSelected(String id) {
        return selectedShareTargets != null && selectedShareTargets.containsKey(id);
    }

    @Override
    public void onBackPressed() {
        // On an inner pane Back returns one level instead of closing the activity.
        if (flipper.getChildCount() > 0 && !flipper.isAtRoot()) {
            flipper.animateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final String getPageName() {
        return "account_select";
    }

    /**
     * One list row: an account row holds account and service, an item row holds a section item and
     * its service, a login row holds only a service, and a header holds only a title.
     */
    static class AccountItem {
        enum Type {
            account, item, header, nonaccountservice
        }

        AccountItem.Type type;
        Account account;
        SectionListItem item;
        String title;
        ConfigService service;

        private AccountItem(AccountItem.Type type) {
            this.type = type;
        }

        AccountItem(Account account, ConfigService service) {
            this(Type.account);
            this.account = account;
            this.service = service;
        }

        AccountItem(SectionListItem item, ConfigService service) {
            this(Type.item);
            this.item = item;
            this.service = service;
        }

        AccountItem(ConfigService service) {
            this(Type.nonaccountservice);
            this.service = service;
        }

        static AccountItem header(String title) {
            AccountItem accountItem = new AccountItem(Type.header);
            accountItem.title = title;
            return accountItem;
        }

        final boolean isHeader() {
            return type == Type.header;
        }
    }

    /**
     * Shared by the root pane and every target pane; rows are drawn from the activity's current
     * selection, so a notifyDataSetChanged call is enough to refresh checks and summaries.
     */
    class Adapter extends ArrayAdapter<AccountItem> {

        Adapter(Context context, List<AccountItem> accountItems) {
            super(context, 0, 0, accountItems);
        }

        @Override
        public int getViewTypeCount() {
            // account item (can contain service), headers
            return 2;
        }

        /**
         * Headers and all other rows use different layouts, so recycled views are only reused for
         * rows of the same kind.
         */
        @Override
        public int getItemViewType(int position) {
            final AccountItem item = getItem(position);
            return item.isHeader() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions past the end and header rows cannot be clicked.
            return position >= getCount() || getCount() == 0 ? false : !getItem(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position gets back whatever view was passed in, possibly null.
            if (position >= getCount() || getCount() == 0) {
                return convertView;
            }

            final Context context = getContext();
            final AccountItem accountItem = getItem(position);

            if (convertView == null) {
                if (accountItem.isHeader()) {
                    convertView = View.inflate(context, R.layout.section_item_header, null);
                } else {
                    convertView = View.inflate(context, R.layout.choose_account_item, null);
                }
            }

            if (accountItem.isHeader()) {
                FLTextIntf titleView = (FLTextIntf) convertView.findViewById(R.id.title);
                titleView.setText(JavaUtil.nullToEmpty(accountItem.title));
                return convertView;
            }

            FLMediaView image = (FLMediaView) convertView.findViewById(R.id.share_service_picker_item_image);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = context.getResources().getDimensionPixelSize(R.dimen.share_service_picker_item_image_size);
            params.height = context.getResources().getDimensionPixelSize(R.dimen.share_service_picker_item_image_size);

            FLTextIntf titleView = (FLTextIntf) convertView.findViewById(R.id.share_service_picker_item_title);
            FLTextIntf titleSuffix = (FLTextIntf) convertView.findViewById(R.id.share_service_picker_item_subtitle_title_suffix);
            FLTextIntf description = (FLTextIntf) convertView.findViewById(R.id.share_service_picker_item_description);
            FLTextIntf detail = (FLTextIntf) convertView.findViewById(R.id.share_service_picker_item_detail);
            FLMediaView serviceBadge = (FLMediaView) convertView.findViewById(R.id.share_service_picker_item_badge);
            final CompoundButton checkbox = (CompoundButton) convertView.findViewById(R.id.checkbox);
            // The recycled checkbox may still carry the listener of another row; it is removed
            // before setChecked so that restoring the state does not act on the wrong item.
            checkbox.setOnCheckedChangeListener(null);

            // Section item row: the checkbox mirrors whether its hashed remoteid is among the
            // selected targets, and its drawable shows single or multiple selection.
            if (accountItem.item != null) {
                Load.createLoader(ChooseAccountActivity.this)
                        .load(accountItem.item.imageURL)
                        .placeholder(R.drawable.profile_placeholder)
                        .into(image);
                titleView.setText(accountItem.item.getName());
                titleSuffix.setText(accountItem.item.getTitleSuffix());
                description.setText(accountItem.item.getDescription());
                // The badge is loaded from the row's service, though only the item's own verified
                // flag and service decide whether it shows.
                if (accountItem.item.isVerified() && accountItem.item.getService() != null) {
                    Load.createLoader(ChooseAccountActivity.this)
                            .load(accountItem.service.getVerifiedImageURLOrDefault())
                            .into(serviceBadge);
                    serviceBadge.setVisibility(View.VISIBLE);
                } else {
                    serviceBadge.setVisibility(View.GONE);
                }

                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(isShareTargetSelected(JavaUtil.sha1Hex(String.valueOf(accountItem.item.remoteid))));
                checkbox.setButtonDrawable(accountItem.service.supportsMultipleSelectedShareTargets
                        ? R.drawable.checkbox_multi_selector_holo_light
                        : R.drawable.checkbox_selector_holo_light);
                checkbox.setFocusable(true);
                detail.setText(null);
                // A null tag makes a click on this row toggle the checkbox instead of starting a
                // login.
                convertView.setTag(null);

            } else if (accountItem.account != null) {
                Load.createLoader(ChooseAccountActivity.this)
                        .load(accountItem.account.userService.getProfileImage())
                        .placeholder(R.drawable.profile_placeholder)
                        .into(image);
                titleView.setText(accountItem.account.userService.screenname != null
                        ? accountItem.account.userService.screenname
                        : accountItem.account.getName());
                titleSuffix.setText(null);
                description.setText(accountItem.service.getName());
                serviceBadge.setVisibility(View.GONE);
                // Only the selected account summarises its targets: one target shows that target's
                // name, while three show "3" plus the service's plural display name.
                if (selectedAccount == accountItem.account && hasSelectedShareTargets()) {
                    if (selectedShareTargets.size() == 1) {
                        detail.setText(selectedShareTargets.entrySet().iterator().next().getValue().toString());
                    } else {
                        detail.setText(Format.format("%d %s", selectedShareTargets.size(),
                                accountItem.service.pluralShareTargetDisplayName()));
                    }
                } else {
                    detail.setText(null);
                }

                checkbox.setVisibility(View.VISIBLE);
                // The checkbox is checked only on the selected account's row.
                checkbox.setChecked(selectedAccount == accountItem.account);
                checkbox.setButtonDrawable(R.drawable.checkbox_selector_holo_light);
                checkbox.setFocusable(!accountItem.service.supportsShareTargets);
                convertView.setTag(null);

            } else if (accountItem.type == AccountItem.Type.nonaccountservice) {
                Load.createLoader(ChooseAccountActivity.this)
                        .load(accountItem.service.getIcon())
                        .placeholder(R.drawable.profile_placeholder)
                        .into(image);
                titleView.setText(accountItem.service.getName());
                description.setText(null);
                detail.setText(null);
                checkbox.setVisibility(View.GONE);
                convertView.setTag(accountItem);
            }

            // Empty text fields are hidden; the order of these checks does not matter.
            if (!JavaUtil.isEmpty(description.getText())) {
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            if (!JavaUtil.isEmpty(detail.getText())) {
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setVisibility(View.GONE);
            }
            if (!JavaUtil.isEmpty(titleSuffix.getText())) {
                titleSuffix.setVisibility(View.VISIBLE);
            } else {
                titleSuffix.setVisibility(View.GONE);
            }

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Account rows, the only rows that draw a checkbox and have no section item.
                    if (accountItem.item == null) {
                        // Accounts can only be changed from the root pane; elsewhere the checkbox
                        // is flipped back.
                        if (!flipper.isAtRoot()) {
                            buttonView.setChecked(!isChecked);
                            return;
                        }
                        if (isChecked) {
                            // A true result means a different account was chosen; its stored
                            // targets are then restored through toggleShareTarget, using the
                            // service looked up from the account.
                            if (selectAccount(accountItem.account) && selectedAccount != null) {
                                // restore the share targets previously selected for this account
                                final Map<String, Object> topics = selectedAccount.meta.selectedShareTargets;
                                if (topics != null) {
                                    final ConfigService sectionListService = FlipboardManager.getConfigService(String.valueOf(selectedAccount.getService()));
                                    for (Map.Entry<String, Object> entry : topics.entrySet()) {
                                        toggleShareTarget(entry.getKey(), entry.getValue().toString(), sectionListService);
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        } else {
                            // Unchecking the selected account is undone, so one account stays
                            // selected once chosen.
                            buttonView.setChecked(true);
                        }

                        // Services with share targets get a new pane listing the account's section
                        // list; its adapter starts empty, with a progress view shown as the list's
                        // empty view.
                        if (accountItem.service.supportsShareTargets) {
                            final ConfigService service = accountItem.service;
                            final String title = JavaUtil.capitalize(
                                    JavaUtil.nullToEmpty(accountItem.service.pluralShareTargetDisplayName()));
                            View pane = View.inflate(ChooseAccountActivity.this,
                                    R.layout.choose_account_pane_layout, null);

                            FLToolbar toolbar = (FLToolbar) pane.findViewById(R.id.fl_toolbar);
                            toolbar.setTitle(title);

                            final Adapter pageAdapter = new Adapter(ChooseAccountActivity.this, new ArrayList<AccountItem>());
                            ListView listView = (ListView) pane.findViewById(R.id.choose_account_list);
                            listView.setAdapter(pageAdapter);
                            listView.setOnItemClickListener(ChooseAccountActivity.this);

                            View progressLayout = pane.findViewById(R.id.ProgressLayout);
                            final View progressIndicator = progressLayout.findViewById(R.id.ProgressIndicator);
                            final FLTextIntf progressText = (FLTextIntf) progressLayout.findViewById(R.id.ProgressText);
                            progressIndicator.setVisibility(View.VISIBLE);
                            progressText.setText(ChooseAccountActivity.this.getResources().getString(R.string.loading));
                            listView.setEmptyView(progressLayout);

                            final ChooseAccountActivity activity = ChooseAccountActivity.this;
                            // The section list loads asynchronously; both callbacks move to the
                            // main thread before touching the selection or the adapter.
                            activity.flipboardManager.getSectionList(activity.flipboardManager.getUser(), service, new Flap.SectionListObserver() {
                                @Override
                                public void onSuccess(Object result) {
                                    final SectionListResult sectionList = (SectionListResult) result;
                                    FlipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sectionList.results != null) {
                                                // Selected ids that no longer appear anywhere in the
                                                // fetched tree are dropped from the selection.
                                                if (activity.hasSelectedShareTargets()) {
                                                    // remove any that no longer exist
                                                    Set<String> selectedIds = new HashSet<>(activity.selectedShareTargets.keySet());
                                                    activity.removeItemIds(sectionList.results, selectedIds);
                                                    for (String missingId : selectedIds) {
                                                        activity.selectedShareTargets.remove(missingId);
                                                    }
                                                }

                                                // Default-flagged items are auto-selected only when
                                                // no selection survived the pruning.
                                                activity.addItems(sectionList.results, pageAdapter, service, !activity.hasSelectedShareTargets());

                                                // If still nothing is selected, the first non-header
                                                // row is chosen, so a non-empty list always ends
                                                // with at least one target.
                                                if (!activity.hasSelectedShareTargets()) {
                                                    // no default selected, select first item
                                                    for (int i = 0, len = pageAdapter.getCount(); i < len; i++) {
                                                        AccountItem item = pageAdapter.getItem(i);
                                                        if (item.item != null) {
                                                            activity.selectItem(item.item, service);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // After success or failure the progress spinner stops;
                                            // the retry text stays visible only if the list
                                            // remained empty.
                                            progressIndicator.setVisibility(View.GONE);
                                            progressText.setText(ChooseAccountActivity.this.getResources().getString(R.string.empty_retry));
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    FlipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressIndicator.setVisibility(View.GONE);
                                            progressText.setText(ChooseAccountActivity.this.getResources().getString(R.string.empty_retry));
                                        }
                                    });
                                }
                            });

                            // The flipper records this row's adapter, not the new pane's, so going
                            // back refreshes the root list and its target summary.
                            flipper.addPage(pane, Adapter.this);
                        }
                    } else if (accountItem.item.remoteid != null) {
                        String id = JavaUtil.sha1Hex(String.valueOf(accountItem.item.remoteid));
                        // Acts only when the requested state differs from the selection;
                        // toggleShareTarget may refuse, such as for the last remaining target, so
                        // the checkbox is set again from the real selection.
                        if (isChecked != isShareTargetSelected(id)) {
                            selectItem(accountItem.item, accountItem.service);
                            // the selection may not have changed as requested
                            isChecked = isShareTargetSelected(id);
                            if (isChecked != buttonView.isChecked()) {
                                buttonView.setChecked(isChecked);
                            }
                            notifyDataSetChanged();
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Keeps one adapter per pushed page in step with its children, so going back can refresh the
     * list that was under the page being removed.
     */
    class ChooseAccountViewFlipper extends ViewFlipper {
        List<Adapter> adapters = new ArrayList<>();

        ChooseAccountViewFlipper(Context context) {
            super(context);
        }

        public final boolean isAtRoot() {
            // True when the visible child is the first one, the root pane.
            return indexOfChild(getCurrentView()) == 0;
        }

        /**
         * Must run on the UI thread; the last recorded adapter is removed and refreshed, then the
         * previous page is shown and the current page plus any after it are removed.
         */
        public final void animateBack() {
            FlipboardUtil.checkUIThread("ChooseAccountActivity:animateBack");
            adapters.remove(adapters.size() - 1).notifyDataSetChanged();
            setInAnimation(ChooseAccountActivity.this, R.anim.fade_in);
            setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_from_right);
            int removeIndex = indexOfChild(getCurrentView());
            showPrevious();
            removeViews(removeIndex, getChildCount() - removeIndex);
        }

        /**
         * Only the second and later pages slide in; the first page is simply added as the visible
         * child.
         */
        public final void addPage(View paneView, Adapter adapter) {
            adapters.add(adapter);
            addView(paneView);
            if (getChildCount() > 1) {
                setInAnimation(ChooseAccountActivity.this, R.anim.slide_in_from_right);
                setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_current_page);
                showNext();
            }
        }
    }
}

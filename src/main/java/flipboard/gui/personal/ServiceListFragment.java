/*
 * Shows one service's sections and folders in a ContentDrawerView under its own toolbar, in one of
 * two modes chosen by the pageKey argument. Without a pageKey the list is filled at once from the
 * children of a SectionListItem passed as JSON. With a pageKey the section list is fetched through
 * the Flap client, and ServiceSectionListObserver fills the view when the result arrives. The
 * options menu holds the service's web links, found by title hash, plus a sign-out or remove item.
 * That item leads to signOut, which picks one of three confirm listeners. Clicking a feed opens
 * its section, and clicking a folder opens a folder or a service page.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.UserService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;

public class ServiceListFragment extends FlipboardFragment implements AdapterView.OnItemClickListener {
    /**
     * Read from the arguments in onCreateView, and used afterwards for the web links, the sign-out
     * dialog and removeService.
     */
    String serviceId;
    /**
     * Set only in the pageKey branch of onCreateView; in the JSON branch it stays false, so the
     * menu shows sign-out and signOut skips the Google Reader dialog.
     */
    private boolean isGoogleReader;
    FLToolbar toolbar;
    ListView serviceList;

    /**
     * Opens the URL stored under the hash of the clicked item's title. For example, a link titled
     * "Profile" is stored under "Profile".hashCode().
     */
    class WebLinkMenuListener implements Toolbar.OnMenuItemClickListener {
        final SparseArray webLinks;

        WebLinkMenuListener(SparseArray webLinks) {
            this.webLinks = webLinks;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            // Keys match those put in onCreateOptionsMenu; a title with no entry, such as the
            // disconnect item, returns false so other toolbar listeners can handle it.
            int hashCode = menuItem.getTitle().hashCode();
            if (menuItem.getTitle() == null || this.webLinks.get(hashCode) == null) {
                return false;
            }
            FlipboardUtil.openUrl(ServiceListFragment.this.getActivity(), (String) this.webLinks.get(hashCode));
            return true;
        }
    }

    /**
     * Reacts only to the item with id menu_disconnect_service, so web link clicks pass through
     * untouched.
     */
    class SignOutMenuListener implements Toolbar.OnMenuItemClickListener {
        SignOutMenuListener() {
        }

        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() != R.id.menu_disconnect_service) {
                return false;
            }
            ServiceListFragment.this.signOut();
            return true;
        }
    }

    /**
     * Used for the Google Reader dialog; on confirm it removes the service and closes the
     * activity, the same steps ServiceSignOutListener takes for other services.
     */
    class GoogleReaderSignOutListener extends FLDialogAdapter {
        GoogleReaderSignOutListener() {
        }

        @Override
        public final void onPositive(DialogFragment dialogFragment) {
            dialogFragment.dismiss();
            FlipboardManager.INSTANCE.removeService(ServiceListFragment.this.serviceId);
            ServiceListFragment.this.getActivity().finish();
        }
    }

    /**
     * Used only when serviceId is "flipboard": confirming finishes the given activity and logs out
     * the Flipboard account, not just one service.
     */
    class FlipboardSignOutListener extends FLDialogAdapter {
        final FlipboardActivity activity;
        final ServiceListFragment fragment;

        FlipboardSignOutListener(ServiceListFragment serviceListFragment, FlipboardActivity flipboardActivity) {
            this.fragment = serviceListFragment;
            this.activity = flipboardActivity;
        }

        @Override
        public final void onPositive(DialogFragment dialogFragment) {
            dialogFragment.dismiss();
            this.activity.finish();
            FlipboardManager.INSTANCE.logout((FlipboardActivity) this.fragment.getActivity());
        }
    }

    class ServiceSignOutListener extends FLDialogAdapter {
        ServiceSignOutListener() {
        }

        @Override
        public final void onPositive(DialogFragment dialogFragment) {
            dialogFragment.dismiss();
            FlipboardManager.INSTANCE.removeService(ServiceListFragment.this.serviceId);
            ServiceListFragment.this.getActivity().finish();
        }
    }

    /**
     * The keys written here are read back in onCreateView; an empty or null pageKey selects the
     * JSON mode, otherwise a null title falls back to the service's configured name.
     */
    public static ServiceListFragment newInstance(String serviceName, String pageKey, String title, String sectionListItem) {
        Bundle args = new Bundle();
        args.putString("service_id", serviceName);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", sectionListItem);
        ServiceListFragment fragment = new ServiceListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife fills toolbar and serviceList from this view, so binding must come before
        // either is used below.
        ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_view, null);
        ButterKnife.bind(this, view);
        getFlipboardActivity().setSupportActionBar(this.toolbar);
        // Needed so that onCreateOptionsMenu is called to build the web link and sign-out items.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        this.serviceId = args.getString("service_id");
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        ConfigService config = FlipboardManager.getConfigService(this.serviceId);
        this.serviceList.setOnItemClickListener(this);
        String title = args.getString("title");
        // Empty pageKey: the list is built locally from the serialized item, with no network
        // fetch.
        if (TextUtils.isEmpty(args.getString("pageKey"))) {
            this.toolbar.setTitle(title);
            // If parsing yields null, the list simply stays empty and no empty state is shown.
            SectionListItem section = JsonSerializationWrapper.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (section != null) {
                for (ContentDrawerListItem child : section.getChildren()) {
                    view.adapter.addItem(child);
                }
            }
        } else {
            if (title == null) {
                title = config.getName();
            }
            this.toolbar.setTitle(title);
            this.isGoogleReader = this.serviceId.equals("googlereader");
            String pageKey = args.getString("pageKey");
            User user = FlipboardManager.INSTANCE.getUser();
            // Asynchronous; the observer later adds items on the main thread, or shows the empty
            // state on an error or an empty result.
            FlipboardManager.INSTANCE.getFlapClient().fetchSectionList(user, config, pageKey, new ServiceSectionListObserver(this, view, config));
        }
        return view;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first keeps the web link and sign-out items from piling up when the menu is
        // rebuilt.
        menu.clear();
        SparseArray sparseArray = new SparseArray();
        for (UserService.WebLink webLink : FlipboardManager.INSTANCE.getUser().getWebLinks(this.serviceId)) {
            menu.add(webLink.title);
            // If two titles share a hash, the later URL replaces the earlier one, and both menu
            // items open it.
            sparseArray.put(webLink.title.hashCode(), webLink.url);
        }
        if (sparseArray.size() > 0) {
            this.toolbar.addMenuItemClickListener(new WebLinkMenuListener(sparseArray));
        }
        // The label is "remove" for Google Reader and "sign out" otherwise, matching the dialog
        // that signOut will build.
        menu.add(0, R.id.menu_disconnect_service, 0, this.isGoogleReader ? R.string.remove_button : R.string.sign_out_button);
        this.toolbar.addMenuItemClickListener(new SignOutMenuListener());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
        // The item is cast to SectionListItem; any type other than "feed" or "folder" falls
        // through and does nothing.
        ContentDrawerListItem contentDrawerListItem = (ContentDrawerListItem) this.serviceList.getItemAtPosition(position);
        SectionListItem sectionListItem = (SectionListItem) contentDrawerListItem;
        if (sectionListItem.type.equals("feed")) {
            // An existing section of the user is reused; otherwise a new one is built from the
            // item and registered as pending with the user before it is opened.
            Section findSection = FlipboardManager.INSTANCE.getUser().findSection(sectionListItem.remoteid.toString());
            if (findSection == null) {
                findSection = Section.fromListItem(contentDrawerListItem);
                FlipboardManager.INSTANCE.getUser().addPendingSection(findSection);
            }
            ActivityUtil.openSection(getActivity(), findSection, "toc");
            return;
        }
        if (sectionListItem.type.equals("folder")) {
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            ConfigService config = FlipboardManager.getConfigService(sectionListItem.service);
            // A folder with no pageKey opens from the item itself; one with a pageKey opens a
            // service page that fetches that key.
            if (sectionListItem.pageKey == null) {
                ActivityUtil.openServiceFolder(getActivity(), config, sectionListItem);
            } else {
                ActivityUtil.openServicePage(getActivity(), config, sectionListItem.pageKey, sectionListItem.getTitle());
            }
        }
    }

    /**
     * Does nothing while FlipboardManager reports a held touch. Otherwise it builds one of three
     * confirm dialogs: Google Reader removal, Flipboard logout, or removal of any other service.
     */
    public void signOut() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        if (!FlipboardManager.isTouchHeld()) {
            flipboardManager = FlipboardManager.INSTANCE;
            String name = FlipboardManager.getConfigService(this.serviceId).getName();
            FlipboardActivity flipboardActivity = (FlipboardActivity) getActivity();
            FLAlertDialogFragment fLAlertDialogFragment = new FLAlertDialogFragment();
            fLAlertDialogFragment.setNegativeText(R.string.cancel_button);
            if (this.isGoogleReader) {
                fLAlertDialogFragment.title = flipboardActivity.getString(R.string.disconnect_google_reader_title);
                fLAlertDialogFragment.message = flipboardActivity.getString(R.string.disconnect_google_reader_message);
                fLAlertDialogFragment.setPositiveText(R.string.remove_button);
                fLAlertDialogFragment.setDialogResponse(new GoogleReaderSignOutListener());
            } else {
                fLAlertDialogFragment.title = Format.format(flipboardActivity.getString(R.string.sign_out_service_title_format), name);
                fLAlertDialogFragment.setPositiveText(R.string.sign_out_button);
                // Only serviceId "flipboard" gets the logout listener; any other id, null
                // included, gets the plain service removal.
                if (this.serviceId == null || !this.serviceId.equals("flipboard")) {
                    fLAlertDialogFragment.message = Format.format(flipboardActivity.getString(R.string.sign_out_service_message_format), name);
                    fLAlertDialogFragment.setDialogResponse(new ServiceSignOutListener());
                } else {
                    fLAlertDialogFragment.setMessage(R.string.disconnect_service_message);
                    fLAlertDialogFragment.setDialogResponse(new FlipboardSignOutListener(this, flipboardActivity));
                }
            }
            fLAlertDialogFragment.show(flipboardActivity.getSupportFragmentManager(), "sign_out");
        }
    }
}

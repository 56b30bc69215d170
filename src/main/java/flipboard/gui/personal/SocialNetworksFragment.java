/*
 * Lists connected accounts and the services a user can sign in to. The fragment watches the remote
 * services.json. Each update is parsed into services and turned into list items by buildListItems,
 * and the adapter is replaced on the main thread. It also observes the user, so adding or removing
 * an account rebuilds the list from the stored services. Clicking a service with no account starts
 * login, first asking for confirmation for some services when there is no Flipboard account.
 * Clicking a connected service opens its "getMyLists" page. Both observers are registered in
 * onCreateView and removed in onDestroyView.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocialNetworksFragment extends FlipboardPageFragment implements AdapterView.OnItemClickListener, Observer, flipboard.service.RemoteWatchedFile.Observer {
    /**
     * Created in onCreateView; both main-thread runnables replace its items.
     */
    ContentDrawerListItemAdapter adapter;
    private boolean isTab;
    /**
     * The last parsed list; it is null until the first onUpdate, and SocialNetworksRefreshRunnable
     * rebuilds from it.
     */
    List<ConfigService> services;
    private RemoteWatchedFile servicesFile;

    class ServicesLoadedRunnable implements Runnable {
        final List items;
        final SocialNetworksFragment fragment;

        ServicesLoadedRunnable(SocialNetworksFragment socialNetworksFragment, List list) {
            this.fragment = socialNetworksFragment;
            this.items = list;
        }

        @Override
        public void run() {
            this.fragment.adapter.setItems(this.items);
        }
    }

    /**
     * Throws IOException when the bytes do not parse, which leaves services and the shown list as
     * they were.
     */
    @Override
    public final void onUpdate(String watchedFilename, byte[] bytes, boolean sync) throws IOException {
        ConfigServices servicesList = JsonSerializationWrapper.fromBytes(bytes, ConfigServices.class);
        if (servicesList == null) {
            throw new IOException("Bad data in services.json");
        }
        this.services = servicesList.services;
        FlipboardManager.INSTANCE.runOnMainThread(new ServicesLoadedRunnable(this, buildListItems(this.services)));
    }

    @Override
    public final void onError(String reason) {
        Log.main.debug("Loading services failed");
    }

    @Override
    public final void onMaintenance(String reason) {
        Log.main.debug("Loading service failed due to maintenance");
    }

    /**
     * Only ACCOUNT_ADDED and ACCOUNT_REMOVED trigger a rebuild; arg1 is cast to User.Message.
     */
    @Override
    public final void onEvent(Object object, Object arg1, Object arg2) {
        User.Message m = (User.Message) arg1;
        if (m == User.Message.ACCOUNT_ADDED || m == User.Message.ACCOUNT_REMOVED) {
            FlipboardManager.INSTANCE.runOnMainThread(new SocialNetworksRefreshRunnable(this));
        }
    }

    /**
     * Sets argument_is_tab to false, so setPageVisible sends no usage event; onCreate reads this
     * argument, so the fragment needs arguments.
     */
    public static SocialNetworksFragment newInstance() {
        SocialNetworksFragment fragment = new SocialNetworksFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("argument_is_tab", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a "welcome" header with connected accounts, then an "accounts" header with the
     * services still open for sign-in. Example: flipboard, twitter (connected), facebook
     * (showSignIn, no account) and googlereader (no account) give [welcome header, twitter copy,
     * accounts header, facebook]. Googlereader is dropped, and flipboard never appears.
     */
    static List<ContentDrawerListItem> buildListItems(List<ConfigService> services) {
        List<ConfigService> signInServices = new ArrayList(services.size());
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard")) {
                signInServices.add(service);
            }
        }
        List<ContentDrawerListItem> listItems = new ArrayList(services.size());
        User user = FlipboardManager.INSTANCE.getUser();
        boolean accountsHeaderAdded = false;
        for (ConfigService service : services) {
            Account account = user.getAccountForService(service.id);
            Object[] objArr = new Object[2];
            objArr[0] = service.id;
            objArr[1] = Boolean.valueOf(account != null);
            ContentDrawerHandler.LOG.info("    service %s: logged in = %s", objArr);
            // Google Reader without an account is never offered for sign-in.
            if (account == null && service.id.equals("googlereader")) {
                signInServices.remove(service);
            } else if (account != null && !service.id.equals("flipboard")) {
                // The profile image, round clipping and screen name are set on the copy, so the
                // services list that each rebuild reuses is not edited directly.
                ConfigService copy = service.copy();
                copy.icon = String.valueOf(account.userService.getProfileImage());
                copy.clipRound = true;
                copy.description = String.valueOf(account.userService.screenname);
                // The welcome header goes in once, just before the first connected account.
                if (!accountsHeaderAdded) {
                    listItems.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardApplication.instance.getString(R.string.welcome_to_flipboard)), null));
                    accountsHeaderAdded = true;
                }
                listItems.add(copy);
                signInServices.remove(service);
            }
        }
        // The accounts header is added only when at least one sign-in service is left.
        if (signInServices.size() > 0) {
            String header = FlipboardApplication.instance.getString(R.string.accounts_header);
            listItems.add(new ContentDrawerListItemHeader(header, null));
            listItems.addAll(signInServices);
        }
        return listItems;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity flipboardActivity = getFlipboardActivity();
        ListView list = (ListView) View.inflate(flipboardActivity, R.layout.list_social_networks, null);
        list.setDivider(null);
        list.setDividerHeight(0);
        this.adapter = new ContentDrawerListItemAdapter(flipboardActivity);
        list.setAdapter(this.adapter);
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        // Registers this fragment for services.json updates; onUpdate posts the built list to the
        // main thread.
        this.servicesFile = FlipboardManager.watchRemoteFile("services.json", this);
        FlipboardManager.INSTANCE.getUser().addObserver((Observer) this);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // These two removals undo the registrations made in onCreateView.
        this.servicesFile.removeObserver(this);
        FlipboardManager.INSTANCE.getUser().removeObserver(this);
    }

    @Override
    public final void setPageVisible(boolean isVisible) {
        super.setPageVisible(isVisible);
        // A usage event is recorded only when the fragment is a tab.
        if (this.isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.type, "accounts").submit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ConfigService item = (ConfigService) this.adapter.getItemAt(position);
        User user = FlipboardManager.INSTANCE.getUser();
        // No account for this service leads to login; an existing account opens the service's list
        // page instead.
        if (user.getAccountForService(item.id) == null) {
            List<String> facebookServices = Arrays.asList(new String[]{"googleplus", "facebook", "twitter"});
            // For googleplus, facebook or twitter, when the user has no Flipboard account, login
            // starts only after the user confirms; "no" does nothing.
            if (user.hasNoFlipboardAccount() && facebookServices.contains(item.id)) {
                String dialogMessage = String.format(getString(R.string.enable_service_message_format), new Object[]{item.getName()});
                FLAlertDialogFragment fLAlertDialogFragment = new FLAlertDialogFragment();
                fLAlertDialogFragment.message = dialogMessage;
                fLAlertDialogFragment.setPositiveText(R.string.ok_button);
                fLAlertDialogFragment.setNegativeText(R.string.no_button);
                fLAlertDialogFragment.setDialogResponse(new FLDialogAdapter() {
                    @Override
                    public final void onPositive(DialogFragment dialogFragment) {
                        SocialNetworksFragment.this.startLogin(item);
                    }
                });
                fLAlertDialogFragment.show(getFragmentManager(), "alert_dialog");
                return;
            }
            startLogin(item);
            return;
        }
        // The page key is built from the id, e.g. "getMyLists?service=twitter".
        ActivityUtil.openServicePage(getActivity(), item, "getMyLists?service=" + item.id, null);
    }

    public final void startLogin(ConfigService item) {
        // When offline, an error toast is shown instead of opening the login activity.
        if (NetworkManager.instance.isConnected()) {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", item.id);
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
            return;
        }
        FLToast.showErrorToast(getFlipboardActivity(), getString(R.string.network_error));
    }
}

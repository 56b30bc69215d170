/*
 * Shows a paged list of user links for one user (followers, following, suggested friends on a
 * service, or friends found from device contacts) and an empty-state prompt when the list is
 * blank. loadNextPage sends a Flap follow-list request with this fragment as observer, and
 * notifySuccess or notifyFailure posts a runnable that appends to links, clears the loading flag,
 * refreshes the adapter and recomputes the empty state. For the contacts list, emails are first
 * read from the device contacts on an IO runnable, in batches, from a cursor that stays open
 * across pages. User events keep follow flags current and restart loading once the needed service
 * account is added.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserListFragment extends FlipboardFragment implements Flap.TypedResultObserver<Map<String, Object>>, Observer {
    /**
     * Created in onCreateView over links, so every change to links is followed by
     * notifyDataSetChanged.
     */
    UserListAdapter adapter;
    /**
     * Chosen in onCreateView from the list type and then the service id; passed to the adapter and
     * to the find-friends screen.
     */
    String listId;
    Flap.FollowListType followListType;
    /**
     * Cursor for the next server page; null after the last page or after a failure.
     */
    String nextPageKey;
    /**
     * Volatile because the contacts loop on the IO runnable writes it while other runnables read
     * it.
     */
    volatile boolean hasMore = true;
    boolean requestFailed;
    /**
     * Set when a request starts and cleared in notifySuccess or notifyFailure, so at most one page
     * request is in flight.
     */
    boolean loading;
    String userId;
    String serviceId;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the loaded links in display order, plus one synthetic row with subhead
     * "magazineFollowerCount" at the end of a finished followers list.
     */
    final ArrayList<FeedSectionLink> links = new ArrayList<>();
    @BindView(R.id.user_list_empty_state_view_group) ViewGroup emptyStateViewGroup;
    @BindView(R.id.user_list_empty_state_label) TextView emptyStateLabel;
    @BindView(R.id.user_list_empty_state_button) TextView emptyStateButton;
    /**
     * Set by onActivityResult after the service login screen returns, so the next load result is
     * reported as a find-friends usage event, then cleared.
     */
    boolean awaitingServiceLogin;
    String userFullName;
    int authorFollowerCount;
    int otherSubscriberCount;
    ContentResolver contentResolver;
    /**
     * Left open between pages so each batch continues from the last contact read; reads and the
     * close in onDestroyView both synchronize on this fragment.
     */
    Cursor contactsCursor;

    @Override
    public final void notifySuccess(Map<String, Object> result) {
        // Round-trips the raw map through JSON to get a typed UserListResult; a null result leaves
        // both items and pageKey null.
        UserListResult listResult = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(result), UserListResult.class);
        final List<FeedSectionLink> items = listResult != null ? listResult.items : null;
        if (awaitingServiceLogin) {
            reportFindFriendsUsage(items);
        }
        // Captured as finals so the posted runnable applies both the items and the page key
        // together.
        final String pageKey = listResult != null ? listResult.pageKey : null;
        FlipboardManager.instance.postRunnable(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (items != null) {
                    links.addAll(items);
                }
                nextPageKey = pageKey;
                // A missing page key ends paging, except for the contacts list, where hasMore is
                // cleared only once the contacts cursor is exhausted.
                if (nextPageKey == null && followListType != Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                    // Add "author follower count" item as last item.
                    if (followListType == Flap.FollowListType.FOLLOWERS) {
                        FeedSectionLink l = new FeedSectionLink();
                        l.subhead = "magazineFollowerCount";
                        // This row has no remoteid set; onEvent skips it by its subhead.
                        links.add(l);
                    }
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void notifyFailure(String error) {
        if (awaitingServiceLogin) {
            // A failure is reported as success 0 with no item count.
            reportFindFriendsUsage((List) null);
        }
        FlipboardManager.instance.postRunnable(new Runnable() {
            @Override
            public void run() {
                requestFailed = true;
                loading = false;
                // Failures stop paging, so scrolling cannot retry until hasMore is set true again,
                // as onEvent does when an account is added.
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public final void onEvent(Object sender, Object message, Object argument) {
        // Assumes every message from the observed User is a User.Message.
        User.Message m = ((User.Message) message);

        if (m.equals(User.Message.ACCOUNT_ADDED) && argument != null) {
            final Account account = (Account) argument;
            // Only an account for this fragment's own service restarts loading, reversing the
            // hasMore = false that onCreateView sets when that account was missing.
            if (serviceId != null && serviceId.equals(account.getService())) {
                FlipboardManager.instance.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hasMore = true;
                        loadNextPage();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (m.equals(User.Message.FOLLOWING_CHANGED)) {
            Section section = (Section) argument;
            if (section != null) {
                boolean updatedExistingItem = false;
                for (int i = 0; i < links.size(); i++) {
                    FeedSectionLink link = links.get(i);
                    // The synthetic follower-count row is skipped before its remoteid is compared.
                    if (!"magazineFollowerCount".equals(link.subhead)) {
                        if (link.remoteid.equals(section.tocSection.getRemoteid())) {
                            link.isFollowingAuthor = section.isFollowing();
                            updatedExistingItem = true;
                        }
                    }
                }

                // A newly followed section is prepended only on the signed-in user's own following
                // list and only when no loaded link already matched it; for example, following a
                // section not yet paged in adds it at index 0.
                if (!updatedExistingItem && followListType == Flap.FollowListType.FOLLOWING && section.isFollowing() && userId.equals(FlipboardManager.instance.getUser().uid)) {
                    FeedSectionLink link = new FeedSectionLink(section, "user");
                    links.add(0, link);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the one used by the connect button in updateEmptyState.
        if (requestCode == 0) {
            awaitingServiceLogin = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.userId = arguments.getString("uid");
            // Enum.valueOf throws if the listType argument is missing or not a FollowListType
            // name.
            this.followListType = Flap.FollowListType.valueOf(arguments.getString("listType"));
            this.serviceId = arguments.getString("serviceId");

        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        switch (followListType) {
        case FOLLOWERS:
            listId = "followers_list";
            // Key for the commentary lookup; the reply item is used only when its id equals this
            // same key.
            final String key = "flipboard-_posts_:m:" + userId + "-0";
            FlipboardManager.instance.fetchCommentary(Collections.singletonList(key), new Flap.CommentaryObserver<CommentaryResult>() {
                @Override
                public final void notifySuccess(CommentaryResult result) {
                    if (result != null) {
                        List<CommentaryResult.Item> items = result.items;
                        if (items != null && !items.isEmpty()) {
                            CommentaryResult.Item item = items.get(0);
                            if (key.equals(item.id)) {
                                authorFollowerCount = item.authorFollowerCount;
                                // Subscribers not counted as author followers; for example, 120
                                // subscribers with 100 author followers gives 20.
                                otherSubscriberCount = item.subscribersCount - authorFollowerCount;
                            }
                        }
                    }
                }

                @Override
                public final void notifyFailure(String error) {
                }
            });
            // Read here rather than in onCreate, so only the followers list uses it, defaulting to
            // "user".
            userFullName = getArguments().getString("userFullName", "user");
            break;
        case FOLLOWING:
            listId = "self_followers_list";
            break;
        case SUGGESTED_FOLLOWERS:
            listId = "find_friends";
            break;
        case SUGGESTED_FOLLOWERS_FROM_EMAIL:
            listId = "find_friends_contacts";
            break;
        default:
            break;
        }

        // The inflated root holds both the list and the empty-state views that ButterKnife binds
        // below.
        final ViewGroup emptyView = (ViewGroup) inflater.inflate(R.layout.user_list_empty_state, null);
        this.recyclerView = (RecyclerView) emptyView.findViewById(R.id.list);
        this.layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        ButterKnife.bind(this, emptyView);

        boolean hasService = !JavaUtil.isBlank(serviceId);

        if (followListType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            boolean isMyAccount = FlipboardManager.instance.getUser().hasAccountForService(this.serviceId);
            // Needing an unconnected service other than flipboard, the suggested list has nothing
            // to load; clearing hasMore makes the first loadNextPage a no-op and leaves the
            // connect prompt shown.
            final boolean specialServiceNotLoggedIn = hasService && !"flipboard".equals(serviceId) && !isMyAccount;
            if (specialServiceNotLoggedIn) {
                this.hasMore = false;
            }
        }

        // Runs after the type switch, so any non-blank service id overrides that listId; for
        // example FOLLOWING with serviceId "twitter" ends as "find_friends_twitter".
        if (hasService) {
            // The contacts list can also be selected by passing the enum's name as the service id.
            if (this.serviceId.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                listId = "find_friends_contacts";
            } else {
                String firstSegment = serviceId;
                switch (firstSegment) {
                case "flipboard":
                    listId = "find_friends_flipboard";
                    break;
                case "facebook":
                    listId = "find_friends_facebook";
                    break;
                case "twitter":
                    listId = "find_friends_twitter";
                    break;
                case "googleplus":
                    listId = "find_friends_googleplus";
                    break;
                case "weibo":
                    listId = "find_friends_weibo";
                    break;
                default:
                    listId = "find_friends";
                    break;
                }
            }

        }
        adapter = new UserListAdapter(this, listId);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView view, int dx, int dy) {
                // Load the next page once the last item is completely visible.
                int position = layoutManager.findLastCompletelyVisibleItemPosition();
                // Fires when the last fully visible position equals links.size(), one past the
                // last link's index; with 20 links (indices 0 to 19) it fires at position 20. The
                // guard in loadNextPage drops repeat calls during a load.
                if (position == links.size()) {
                    loadNextPage();
                }
            }

        });

        // Registered before the first load and removed in onDestroyView.
        FlipboardManager.instance.getUser().addObserver(this);
        loadNextPage();
        // Called right after the first load starts, so loading is true and the empty-state group
        // stays hidden until a result arrives.
        updateEmptyState();
        return emptyView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        FlipboardManager.instance.getUser().removeObserver(this);
        // Takes the same monitor as the contacts loop, so the cursor is not closed while a batch
        // is being read.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    public final void loadNextPage() {
        // Entry point for scrolling, account events and onCreateView; the two flags keep it from
        // sending overlapping or useless requests.
        if (hasMore && !loading) {
            loading = true;
            if (followListType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {

                FlipboardManager.instance.postOnIoRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A batch stops at the first contact that brings the count to this limit,
                        // so it can exceed it; with a limit of 50 and 49 emails, a contact with 3
                        // addresses yields 52.
                        final int maxEmailsPerRequest = FlipboardManager.instance.getConfigSetting().MaxNumberEmailsPerLookupRequest;
                        final ArrayList<String> emails = new ArrayList<>();
                        // Get the content resolver.
                        if (contentResolver == null) {
                            // Cached so later batches reuse the resolver obtained from the
                            // activity.
                            contentResolver = getActivity().getContentResolver();
                        }
                        synchronized (UserListFragment.this) {
                            if (contactsCursor == null) {
                                // Queried once and then advanced across calls, so each page
                                // resumes at the next unread contact.
                                contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                                        null, null, null, null);
                            }
                            // Loop through each contact record and collect its email addresses.
                            String whereSelection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                            String[] contactIdWhereArg = new String[1];
                            // Also stops when hasMore turns false, including after the cursor is
                            // found closed or exhausted.
                            while (emails.size() < maxEmailsPerRequest && hasMore) {
                                if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                                    String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                    contactIdWhereArg[0] = contactId;
                                    // One email query per contact, filtered by contact id through
                                    // the reused single-element argument array.
                                    Cursor emailCursor = contentResolver.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            whereSelection, contactIdWhereArg, null);

                                    while (emailCursor.moveToNext()) {
                                        String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                        if (!JavaUtil.isBlank(email)) {
                                            emails.add(email);
                                        }
                                    }
                                    emailCursor.close();
                                } else {
                                    // Running out of contacts ends paging, but the request below
                                    // is still sent with the emails gathered so far, possibly
                                    // none.
                                    hasMore = false;
                                    break;
                                }
                            }
                        }
                        // The request is built and executed in a posted runnable after the IO read
                        // finishes, using the collected email list.
                        FlipboardManager.instance.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                String userId = UserListFragment.this.userId;
                                String serviceId = UserListFragment.this.serviceId;
                                Flap.FollowListRequest req = FlipboardManager.getFlapClient().new FollowListRequest(FlipboardManager.instance.getUser());
                                req.userId = userId;
                                req.emails = emails;
                                req.followListType = Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                                if (!JavaUtil.isBlank(serviceId)) {
                                    req.serviceId = serviceId;
                                }
                                req.observer = UserListFragment.this;
                                req.execute();
                            }
                        });
                    }
                });
            } else {
                // A null or "flipboard" service id asks the server for results from any service.
                boolean anyService = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager fm = FlipboardManager.instance;
                String userId = this.userId;
                // Copies the fields into locals that are then set on the request; the page key
                // selects which page the server returns.
                String nextPageKey = this.nextPageKey;
                Flap.FollowListType followListType = this.followListType;
                String serviceId = this.serviceId;
                Flap.FollowListRequest req = FlipboardManager.getFlapClient().new FollowListRequest(fm.getUser());
                req.userId = userId;
                req.nextPageKey = nextPageKey;
                req.followListType = followListType;
                req.anyService = anyService;
                if (!JavaUtil.isBlank(serviceId)) {
                    req.serviceId = serviceId;
                }
                req.observer = UserListFragment.this;
                req.execute();
            }
        }
    }

    final void updateEmptyState() {
        // The empty-state group shows only when nothing has loaded and no request is pending.
        if (links.isEmpty() && !loading) {
            emptyStateViewGroup.setVisibility(View.VISIBLE);
        } else {
            emptyStateViewGroup.setVisibility(View.GONE);
        }

        // A failed request shows a load or offline message by current connectivity and hides the
        // button, whatever the list type.
        if (requestFailed) {
            if (NetworkManager.instance.isConnected()) {
                emptyStateLabel.setText(R.string.user_list_load_error);
            } else {
                emptyStateLabel.setText(R.string.user_list_offline_error);
            }
            emptyStateButton.setVisibility(View.GONE);
        } else {
            User user = FlipboardManager.instance.getUser();
            boolean isUserMe = user.uid.equals(userId);
            // Each list type picks its own label and button; lists of other users mostly show a
            // plain message and no button.
            if (Flap.FollowListType.SUGGESTED_FOLLOWERS == followListType) {
                if (isUserMe) {
                    // Unlike in onCreateView, flipboard does not count as a service here, so a
                    // blank or flipboard service id falls into the second branch.
                    boolean hasService = !JavaUtil.isBlank(serviceId) && !"flipboard".equals(serviceId);
                    boolean isMyAccount = FlipboardManager.instance.getUser().hasAccountForService(serviceId);
                    final boolean specialServiceNotLoggedIn = hasService && !isMyAccount;
                    if (specialServiceNotLoggedIn) {
                        ConfigService service = FlipboardManager.getConfigService(serviceId);
                        emptyStateLabel.setText(Format.format(getResources().getString(R.string.user_list_service_login_needed, service.displayName())));
                        emptyStateButton.setVisibility(View.VISIBLE);
                        emptyStateButton.setText(R.string.user_list_connect_button);
                        emptyStateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                // Returns with request code 0, which onActivityResult turns into a
                                // pending usage report.
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!hasService) {
                        emptyStateLabel.setText(R.string.user_list_facebook_service_login_needed);
                        showInviteButton();
                    } else {
                        ConfigService service = FlipboardManager.getConfigService(serviceId);
                        emptyStateLabel.setText(Format.format(FlipboardApplication.instance.getString(R.string.user_list_no_friends_on_service_available),
                                service.displayName()));
                        showInviteButton();
                    }
                } else {
                    // user is not me.
                    return;
                }
            } else if (Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL == followListType) {
                if (isUserMe) {
                    emptyStateLabel.setText(R.string.user_list_no_contacts_available);
                    showInviteButton();
                }
            } else if (Flap.FollowListType.FOLLOWING == followListType) {
                if (isUserMe) {
                    emptyStateLabel.setText(R.string.user_list_not_following_suggestion);
                    emptyStateButton.setVisibility(View.VISIBLE);
                    emptyStateButton.setText(R.string.menu_suggested_follows);
                    emptyStateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the signed-in user's uid and this list's listId to the
                            // find-friends screen.
                            ActivityUtil.openFindFriends(getActivity(), FlipboardManager.instance.getUser().uid, listId);
                        }
                    });
                } else {
                    emptyStateLabel.setText(R.string.user_list_friend_no_following);
                    emptyStateButton.setVisibility(View.GONE);
                }
            } else if (Flap.FollowListType.FOLLOWERS == followListType) {
                if (isUserMe) {
                    emptyStateLabel.setText(R.string.user_list_no_followers);
                    showInviteButton();
                } else {
                    emptyStateLabel.setText(R.string.user_list_no_followers_of_other_user);
                    emptyStateButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by the list types that invite friends by email when empty.
     */
    private void showInviteButton() {
        emptyStateButton.setVisibility(View.VISIBLE);
        emptyStateButton.setText(R.string.user_invite_friends_button);
        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares by email with the app name and the share text, and null for the last
                // argument.
                SocialHelper.shareByEmail(getFlipboardActivity(), getString(R.string.app_name),
                        getString(R.string.share_flipboard), null);
            }
        });
    }

    /**
     * Logs one connect_find_friends event for the service: success 1 with the item count for a
     * non-null result, or success 0 for null.
     */
    private void reportFindFriendsUsage(List<FeedSectionLink> result) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (result != null) {
            usageEvent.set(UsageEvent.CommonEventData.success, 1);
            usageEvent.set(UsageEvent.CommonEventData.num_items, result.size());
        } else {
            usageEvent.set(UsageEvent.CommonEventData.success, 0);
        }
        usageEvent.submit();
        // Cleared so only the first result after a login round-trip is reported.
        awaitingServiceLogin = false;
    }
}

/*
 * Pairs a service login (UserService) with app-side metadata (Meta) and stores both as one
 * database row. Changes to Meta go through notifyModified, which posts an event on the account's
 * own bus. The constructor subscribes to that bus and, one second after the last event in a burst,
 * saves the account through the user on the I/O scheduler and clears the modified flag. Rows are
 * read either from JSON blobs or from older per-column fields, and rows in the older form are
 * queued for saving again. The remaining methods answer the content drawer and per-service
 * subscription and resource questions.
 */
package flipboard.service;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.UserService;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.RxBusOld;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Wraps a UserService together with information that is meaningful to the running app.
 */
public class Account implements ContentDrawerListItem, DatabaseRow {
    /**
     * equals dereferences this field, so it must be non-null before accounts are compared.
     */
    public UserService userService;
    public Meta meta = new Meta();
    /**
     * Set only by the database constructor; it is 0 for accounts built in code.
     */
    int databaseId;
    private final RxBusOld<User.UserEvent, User.Message> eventBus = new RxBusOld<>();

    public Account(UserService userService) {
        this.userService = userService;

        // save the account to the database after its meta data was modified
        eventBus.eventsOfType(User.Message.META_MODIFIED).debounce(1000, TimeUnit.MILLISECONDS).observeOn(Schedulers.io())
                .subscribe(new Action1() {

                    public void call(Object o) {
                        ((User.UserEvent) o).user.saveAccount(Account.this);
                        meta.modified = false;
                    }
                });
    }

    public Account(UserService userService, boolean usingInMagazine) {
        this(userService);

        // Meta starts with isReadLaterService false, so only passing true marks the account
        // modified and schedules a save.
        if (meta.isReadLaterService != usingInMagazine) {
            meta.isReadLaterService = usingInMagazine;
            notifyModified();
        }
    }

    /**
     * Reads the account from a serialized db entry. Handles entries stored in the older format without a descriptor.
     */
    public Account(DatabaseHandler cursor) {
        // Runs the main constructor for its bus subscription; userService is filled in from the
        // row below.
        this((UserService) null);
        databaseId = cursor.getInt("id");
        byte[] descriptor = cursor.getBlob("descriptor");
        // The presence of the descriptor blob decides the format of both the service data and the
        // meta data.
        boolean hasDescriptor = descriptor != null;
        if (hasDescriptor) {
            userService = JsonSerializationWrapper.fromBytes(descriptor, UserService.class);
        }
        // This branch also runs when a descriptor exists but fromBytes yields null.
        if (userService == null) {
            // read account stored in the older format
            userService = new UserService();
            userService.service = cursor.getString("service");
            userService.userid = cursor.getString("serviceId");
            userService.name = cursor.getString("name");
            userService.screenname = cursor.getString("screenName");
            userService.email = cursor.getString("email");
            userService.setProfileImage(cursor.getString("image"));
            userService.profileURL = cursor.getString("profile");
        }

        byte[] metaDataSelectedIds = cursor.getBlob("metaData");

        if (hasDescriptor) {
            // In the newer format a missing metaData blob leaves the default, empty Meta in place.
            if (metaDataSelectedIds != null) {
                meta = JsonSerializationWrapper.fromBytes(metaDataSelectedIds, Meta.class);
            }
        } else {
            // read meta data stored in the older format
            MetaData metaData = new MetaData(this);
            metaData.setMetaDataBytes(metaDataSelectedIds);
            meta.isReadLaterService = JavaUtil.getBoolean(metaData.getMetaData(), "isReadLaterService", false);
            meta.selectedShareTargets = JavaUtil.getMap(metaData.getMetaData(), "selectedShareTargets");
            // save back in new format
            notifyModified();
        }
    }

    public final UserService getUserService() {
        return userService;
    }

    public final Meta getMeta() {
        return meta;
    }

    public final String getScreenName() {
        return userService.screenname;
    }

    public final String getProfileImageUrl() {
        return userService.getProfileImage();
    }

    @Override
    public final int getRowId() {
        return databaseId;
    }

    @Override
    public final String getRowKey() {
        return "accounts";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            Account s = (Account) o;
            // Meta comparison covers only isReadLaterService and selectedShareTargets, so accounts
            // that differ only in tokens are equal.
            return userService.equals(s.userService) && JavaUtil.equal(meta, s.meta);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, tolerating nulls, so equal accounts share a hash
        // code.
        int result = 5;
        result = result * 41 + (userService != null ? userService.hashCode() : 0);
        result = result * 41 + (meta != null ? meta.hashCode() : 0);
        return result;
    }

    /** Whether the service sells subscriptions (a paywall) that its account may hold. */
    public static boolean isPaywallService(String serviceId) {
        // A null id returns false without looking up the configuration.
        ConfigService service = serviceId != null ? FlipboardManager.getConfigServices().get(serviceId) : null;
        return service != null && service.isSubscriptionService;
    }

    /** Whether the user {@code userid} of {@code serviceName} is this account's user. */
    public final boolean isSameUser(String serviceName, String userid) {
        return matchesService(serviceName, userid);
    }

    public final boolean matchesService(String serviceName, String userid) {
        // Both arguments must be non-null and match the stored service and user id exactly, case
        // included.
        return serviceName != null && userid != null &&
                serviceName.equals(userService.service) && userid.equals(userService.userid);
    }

    public final String getServiceAndUserId() {
        // For example service "ft" and user id "123" give "ft:123".
        return userService.service + ":" + userService.userid;
    }

    public String toString() {
        return Format.format("Account[%s:%s: %s: meta=%s]", userService.service, userService.userid, userService.screenname, meta);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public String getName() {
        return userService.name;
    }

    @Override
    public String getDescription() {
        return userService.screenname;
    }

    @Override
    public String getIcon() {
        return userService.getProfileImage();
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        // not implemented.
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public void setTitle(String magazineDisplayTitle) {
        // Accounts take their title from the service name, so every call throws.
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String getTitle() {
        return userService.name;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public String getService() {
        return userService.service;
    }

    /**
     * Whether the account is still signed in with its service: the service gave it session cookies or an access
     * token. An account without one has to log in again.
     */
    public final boolean hasValidSession() {
        // An empty cookie collection counts as no cookies.
        return (userService.cookies != null && !userService.cookies.isEmpty()) || meta.accessToken != null;
    }

    public final boolean hasSubscription() {
        // Since only "none" is excluded, a null subscriptionLevel counts as a subscription for
        // these two services.
        if ("nytimes".equals(userService.service)) {
            return !"none".equals(userService.subscriptionLevel);
        } else if ("ft".equals(userService.service)) {
            return !"none".equals(userService.subscriptionLevel);
        } else {
            // other services don't have a subscription
            return false;
        }
    }

    public final boolean hasFullAccess() {
        // Full access depends on the device: a "tablet" level on a phone returns false, while
        // "all" passes on both.
        if ("nytimes".equals(userService.service)) {
            if (FlipboardApplication.instance.isPhone()) {
                return "all".equals(userService.subscriptionLevel) || "smartphone".equals(userService.subscriptionLevel);
            } else {
                return "all".equals(userService.subscriptionLevel) || "tablet".equals(userService.subscriptionLevel);
            }
        } else if ("ft".equals(userService.service)) {
            return "premium".equals(userService.subscriptionLevel);
        } else {
            // Any other service has full access with any level except null or "none".
            return userService.subscriptionLevel != null && !"none".equals(userService.subscriptionLevel);
        }
    }

    public final void notifyModified() {
        // The flag is set even without a user, but the save is scheduled only when a user exists.
        meta.modified = true;
        User user = FlipboardManager.INSTANCE.getUser();
        if (user != null) {
            eventBus.post(new User.UserEvent(User.Message.META_MODIFIED, user, null));
        }
    }

    public static int getLogoResId(String serviceName) {
        // These lookups return 0, meaning no resource, for any service other than the two
        // supported ones.
        int resId = 0;
        if ("nytimes".equals(serviceName)) {
            resId = R.string.nytimes_logo;
        } else if ("ft".equals(serviceName)) {
            resId = R.string.ft_logo;
        }
        return resId;
    }

    public static int getTitleResId(String serviceName) {
        int resId = 0;
        if ("nytimes".equals(serviceName)) {
            resId = R.string.nytimes_title;
        } else if ("ft".equals(serviceName)) {
            resId = R.string.ft_title;
        }
        return resId;
    }

    public static int getIconResId(String serviceName) {
        int resId = 0;
        if ("nytimes".equals(serviceName)) {
            resId = R.string.nytimes_logo;
        } else if ("ft".equals(serviceName)) {
            resId = R.string.ft_icon;
        }
        return resId;
    }

    public static int getBackgroundResId(String serviceName, boolean isIdea) {
        int resId = 0;
        if ("nytimes".equals(serviceName)) {
            resId = R.string.ft_title;
        } else if ("ft".equals(serviceName)) {
            // isIdea changes the result only for "ft".
            resId = (!isIdea) ? R.string.ft_background : R.string.ft_title;
        }
        return resId;
    }

    public static boolean isSupportedService(String service) {
        return "nytimes".equals(service) || "ft".equals(service);
    }

    /**
     * Serialized as JSON into the metaData column; modified is transient, so it is never stored.
     */
    public static class Meta extends JsonSerializable {
        public boolean isReadLaterService;
        public Map<String, Object> selectedShareTargets;
        public String accessToken;
        public String refreshToken;

        transient boolean modified;

        /**
         * Uses the same two fields as equals; the tokens and the modified flag affect neither.
         */
        public int hashCode() {
            int result = 7;
            result = result * 79 + (isReadLaterService ? 1 : 0);
            result = result * 79 + (selectedShareTargets != null ? selectedShareTargets.hashCode() : 0);
            return result;
        }

        public boolean equals(Object o) {
            if (o instanceof Meta) {
                Meta s = (Meta) o;
                return s.isReadLaterService == isReadLaterService && JavaUtil.equal(s.selectedShareTargets, selectedShareTargets);
            }
            return false;
        }
    }
}

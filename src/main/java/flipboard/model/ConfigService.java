/*
 * Holds one service's configuration in public fields and turns key fields into display text. Most
 * getters pass a key field to the manager singleton's getDynamicString and return its result. The
 * metering getters first use a boolean argument to choose between a field and its NoSub twin.
 * getIcon and getName build drawer display values through fallback chains, and isFolder and
 * getItemType mark the entry as a service folder in the content drawer. copy returns a clone that
 * shares the objects it refers to with the original.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;

import java.util.List;

public class ConfigService extends ContentDrawerListItemBase implements Cloneable {
    /**
     * Shared starting value of 500 for all four tablet login page dimensions below, so changing it
     * changes the starting value of every one of them.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public List<String> androidShareAppPackageName;

    public String authenticationEndPoint;

    public String authenticationMode;

    public String authenticationUserNameKey;

    public String callToActionButtonLinkForNonAuthenticated;

    public String callToActionButtonLinkForNonAuthenticatedNoSub;

    public String callToActionButtonLinkForNonSubscriber;

    public String callToActionButtonLinkForNonSubscriberNoSub;

    public String callToActionButtonTitleForNonAuthenticated;

    public String callToActionButtonTitleForNonAuthenticatedNoSub;

    public String callToActionButtonTitleForNonSubscriber;

    public String callToActionButtonTitleForNonSubscriberNoSub;

    public String callToActionLeadPromptSignIn;

    public String callToActionLeadPromptSignInBoldSubstring;

    public String callToActionLeadPromptSignInBoldSubstringNoSub;

    public String callToActionLeadPromptSignInNoSub;

    public String callToActionLeadPromptSubscribe;

    public String callToActionLeadPromptSubscribeBoldSubstring;

    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;

    public String callToActionLeadPromptSubscribeNoSub;

    public String callToActionLeadPromptUpgrade;

    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;

    public String callToActionLeadPromptUpgradeNoSub;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;

    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticated;

    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletNonAuthenticated;

    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;

    public String callToActionUpgradePromptForSmartphone;

    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String callToActionUpgradePromptForTablet;

    public String callToActionUpgradePromptForTabletNoSub;

    public boolean canCompose;

    /**
     * Starts true, as do showSignIn, supportsLike and supportsUnlike; every other boolean flag in
     * this class starts false.
     */
    public boolean canRead = true;

    public boolean showSignIn = true;

    public boolean canShare;

    public List<String> contentDomainURLs;

    public boolean defaultShareTextEnabled;

    public String displayName;

    /**
     * Consulted by displayName() only when displayName itself is null.
     */
    public String displayNameKey;

    public boolean displayUserNameInAvatarPopOver;

    public String flipboardCompanyAccountUserId;

    /**
     * Besides naming a title key, this field also decides supportsFollow(): any non-null value
     * makes it return true.
     */
    public String followAlertTitleKey;

    /**
     * Marked transient, so Java serialization and serializers that honor the modifier leave it
     * out; the same holds for isReadLaterService.
     */
    public transient boolean fromServer;

    public String icon128URL;

    public String icon16URL;

    public String icon24URL;

    public String icon32URL;

    public String icon48URL;

    public String icon64OpaqueURL;

    public String icon64URL;

    public String icon96URL;

    /**
     * Last fallback in getName(), used after JavaUtil.capitalize when neither title nor
     * displayName() gives a name.
     */
    public String id;

    public transient boolean isReadLaterService;

    public boolean isSubscriptionService;

    public boolean hideLikesInSocialCard;

    public String likeActionType;

    public String likeIconStyle;

    public Image meteringPartnerLogo;

    public boolean meteringShowRoadblockViewsEverywhere;

    public boolean newestCommentsFirst;

    public String pastTenseLikeAlertTitleKey;

    public String pastTenseShareAlertTitleKey;

    public String primaryShareButtonTitleKey;

    /**
     * Raw format in which %@ marks the user name; read it through getProfilePopOverUserNameFormat,
     * which converts it for String.format.
     */
    public String profilePopOverUserNameFormat;

    public String secondaryShareButtonTitleKey;

    public String shareActionType;

    public String shareButtonTitleKey;

    public String shareIconStyle;

    public String shareItemPlaceholderStringKey;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;

    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;

    public String stateAuthenticatedNonEntitledTabletNoSubHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;

    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;

    public String stateNonAuthenticatedHTML;

    public String stateNonAuthenticatedSmartphoneHTML;

    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    public String stateNonAuthenticatedTabletHTML;

    public String stateNonAuthenticatedTabletNoSubHTML;

    public String subscribeWebLink;

    public String subsectionMethodName;

    public boolean supportsLike = true;

    public boolean supportsMultipleSelectedShareTargets;

    public boolean supportsShareTargets;

    public boolean supportsUnlike = true;

    public boolean supportsUnreadCounts;

    /**
     * Read through getVerifiedImageURLOrDefault, which substitutes a fixed URL when this is null.
     */
    public String verifiedImageURL;

    public String tocServiceTileColor;

    public String tocSignInTextKey;

    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    /**
     * Metering starts with unit "day", 1 unit per session, at most 3 articles per session and a
     * minimum read count of 0 before metering is shown.
     */
    public String meteringTimeUnit = "day";

    public int meteringUnitsPerSession = 1;

    public int meteringMaxArticleCountPerSession = 3;

    public int minimumReadArticlesBeforeMeteringShown = 0;

    /**
     * 30 * 24 * 60 * 60 = 2,592,000, which is 30 days when read as seconds; the product is
     * computed in int and then widened to long.
     */
    public long meteringReadArticleExpirationTime = 30 * 24 * 60 * 60;

    public String meteringInterstitialBackgroundUrl = "http://cdn.app.example/assets/partner/interstitial.jpg";

    public String meteringRoadblockBackgroundUrl = "http://cdn.app.example/assets/partner/roadblock.jpg";

    public String pluralGenericItemStringKey;

    public String pluralShareItemStringKey;

    public String pluralShareTargetDisplayNameKey;

    public String singularGenericItemStringKey;

    public String singularShareItemStringKey;

    /**
     * Prefers the literal displayName. Only when it is null does it resolve displayNameKey through
     * getDynamicString, and getName() uses this result as its second choice.
     */
    public String displayName() {
        String displayName;
        if (this.displayName != null) {
            displayName = this.displayName;
        } else {
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            displayName = FlipboardManager.getDynamicString(displayNameKey);
        }
        return displayName;
    }

    /**
     * Each getter from here through pluralGenericItemString passes its matching Key field to
     * getDynamicString and returns the result unchanged; this class caches nothing, so every call
     * resolves again.
     */
    public String primaryShareButtonTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(secondaryShareButtonTitleKey);
    }

    public String followAlertTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(followAlertTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(shareItemPlaceholderStringKey);
    }

    public String tocSignInText() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(tocSignInTextKey);
    }

    public String pluralShareTargetDisplayName() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(pluralShareTargetDisplayNameKey);
    }

    public String shareButtonTitle() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(shareButtonTitleKey);
    }

    public String singularGenericItemString() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(pluralGenericItemStringKey);
    }

// metering

    public String callToActionLeadPromptSignIn(boolean hasSubscription) {
        // The metering getters in this section share one rule: hasSubscription true picks the base
        // field, false picks its NoSub twin, and the chosen value goes to getDynamicString. For
        // example, callToActionLeadPromptSignIn(false) resolves callToActionLeadPromptSignInNoSub.
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptSignIn
                : callToActionLeadPromptSignInNoSub);
    }

    /**
     * The bold substring is a separate key from the full prompt, so the two are resolved by
     * separate calls and both need the same hasSubscription value.
     */
    public String callToActionLeadPromptSignInBoldSubstring(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptSignInBoldSubstring
                : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptUpgrade
                : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptUpgradeBoldSubstring
                : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptSubscribe
                : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionLeadPromptSubscribeBoldSubstring
                : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    /**
     * Button titles follow the same rule; the matching links come from the two getters below,
     * which take their own flag.
     */
    public String callToActionButtonTitleForNonAuthenticated(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionButtonTitleForNonAuthenticated
                : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionButtonTitleForNonSubscriber
                : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Unlike the title getters, the two link getters return the chosen field as is, without
     * getDynamicString. True picks the base link and false picks the NoSub link.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean canRace) {
        return canRace ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean canRace) {
        return canRace ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    /**
     * No variant here: the single callToActionSubscribePrompt field is resolved directly, whatever
     * the subscription state.
     */
    public String callToActionSubscribePrompt() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(callToActionSubscribePrompt);
    }

    /**
     * Subscribe prompts come in four combinations of tablet or smartphone and signed in or not,
     * and each has a NoSub twin chosen by hasSubscription.
     */
    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionSubscribePromptForTabletNonAuthenticated
                : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionSubscribePromptForSmartphoneNonAuthenticated
                : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionSubscribePromptForTabletAuthenticated
                : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionSubscribePromptForSmartphoneAuthenticated
                : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    /**
     * Upgrade prompts vary only by device; hasSubscription picks the NoSub twin when false.
     */
    public String callToActionUpgradePromptForTablet(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionUpgradePromptForTablet
                : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? callToActionUpgradePromptForSmartphone
                : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The HTML state getters resolve their chosen field through getDynamicString just like the
     * text prompts, so these fields also hold what getDynamicString expects.
     */
    public String stateNonAuthenticatedTabletHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateNonAuthenticatedTabletHTML
                : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateNonAuthenticatedSmartphoneHTML
                : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateAuthenticatedNonSubscriberTabletHTML
                : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateAuthenticatedNonSubscriberSmartphoneHTML
                : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateAuthenticatedNonEntitledTabletHTML
                : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean hasSubscription) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        return FlipboardManager.getDynamicString(hasSubscription
                ? stateAuthenticatedNonEntitledSmartphoneHTML
                : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    /**
     * The inherited icon field wins over every sized URL. Otherwise the first non-null URL from
     * icon128URL down to icon16URL is returned, largest first; with only icon48URL and icon16URL
     * set, icon48URL comes back. Returns null when none is set.
     */
    @Override
    public String getIcon() {
        String icon;
        if (this.icon != null) {
            icon = this.icon;
        } else if (icon128URL != null) {
            icon = icon128URL;
        } else if (icon96URL != null) {
            icon = icon96URL;
        } else if (icon64URL != null) {
            icon = icon64URL;
        } else if (icon48URL != null) {
            icon = icon48URL;
        } else if (icon32URL != null) {
            icon = icon32URL;
        } else if (icon24URL != null) {
            icon = icon24URL;
        } else if (icon16URL != null) {
            icon = icon16URL;
        } else {
            icon = null;
        }
        return icon;
    }

    /**
     * Name chain: the inherited title, then displayName() (the literal name or its resolved key),
     * then the capitalized id. If title and displayName are null and displayNameKey resolves to
     * null, id decides the result.
     */
    @Override
    public String getName() {
        String name;
        if (title != null) {
            name = title;
        } else {
            name = displayName();
            if (name == null) {
                name = JavaUtil.capitalize(id);
            }
        }
        return name;
    }

    /**
     * Always true, so the drawer treats every service entry as a folder.
     */
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Returns 5, the ITEM_TYPE_CONFIG_SERVICE code.
     */
    @Override
    public int getItemType() {
        return ITEM_TYPE_CONFIG_SERVICE;
    }

    /**
     * Converts the %@ placeholder to %s so the result works with String.format, and a null format
     * falls back to "@%s". For example, "%@ (admin)" becomes "%s (admin)", and formatting that
     * with "user1" gives "user1 (admin)".
     */
    public String getProfilePopOverUserNameFormat() {
        return profilePopOverUserNameFormat != null
                ? profilePopOverUserNameFormat.replace("%@", "%s")
                : "@%s";
    }

    /**
     * Follow support is inferred only from the follow alert title key being present; no other
     * field is checked.
     */
    public boolean supportsFollow() {
        return followAlertTitleKey != null;
    }

    /**
     * Never returns null: a null verifiedImageURL yields the built-in fallback URL instead.
     */
    public String getVerifiedImageURLOrDefault() {
        return verifiedImageURL != null
                ? verifiedImageURL
                : "http://cdn.app.example/serviceIcons/twitter-verified-small.png";
    }

    /**
     * Callers that need to change a service without affecting the shared configuration should work
     * on this copy.
     */
    public ConfigService copy() {
        ConfigService t = null;
        try {
            // ConfigService implements Cloneable, so Object's clone does not throw here; the catch
            // only satisfies the checked exception, and if it ever ran, copy would return null.
            // With Object's clone the copy is shallow, so the lists and meteringPartnerLogo stay
            // shared with the original; replace them on the copy before changing them.
            t = (ConfigService) clone();
        } catch (CloneNotSupportedException ignored) {
            // Unreachable
        }
        return t;
    }
}

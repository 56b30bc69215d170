/*
 * Binds a sign-in or subscription prompt for one service and reports whether the view should be
 * shown. updateForService reads the service's config and the user's account, then fills the icon,
 * title, lead text, prompt text and action button. The child views are looked up once in
 * onFinishInflate, so updateForService only works after inflation. The branches depend on whether
 * an account exists, whether its session is valid, and the compact flag; a valid session outside
 * compact mode yields false. highlightSubstring colours part of a config string for the lead
 * prompts.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.Load;
import flipboard.util.Log;

public class ServicePromptView extends LinearLayout {
    FLButton actionButton;
    TextView primaryText;
    TextView secondaryText;
    FLTextIntf titleText;

    public ServicePromptView(Context context) {
        super(context);
    }

    public ServicePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Caches child views by id. titleText is cast to FLStaticTextView, so the layout must
        // supply that type under service_action_name.
        actionButton = (FLButton) findViewById(R.id.service_action_action_button);
        primaryText = (TextView) findViewById(R.id.service_action_lead_text);
        secondaryText = (TextView) findViewById(R.id.service_action_prompt_text);
        titleText = (FLStaticTextView) findViewById(R.id.service_action_name);
    }

    /**
     * Loads configuration for service and shows the action view if there is call to
     * action to display.
     * <p/>
     * In compact mode we'll try to display a minimal view with just the service name and level if we have it,
     * and omit any uncecessary prompts.
     *
     * @param service service id
     * @param compact if we should only display the name/level of this service
     * @return whether action view was bound and should be shown
     */
    public final boolean updateForService(String service, boolean compact) {
        // make sure we can't click on anything behind the view
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow the press
            }
        });

        // A null service, a config not from the server, or a non-subscription service all fall
        // through to false without touching visibility; only the click swallowing above is
        // applied.
        if (service != null) {
            FlipboardManager flap = FlipboardManager.INSTANCE;
            final ConfigService config = flap.getConfigService(service);
            if (config.fromServer && config.isSubscriptionService) {
                final Account account = flap.getUser().getAccount(service);
                // subscriberTier is true only on a standard device when there is no account or the
                // account's service allows subscribing. Every config text lookup below is keyed by
                // it, so the two tiers can carry different wording.
                boolean subscriberTier = FlipboardManager.isStandardDevice && (account == null || account.userService.allowedToSubscribe);
                // isPhone picks the smartphone or tablet variant of each prompt.
                boolean isPhone = FlipboardApplication.instance.isPhone();

                final FLMediaView imageView = (FLMediaView) findViewById(R.id.service_action_service_icon);
                // A missing account or an invalid session takes the sign-in branch and always
                // returns true; a valid session only returns true in compact mode.
                if (account == null || !account.hasValidSession()) {
                    // no session, we need to sign in
                    this.setVisibility(View.VISIBLE);
                    // Link movement lets anchors produced by Html.fromHtml in these texts respond
                    // to taps.
                    primaryText.setMovementMethod(LinkMovementMethod.getInstance());
                    secondaryText.setMovementMethod(LinkMovementMethod.getInstance());
                    // This local shadows the secondaryText field: inside this branch the bare name
                    // means the service blurb view, while this.secondaryText means the prompt text
                    // field. The sign-in lead set here is set again in both sub-branches below.
                    TextView secondaryText = (TextView) findViewById(R.id.service_action_service_blurb);
                    secondaryText.setText(highlightSubstring(config.callToActionLeadPromptSignIn(subscriberTier), config.callToActionLeadPromptSignInBoldSubstring(subscriberTier)));

                    if (account != null) {
                        // if account exists but has expired login, show them a promptActions to relog
                        Load.createLoader(getContext()).load(account.getIcon()).into(imageView);
                        titleText.setText(account.getName());
                        CharSequence callToAction = null;

                        // For an account with an expired session, the blurb shows the subscription
                        // level name in place of the sign-in lead.
                        secondaryText.setText(account.userService.subscriptionLevelDisplayName);

                        // An existing subscription asks for an upgrade and leaves the action
                        // button as it was; without one, the subscribe prompt and the
                        // non-subscriber button are shown.
                        if (account.hasSubscription()) {
                            callToAction = highlightSubstring(config.callToActionLeadPromptUpgrade(subscriberTier), config.callToActionLeadPromptUpgradeBoldSubstring(subscriberTier));
                            // ask them to upgrade
                            String upgradePrompt;
                            if (isPhone) {
                                upgradePrompt = config.callToActionUpgradePromptForSmartphone(subscriberTier);
                            } else {
                                upgradePrompt = config.callToActionUpgradePromptForTablet(subscriberTier);
                            }

                            // A null or empty prompt hides the prompt text instead of showing a
                            // blank line.
                            if (upgradePrompt != null && upgradePrompt.length() > 0) {
                                this.secondaryText.setVisibility(View.VISIBLE);
                                this.secondaryText.setText(Html.fromHtml(upgradePrompt));
                            } else {
                                this.secondaryText.setVisibility(View.GONE);
                            }
                        } else {
                            callToAction = highlightSubstring(config.callToActionLeadPromptSubscribe(subscriberTier), config.callToActionLeadPromptSubscribeBoldSubstring(subscriberTier));
                            String subscribePrompt;
                            if (isPhone) {
                                subscribePrompt = config.callToActionSubscribePromptForSmartphoneAuthenticated(subscriberTier);
                            } else {
                                subscribePrompt = config.callToActionSubscribePromptForTabletAuthenticated(subscriberTier);
                            }

                            if (subscribePrompt != null && subscribePrompt.length() > 0) {
                                this.secondaryText.setVisibility(View.VISIBLE);
                                this.secondaryText.setText(Html.fromHtml(subscribePrompt));

                            } else {
                                this.secondaryText.setVisibility(View.GONE);
                            }

                            // call to action
                            String actionTitle = config.callToActionButtonTitleForNonSubscriber(subscriberTier);
                            final String actionLink = config.callToActionButtonLinkForNonSubscriber(subscriberTier);
                            // The button appears only with a non-empty title and a non-null link;
                            // an empty link string still passes.
                            if (actionTitle != null && actionTitle.length() > 0 && actionLink != null) {
                                // there is a link: show action button for the title to open the url
                                actionButton.setVisibility(View.VISIBLE);
                                actionButton.setText(actionTitle);
                                actionButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the link with an ACTION_VIEW intent started from
                                        // the view's context.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
                                        getContext().startActivity(intent);
                                    }
                                });
                            } else {
                                // no action: hide the button
                                actionButton.setVisibility(View.GONE);
                            }
                        }

                        // callToAction comes from highlightSubstring, so it is null when the
                        // config returned no lead text; null or empty hides the primary text.
                        if (callToAction != null && callToAction.length() > 0) {
                            primaryText.setVisibility(View.VISIBLE);
                            primaryText.setText(callToAction);
                        } else {
                            primaryText.setVisibility(View.GONE);
                        }
                    } else {
                        // no account at all, display sign in only
                        primaryText.setVisibility(View.GONE);
                        // Without an account, the icon comes from the service config and the
                        // account title is hidden.
                        Load.createLoader(getContext()).load(config.getIcon()).into(imageView);
                        titleText.setVisibility(View.GONE);
                        secondaryText.setText(highlightSubstring(config.callToActionLeadPromptSignIn(subscriberTier), config.callToActionLeadPromptSignInBoldSubstring(subscriberTier)));
                        // call to action
                        String actionTitle = config.callToActionButtonTitleForNonAuthenticated(subscriberTier);
                        final String actionLink = config.callToActionButtonLinkForNonAuthenticated(subscriberTier);
                        if (actionTitle != null && actionTitle.length() > 0 && actionLink != null) {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(actionTitle);
                            actionButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri actionPage = null;
                                    try {
                                        // Appends the origin parameter with an ampersand, so a
                                        // link such as a?b=1 becomes
                                        // a?b=1&from=usageSocialLoginOriginFSS. A parse failure is
                                        // logged as a warning rather than thrown.
                                        actionPage = Uri.parse(actionLink + "&from=usageSocialLoginOriginFSS");
                                    } catch (Throwable t) {
                                        Log.main.warnException(t);
                                    }

                                    if (actionPage == null) {
                                        Uri.parse(actionLink);
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, actionPage);
                                    getContext().startActivity(intent);
                                }
                            });
                        } else {
                            actionButton.setVisibility(View.GONE);
                        }

                        CharSequence callToAction;

                        if (isPhone) {
                            callToAction = config.callToActionSubscribePromptForSmartphoneNonAuthenticated(subscriberTier);
                        } else {
                            callToAction = config.callToActionSubscribePromptForTabletNonAuthenticated(subscriberTier);
                        }

                        // Only a null device-specific prompt falls back to the generic subscribe
                        // prompt; an empty string is kept and set as the text.
                        if (callToAction == null) {
                            callToAction = config.callToActionSubscribePrompt();
                        }

                        if (callToAction != null) {
                            if (callToAction != null) {
                                callToAction = Html.fromHtml((String) callToAction);
                            }
                            primaryText.setText(callToAction);
                            primaryText.setVisibility(View.VISIBLE);
                        } else {
                            primaryText.setVisibility(View.GONE);
                        }
                    }

                    // Returns true even when every text and the button were hidden above.
                    return true;
                } else if (compact) {
                    // user is signed in as compatible service, don't show any prompts
                    primaryText.setVisibility(View.GONE);
                    // Compact mode with a valid session shows only the account icon, name and
                    // subscription level; all prompts and the button are hidden.
                    secondaryText.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(account.getName());
                    Load.createLoader(getContext()).load(account.getIcon()).into(imageView);
                    // Another local shadowing the field, here typed as FLTextIntf, pointing at the
                    // blurb view that holds the level name.
                    FLTextIntf secondaryText = (FLTextIntf) findViewById(R.id.service_action_service_blurb);
                    secondaryText.setText(account.userService.subscriptionLevelDisplayName);
                    return true;
                }
            }
        }
        // Also reached when the session is valid and compact is false.
        return false;
    }

    /**
     * Colours the first occurrence of boldSubstring white rather than making it bold. For "Get
     * Premium now" with "Premium", indexOf gives 4 and the span covers 4 to 11. If either argument
     * is null or the substring is absent, the plain string is returned, which is null when string
     * is null. Exclusive bounds keep text inserted at the edges uncoloured.
     */
    private CharSequence highlightSubstring(String string, String boldSubstring) {
        if (boldSubstring != null && string != null) {
            int pos = string.indexOf(boldSubstring);
            if (pos >= 0) {
                SpannableString spannableString = new SpannableString(string);
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.white));
                spannableString.setSpan(fcs, pos, pos + boldSubstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannableString;
            }
        }
        return string;
    }
}

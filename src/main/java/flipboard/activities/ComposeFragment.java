/*
 * Builds the compose screen, where a user writes a post for one of their linked service accounts
 * and can add a link, a text file or a photo before sending it. onCreate copies the launch
 * arguments into fields. onCreateView inflates the layout and calls bindAccount, which rewrites
 * the share box, the character counter and the reference row for the current account. The account
 * chooser, the camera and the gallery report back through onActivityResult under request codes
 * 7801, 7802 and 7803. updateCharCount and updateReferenceView both end in updateSendButton, so
 * the send button follows every text or account change. send hands the post to
 * FlipboardManager.share, uploading an attached image first.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.model.ConfigService;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceReloginObserver;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageToUpload;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ComposeFragment extends FlipboardFragment {

    /**
     * Launch arguments. onCreate replaces a null bundle with an empty one, so later reads never
     * need their own null check.
     */
    private Bundle arguments;
    FlipboardManager flipboardManager;

    /**
     * Service of the account most recently bound by bindAccount. send passes it to share as the
     * target service.
     */
    String serviceName;
    /**
     * While false, bindAccount regenerates the share box text for each account it binds. Once
     * true, the user's text is kept and only a link may be appended to it.
     */
    boolean userEdited = false;
    /**
     * Full path of "sharePhoto.jpg" in the external cache directory, used as the camera's output
     * file. It stays null when there is no external cache, and the take-photo item then shows an
     * error instead of starting the camera.
     */
    private String sharePhotoPath;
    /**
     * Link shared with the post. It starts as the reference link, and onCreate replaces it with
     * the first URL found in the shared text. A non-null value shows the reference row and, for
     * most services, is enough on its own to enable sending.
     */
    String shareUrl;
    Section section;

    /**
     * Linked accounts whose service allows composing, built by loadComposeAccounts and rebuilt
     * after the chooser returns.
     */
    private List<Account> accounts;
    Account account;
    /**
     * Selected share targets keyed by target id. send turns the keys into the id list it posts.
     * For services without share targets, bindAccount replaces it with one entry mapping the
     * service id to itself.
     */
    private Map<String, Object> shareTargets;
    /**
     * Reset to false whenever bindAccount switches to a different account, so that the new
     * account's targets can be fetched once.
     */
    boolean shareTargetsFetched;

    /**
     * Reference item being shared, with its title, author, link and service, all read from the
     * launch extras in onCreate.
     */
    String reference;
    private String referenceTitle;
    private String referenceAuthor;
    private String referenceService;


    String referenceLink;
    private String sharedText;
    String referenceType;
    private String postServiceId;

    /**
     * When non-null, send uploads this image first and calls share only after the upload emits a
     * result.
     */
    ImageToUpload imageToUpload;
    /**
     * Share-target fetch in progress. While it is non-null, the spinner shows, the send button
     * stays disabled and bindAccount starts no second fetch.
     */
    Flap.ShareListRequest shareRequest;

    String navFrom;

    static Log log = Log.getLog("compose");


    /**
     * Retaining the instance keeps these fields across activity recreation, so the draft, the
     * chosen account and any pending request survive a rotation.
     */
    public ComposeFragment() {
        flipboardManager = FlipboardManager.INSTANCE;
        setRetainInstance(true);
    }

    /**
     * Sets up compose state from the arguments, or sends the user to the main screen when
     * composing is impossible. It picks the account, the reference data, the shared text and the
     * share URL that onCreateView and bindAccount then display.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        navFrom = arguments.getString("extra_nav_from");
        // When the launch came from the app's own activity, text passed in does not count as
        // user-edited, so bindAccount may still replace it.
        boolean isFromFLActivity = arguments.getBoolean("launched_by_flipboard_activity", false);
        String sid = arguments.getString("extra_section_id");
        if (sid != null) {
            this.section = FlipboardManager.INSTANCE.getUser().getSection(sid);
        }
        // Composing needs a user whose table of contents is built. Without one, the else branch
        // redirects to the main screen.
        boolean canCompose = false;
        if (flipboardManager.getUser() != null) {
            canCompose = flipboardManager.getUser().isTocBuilt();
        }
        if (canCompose) {
            this.accounts = loadComposeAccounts();
            // With no account able to compose, the keyboard is hidden and the chooser opens at
            // once so the user can link a service.
            if (accounts == null || (accounts.isEmpty())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                openAccountChooser();
            }

            File compositePhotoDir = getActivity().getExternalCacheDir();
            if (compositePhotoDir != null) {
                sharePhotoPath = compositePhotoDir.getAbsolutePath();
                if (!sharePhotoPath.endsWith("/")) {
                    sharePhotoPath += "/";
                }
                sharePhotoPath += "sharePhoto.jpg";
            }

            // Account choice runs in this order: the account id in the extras, then the id saved
            // under "pref_compose_account_id", then the first compose account. When an explicit id
            // is passed, the saved preference and the first-account fallback are not consulted.
            if (account == null && !accounts.isEmpty()) {
                String selectedAccountId = arguments.getString("flipboard.extra.selectedAccount");
                if (selectedAccountId != null) {
                    account = flipboardManager.getUser().getAccount(selectedAccountId);
                } else {
                    String accountId = FlipboardManager.getPrefs().getString("pref_compose_account_id",
                            null);
                    if (accountId != null) {
                        if (flipboardManager.getUser() != null) {
                            account = flipboardManager.getUser().getAccount(accountId);
                        }
                    }
                    if (account == null) {
                        // Default to first available account
                        account = accounts.get(0);
                    }
                }
            }


            if (arguments != null) {
                reference = arguments.getString("flipboard.extra.reference");
                referenceTitle = arguments.getString("flipboard.extra.reference.title");
                referenceAuthor = arguments.getString("flipboard.extra.reference.author");
                referenceLink = arguments.getString("flipboard.extra.reference.link");
                referenceService = arguments.getString("flipboard.extra.reference.service");
                postServiceId = arguments.getString("flipboard.extra.post.service.id");
                referenceType = arguments.getString("flipboard.extra.reference.type");
                // The share URL defaults to the reference link and may be replaced just below by a
                // URL found in the shared text.
                shareUrl = referenceLink;
                sharedText = arguments.getString(Intent.EXTRA_TEXT);
                log.info("User wants to share this text: " + sharedText);
            }

            if (sharedText != null) {
                Set<String> urls = AndroidUtil.findUrls(sharedText, 0);
                if (urls.size() > 0) {
                    shareUrl = urls.iterator().next();
                    if (account != null && !account.getService().equals("twitter") && shareUrl.equals(sharedText)) {
                        sharedText = "";
                    }
                }


                // Non-empty text from outside the app counts as already edited, so bindAccount
                // keeps it instead of generating its own text.
                if (sharedText.length() > 0) {
                    userEdited = !isFromFLActivity;
                }
            }
        } else {
            // Without a built table of contents, this marks first launch, brings the main screen
            // to the front and finishes this activity. The compose fields are left unset.
            log.error("User id not exist because user has not built TOC yet, " +
                    "no way to compose anything. Cancelling compose");
            FlipboardActivity act = (FlipboardActivity) getActivity();
            if (act != null) {
                FlipboardManager.INSTANCE.markFirstLaunch();
                Intent intent = ActivityUtil.buildMainIntent(getActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                act.finish();
            }
        }
    }

    /**
     * Inflates the compose layout, binds the account chosen in onCreate, and loads any streamed
     * file as text or as an image. It then rebinds to the account implied by the post service or
     * the reference service, and installs the listeners for text changes and account taps.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.compose, viewGroup, false);
        setHasOptionsMenu(true);
        Uri inputUri = null;

        TextView shareBox = (TextView) view.findViewById(R.id.share_box);
        shareBox.setTypeface(FlipboardManager.getDefaultTypeface());

        // First bind with the account picked in onCreate. It also fills the share box and the
        // counter for that account.
        bindAccount(view, account, shareTargets);

        if (shareUrl != null) {
            updateCharCount(view);
            updateReferenceView(view);
        }

        // A streamed URI is turned into a file path. It is rejected with a toast when no path can
        // be resolved or the path lies inside the app's own data directory.
        if (arguments != null) {
            inputUri = (Uri) arguments.get(Intent.EXTRA_STREAM);
        }
        if (inputUri != null) {
            log.info("User wants to share this URI: %s", inputUri);
            String imagePath = FlipboardUtil.getPathFromUri(inputUri, getActivity());
            if (imagePath == null || isInAppDataDir(imagePath)) {
                FlipboardActivity act = (FlipboardActivity) getActivity();
                FLToast.showErrorToast(act, act.getString(R.string.cant_get_shared_image));
            } else {
                File img = new File(imagePath);
                String mimeType = HttpUtil.getMimeType(img);
                // A plain-text file is read into sharedText instead of being attached as an image,
                // and is placed into the share box further down.
                if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                    //this is a text file. Get the text of that file and put that text in the share box
                    FileReader ordersFileReader = null;
                    BufferedReader br = null;
                    try {
                        //a limit of 10000 characters it will read from the text file
                        final int limit = 10000;
                        log.info("User wants to share a text file, trying to read it: %s", imagePath);
                        ordersFileReader = new FileReader(img);
                        br = new BufferedReader(ordersFileReader);
                        StringBuilder sb = new StringBuilder();
                        String line = br.readLine();
                        // Lines are joined with "\n" up to 10000 characters. A line that would
                        // cross the limit is cut and ends in "...". For example, with 9990
                        // characters built and a 20-character next line, it appends substring(0,
                        // 7) plus "...", reaching 10000 so the loop stops. Math.max keeps the cut
                        // length from going negative when the builder is already within three
                        // characters of the limit.
                        while (sb.length() < limit && line != null) {
                            if (sb.length() + line.length() > limit) {
                                sb.append(line.substring(0, Math.max(0, limit - 3 - sb.length())));
                                sb.append("...");
                            } else {
                                sb.append(line);
                            }
                            line = br.readLine();
                            if (line != null) {
                                sb.append("\n");
                            }
                        }
                        log.info("File read successfully");
                        sharedText = sb.toString();
                    } catch (IOException e) {
                        Logger.getLogger(ComposeActivity.class.getName()).log(
                                Level.SEVERE, null, e);
                    } finally {
                        // Both readers are closed even after a read failure. Close errors are
                        // logged and not rethrown.
                        try {
                            if (ordersFileReader != null) {
                                ordersFileReader.close();
                            }
                            if (br != null) {
                                br.close();
                            }
                        } catch (IOException e) {
                            Logger.getLogger(ComposeActivity.class.getName()).log(
                                    Level.SEVERE, null, e);
                        }
                    }

                } else {
                    log.info("User wants to share this image: %s", imagePath);
                    attachImage(imagePath);
                }
            }
        }

        // An account named by the post-service extra wins. Otherwise the compose accounts are
        // scanned from the end for one on the reference's service, so among several such accounts
        // the one latest in the list is used.
        final Account intentAccount;
        if (postServiceId != null) {
            intentAccount = flipboardManager.getUser().getAccount(postServiceId);
        } else {
            intentAccount = null;
        }
        Account initialAccount = intentAccount;
        if (intentAccount == null && referenceService != null) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                Account setupAccount = accounts.get(i);
                if (referenceService.equals(setupAccount.getService())) {
                    initialAccount = setupAccount;
                    break;
                }
            }
        }

        if (initialAccount != null) {
            // Rebinds with the targets that bindAccount last saved on this account's meta,
            // restoring the user's earlier target choice.
            bindAccount(view, initialAccount, initialAccount.meta.selectedShareTargets);
        }

        // Replaces whatever bindAccount generated with the shared text, then recounts characters
        // and rechecks the send button.
        if (sharedText != null) {
            shareBox.setText("");
            shareBox.append(sharedText);
            updateCharCount(view);
        }

        shareBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isTwitter = account != null && "twitter".equals(account.getService());
                String cur = ((TextView) view.findViewById(R.id.share_box)).getText().toString();

                if (isTwitter && referenceLink != null && cur != null && cur.endsWith(referenceLink.substring(0, referenceLink.length() - 1))) {
                    String newText = cur.substring(0, cur.length() - (referenceLink.length() - 1));
                    EditText editText = (EditText) view.findViewById(R.id.share_box);
                    editText.setText(newText);
                    editText.setSelection(newText.length());
                } else {
                    updateCharCount(view);
                    userEdited = true;
                }
            }
        });

        // Tapping the account row opens the chooser, just like the choose-account menu item.
        view.findViewById(R.id.account_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                openAccountChooser();
            }
        });

        return view;
    }

    @Override
    public final void onDestroyView() {
        // Drops the reference to any pending share-target fetch when the view goes away.
        if (shareRequest != null) {
            shareRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.compose, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Passes the current account id and targets so the chooser can preselect them. The result
     * comes back to onActivityResult under request code 7801.
     */
    final void openAccountChooser() {
        Intent chooseAccountIntent = new Intent(getActivity(), ChooseAccountActivity.class);
        if (account != null) {
            chooseAccountIntent.putExtra("flipboard.extra.selectedAccount", account.getServiceAndUserId());
        }
        if (shareTargets != null) {
            ShareHelper.putShareTargets(chooseAccountIntent, shareTargets);
        }
        startActivityForResult(chooseAccountIntent, 7801);
    }

    /**
     * Keeps only services the user has an account for and whose config allows composing. The list
     * is then reversed, so the first element comes from the last matching service in
     * getAccountServices.
     */
    private List<Account> loadComposeAccounts() {
        List<Account> composeAccounts = new ArrayList<Account>();
        for (ConfigService service : FlipboardManager.getAccountServices()) {
            Account acct = flipboardManager.getUser().getAccount(service.id);
            if (acct != null && service.canCompose) {
                composeAccounts.add(acct);
            }
        }
        Collections.reverse(composeAccounts);
        return composeAccounts;
    }

    /**
     * Hides the keyboard, then posts the share box text to the bound account with the selected
     * targets, the share URL and the section. Without an account it only shows an error toast.
     */
    public void send() {
        log.debug("Send pressed");

        FlipboardActivity act = getFlipboardActivity();
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View focusView = act.getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        if (account == null) {
            log.error("No services logged in, no way to compose anything. Cancelling compose");
            if (act != null) {
                FLToast.showErrorToast(act, act.getString(R.string.not_logged_in));
            }
        } else {
            // Reads the text from the live view, so the text is null when the view is gone.
            View view = getView();
            TextView shareBox = (TextView) (view == null ? null : view.findViewById(R.id.share_box));
            String text = shareBox == null ? null : String.valueOf(shareBox.getText());
            text = text == null ? null : text;
            final List<String> shareTargetIDs;
            // Target ids are the keys of shareTargets, or null when none are set.
            if (shareTargets != null) {
                shareTargetIDs = new ArrayList<String>(shareTargets.keySet());
            } else {
                shareTargetIDs = null;
            }
            // Receives the outcome of the share call, whether it goes through the upload path or
            // the direct path.
            final ServiceReloginObserver reloginObserver = new ComposePostResultObserver(this);
            final FLProgressDialogFragment progressDialog = new FLProgressDialogFragment();

            progressDialog.setMessage(R.string.share_uploading);
            // Cancelling only dismisses the dialog. The upload or share already under way is not
            // stopped.
            progressDialog.responseListener = new FLDialogAdapter() {
                @Override
                public final void onCancel(DialogFragment dialog) {
                    dialog.dismiss();
                }
            };
            progressDialog.show(getFragmentManager(), "uploading");
            // With an attached image, the upload runs first, with results observed on the main
            // thread. share is called only in onNext, with the text and targets captured before
            // the upload. On error, the progress dialog is swapped for an alert and nothing is
            // shared.
            if (imageToUpload != null) {
                final String shareText = text;
                final List<String> shareTargetId = shareTargetIDs;
                FlapClient.uploadImage(imageToUpload)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                log.warn("Uploading image failed: %s", e);
                                progressDialog.dismiss();
                                FLAlertDialogFragment dialogFragment = new FLAlertDialogFragment();
                                dialogFragment.setTitle(R.string.report_flipboard_please);
                                dialogFragment.setMessage(R.string.share_compose_photo_upload_failed);
                                dialogFragment.setNeutralText(R.string.ok);
                                dialogFragment.show(getFragmentManager(), "error");
                            }

                            @Override
                            public void onNext(String response) {
                                log.info("Upload successful: %s", response);
                                flipboardManager.share(reference, shareText, serviceName, shareTargetId, shareUrl, section, reloginObserver);
                            }
                        });
            } else {
                flipboardManager.share(reference, text, serviceName, shareTargetIDs, shareUrl, section, reloginObserver);
            }
        }
    }

    /**
     * True only when the service supports share targets and none are chosen yet. bindAccount uses
     * it both to decide whether to fetch targets and whether to leave the chosen-target suffix off
     * the info line.
     */
    final boolean canSelectShareTargets(ConfigService service) {
        return service.supportsShareTargets && (this.shareTargets == null || this.shareTargets.isEmpty());
    }

    /**
     * Shows the given account, or a sign-in prompt when it is null, and makes it the current
     * account. It saves the targets on the account meta and starts a target fetch when needed. It
     * then updates the info line, the spinner and the counter visibility, fills the share box, and
     * finally refreshes the counter and the reference row.
     */
    final void bindAccount(View view, Account account, Map<String, Object> shareTargets) {
        if (account == null) {
            view.findViewById(R.id.avatar).setBackgroundResource(R.drawable.generic_default_image_frame);
            FLTextIntf loginPrompt = (FLTextIntf) view.findViewById(R.id.share_account_service);
            loginPrompt.setText(getResources().getString(R.string.compose_choose_sign_in_service));
        } else {
            serviceName = account.getService();
            ConfigService configService = FlipboardManager.getConfigService(String.valueOf(serviceName));

            // Targets are discarded for services that do not support them.
            if (!configService.supportsShareTargets) {
                shareTargets = null;
            }

            // Switching accounts forgets any pending fetch and marks targets as not fetched, so
            // the new account gets its own fetch.
            if (this.account != account) {
                if (shareRequest != null) {
                    shareRequest = null;
                }
                shareTargetsFetched = false;
            }

            this.account = account;
            this.shareTargets = shareTargets;

            // Stores the selection on the account meta and notifies the change, which is what lets
            // onCreateView restore it through selectedShareTargets.
            Account selectedAccount = this.account;
            Map<String, Object> selectedTargets = this.shareTargets;
            Log.main.debug("saving selected targets for %s - %s", selectedAccount.getService(), selectedTargets);
            selectedAccount.meta.selectedShareTargets = selectedTargets;
            selectedAccount.notifyModified();

            // A fetch starts only when targets are supported, none are chosen, none is in flight
            // and this account has not fetched yet. The observer is handed the account it fetched
            // for.
            if (canSelectShareTargets(configService) && shareRequest == null && !shareTargetsFetched) {
                final Account fetchingAccount = this.account;
                shareRequest = flipboardManager.fetchShareTargets(flipboardManager.getUser(), configService, new ShareTargetsFetchObserver(this, fetchingAccount, configService));
            }

            ImageView icon = (ImageView) view.findViewById(R.id.avatar);
            Load.createLoader(getFlipboardActivity()).prepare().load(account.userService.getProfileImage()).placeholder(R.drawable.generic_default_image_frame).into(icon);

            FLTextIntf actionText = (FLTextIntf) view.findViewById(R.id.share_account_name);
            actionText.setText(account.getName());
            actionText = (FLTextIntf) view.findViewById(R.id.share_account_service);
            actionText.setText(account.getService());

            // The info line is the service name plus, when targets are chosen, a spacer and a
            // suffix. One target shows that target's value. Several show a count, for example
            // three targets give "3 " followed by the plural display name.
            String infoText = configService.getName();

            if (configService.supportsShareTargets) {
                String suffix = null;
                if (!canSelectShareTargets(configService)) {
                    if (this.shareTargets.size() == 1) {
                        suffix = this.shareTargets.entrySet().iterator().next().getValue().toString();
                    } else {
                        suffix = Format.format("%d %s", this.shareTargets.size(), configService.pluralShareTargetDisplayName());
                    }
                    assert suffix != null;
                    infoText += Format.format("%s%s", getResources().getString(R.string.text_spacer), suffix);
                }
            } else {
                // Services without targets get a one-entry map from service id to itself, so send
                // still posts a one-element id list. This map is set after the meta save above, so
                // the meta keeps null for these services.
                Map<String, Object> targets = new ArrayMap<String, Object>();
                targets.put(configService.id, configService.id);
                this.shareTargets = targets;
            }
            actionText = (FLTextIntf) view.findViewById(R.id.share_account_service);
            actionText.setText(infoText);

            // The spinner is visible exactly while a share-target fetch is pending.
            view.findViewById(R.id.share_account_service_spinner).setVisibility((shareRequest != null) ? View.VISIBLE : View.GONE);

            final View charCountView = view.findViewById(R.id.charcount);
            // These four services have a 140-character counter. The 700 ms fade runs only when the
            // counter's visibility actually changes, and fill-after holds the final alpha.
            if ("twitter".equals(account.getService())
                    || "weibo".equals(account.getService())
                    || "tcweibo".equals(account.getService())
                    || "qzone".equals(account.getService())) {
                if (charCountView.getVisibility() == View.GONE) {
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
                    fadeInAnimation.setDuration(700);
                    fadeInAnimation.setFillAfter(true);
                    charCountView.startAnimation(fadeInAnimation);
                    charCountView.setVisibility(View.VISIBLE);
                }
            } else {
                if (charCountView.getVisibility() == View.VISIBLE) {
                    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
                    fadeOutAnimation.setDuration(700);
                    fadeOutAnimation.setFillAfter(true);
                    charCountView.startAnimation(fadeOutAnimation);
                    charCountView.setVisibility(View.GONE);
                }
            }

            final TextView shareBox = (TextView) view.findViewById(R.id.share_box);
            // Generated text depends on the service. "twitter" gets the reference text, or else
            // the share URL. "weibo" gets a formatted string with the reference title. Other
            // services get the shared text.
            if (!userEdited) {
                if ("twitter".equals(account.getService())) {
                    if (reference != null) {
                        shareBox.setText(getReferenceText());
                    } else if (shareUrl != null) {
                        shareBox.setText(shareUrl);
                    }
                } else if ("weibo".equals(account.getService())) {
                    String title = referenceTitle != null ? referenceTitle : "";
                    shareBox.setText(Format.format(getResources().getString(R.string.social_info_box_weibo), title));
                } else {
                    shareBox.setText(sharedText);
                }
                // Reset because the share box's watcher sets userEdited to true on every change,
                // including the setText calls just above.
                userEdited = false;
            } else {
                String current = String.valueOf(shareBox.getText());
                if (reference != null) {
                    if ("twitter".equals(account.getService())) {
                        if (current.length() == 0) {
                            shareBox.setText(getReferenceText());
                        } else if (referenceLink != null && !current.contains("http://") && !current.contains("https://")) {
                            String format = (current.endsWith(" ")) ? "%s%s" : "%s %s";
                            current = Format.format(format, shareBox.getText(), referenceLink);
                            shareBox.setText(current);
                        }
                    }
                } else if (shareUrl != null && "twitter".equals(account.getService()) && !current.contains(shareUrl)) {
                    if (!current.endsWith(" ")) {
                        shareBox.append(" ");
                    }
                    shareBox.append(shareUrl);
                }
            }
            TextView shareBoxTV = (TextView) view.findViewById(R.id.share_box);
            // The hint comes from the bound service's placeholder string.
            String userInputHint = FlipboardManager.getConfigService(String.valueOf(account.getService())).shareItemPlaceholderString();
            shareBoxTV.setHint(userInputHint == null ? null : userInputHint);
            updateCharCount(view);
            updateReferenceView(view);
        }
    }

    private String getReferenceText() {
        assert reference != null;
        String addedText;
        if ("twitter".equals(referenceService) && referenceAuthor != null && this.referenceTitle != null) {
            addedText = Format.format("RT @%s: %s", referenceAuthor, referenceTitle);
        } else if (referenceTitle != null && this.referenceLink != null) {
            String text = this.referenceTitle;
            if (!text.contains(this.referenceLink)) {
                String format = (text.endsWith(" ")) ? "%s%s" : "%s %s";
                text = Format.format(format, text, this.referenceLink);
            }
            addedText = text;
        } else {
            addedText = this.referenceLink != null ? this.referenceLink : "";
        }
        return addedText;
    }

    /**
     * Enables sending when the text suits the account's service and no share-target fetch is
     * pending. "twitter", "tcweibo" and "qzone" need a length of 1 to 140, and "twitter" counts
     * the reference link at the shortened-URL length. "weibo" needs a weighted length of 1 to 140
     * or any share URL. Other services need a share URL or any text. With no account, sending
     * stays disabled.
     */
    private void updateSendButton(View view) {
        Button send = (Button) view.findViewById(R.id.compose_send);

        boolean ok = false;
        TextView shareBox = (TextView) view.findViewById(R.id.share_box);

        int len = shareBox.getText().length();
        if (account != null && "twitter".equals(account.getService())) {
            len = countTweetLength(shareBox.getText().toString());
        }

        if (account != null && account.getService() != null) {
            if (account.getService().equals("twitter") ||
                    account.getService().equals("tcweibo") ||
                    account.getService().equals("qzone")) {
                ok = (len > 0 && len <= 140);
            } else if (account.getService().equals("weibo")) {
                int weiboLength = countWeiboLength(shareBox.getText());
                ok = (weiboLength > 0 && weiboLength <= 140 || shareUrl != null);
            } else {
                ok = shareUrl != null || len > 0;
            }
        }

        send.setEnabled(ok && shareRequest == null);
    }


    /**
     * Shows 140 minus the service-specific length, with "twitter" and "weibo" using their own
     * counting. For example, 150 characters show "-10" in the failed-status color. It then
     * rechecks the send button.
     */
    final void updateCharCount(View view) {
        CharSequence charSequence = ((TextView) view.findViewById(R.id.share_box)).getText();

        int len = charSequence.length();
        TextView charCount = (TextView) view.findViewById(R.id.charcount);

        if (account != null && "twitter".equals(account.getService())) {
            len = countTweetLength(charSequence.toString());
        }

        if (account != null && "weibo".equals(account.getService())) {
            len = countWeiboLength(charSequence);
        }

        int count = 140 - len;
        charCount.setText(String.valueOf(count));
        if (count < 0) {
            charCount.setTextColor(ContextCompat.getColor(getContext(), R.color.status_failed));
        } else {
            charCount.setTextColor(ContextCompat.getColor(getContext(), R.color.text_field));
        }
        updateSendButton(view);

    }

    /**
     * Shows the share URL with an icon for non-"twitter" accounts and hides the row otherwise,
     * since "twitter" text carries the link inline. A row already showing different text is faded
     * out, and the new URL goes to ReferenceTitleFadeInListener for that fade-out animation. The
     * method ends with a send-button recheck.
     */
    final void updateReferenceView(View view) {
        FLTextView referenceTextView = (FLTextView) view.findViewById(R.id.social_info_box_reference_title);

        final ImageView referenceIcon = (ImageView) view.findViewById(R.id.social_info_box_icon);

        if (shareUrl != null && !(account != null && account.getService().equals("twitter"))) {
            if (referenceTextView.getVisibility() == View.GONE) {
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
                fadeInAnimation.setDuration(700);
                fadeInAnimation.setFillAfter(true);
                referenceTextView.setText(shareUrl);
                referenceTextView.startAnimation(fadeInAnimation);
                referenceTextView.setVisibility(View.VISIBLE);

                referenceIcon.startAnimation(fadeInAnimation);
                referenceIcon.setVisibility(View.VISIBLE);
            } else {
                if (!shareUrl.equals(referenceTextView.getText())) {
                    final String thisShareUrl = shareUrl;
                    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
                    fadeOutAnimation.setDuration(700);
                    fadeOutAnimation.setFillAfter(true);

                    fadeOutAnimation.setAnimationListener(new ReferenceTitleFadeInListener(this, (FLTextView) view.findViewById(R.id.social_info_box_reference_title), thisShareUrl));

                    ((FLTextView) view.findViewById(R.id.social_info_box_reference_title)).startAnimation(fadeOutAnimation);
                }
            }
        } else {
            if (referenceTextView.getVisibility() == View.VISIBLE) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
                fadeOutAnimation.setDuration(700);
                fadeOutAnimation.setFillAfter(true);
                referenceTextView.startAnimation(fadeOutAnimation);
                referenceTextView.setVisibility(View.GONE);

                referenceIcon.startAnimation(fadeOutAnimation);
                referenceIcon.setVisibility(View.GONE);

            }
        }
        updateSendButton(view);
    }

    /**
     * Handles results only when they are RESULT_OK. Camera results (7802) use the fixed photo
     * path. Gallery results (7803) resolve the picked URI and are rejected when the path is null
     * or inside the app's data directory. Either kind of image is then attached. Chooser results
     * (7801) reload the accounts and bind the one whose service-and-user id matches, with the
     * returned targets. When none matches, nothing changes.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            String imagePath = null;
            if (requestCode == 7802) {
                log.info("Picture taken, using path %s", sharePhotoPath);
                imagePath = sharePhotoPath;
            } else if (requestCode == 7803) {
                imagePath = FlipboardUtil.getPathFromUri(result.getData(), getActivity());
                log.info("Selected image with path: " + imagePath);
                if (imagePath == null || isInAppDataDir(imagePath)) {
                    FlipboardActivity act = (FlipboardActivity) getActivity();
                    if (act != null) {
                        FLToast.showErrorToast(act, act.getString(R.string.cant_get_shared_image));
                    }
                    return;
                }
            }
            if (imagePath != null) {
                attachImage(imagePath);
            }

            if (requestCode == 7801 && result != null) {
                String accountId = result.getStringExtra("flipboard.extra.selectedAccount");
                Map<String, Object> shareTargets = ShareHelper.getShareTargets(result);
                if (accountId != null) {
                    accounts = loadComposeAccounts();
                    for (Account account : accounts) {
                        if (account.getServiceAndUserId().equals(accountId)) {
                            bindAccount(getView(), account, shareTargets);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. A path
     * counts when it equals the data directory or starts with it plus a separator, so "/data/app2"
     * is not inside "/data/app". If canonicalising fails, the path is treated as inside and
     * rejected.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Shows the image spinner and prepares the image through ShareHelper. A null result hides the
     * spinner again. Otherwise an image URL is reserved, and ReserveImageUrlObserver is given the
     * prepared path.
     */
    private void attachImage(String imagePath) {
        final View view = getView();
        if (view != null) {
            view.findViewById(R.id.share_box_image_spinner).setVisibility(View.VISIBLE);
        }

        final String imagePathFinal = ShareHelper.loadShareImage(getActivity(), imagePath);
        if (imagePathFinal == null) {
            if (view != null) {
                view.findViewById(R.id.share_box_image_spinner).setVisibility(View.GONE);
            }
        } else {
            flipboardManager.getFlapClient().new ReserveURLRequest(flipboardManager.getUser()).submit(new ReserveImageUrlObserver(this, imagePathFinal));
        }
    }

    /**
     * True only when the view exists, the share box holds text and that text counts as
     * user-edited.
     */
    final boolean hasEditedText() {
        View view = getView();
        if (view == null) {
            return false;
        } else {
            CharSequence charSequence = ((TextView) view.findViewById(R.id.share_box)).getText();
            return charSequence != null && charSequence.length() > 0 && userEdited;
        }
    }

    /**
     * Counts the reference link, if present, at the configured shortened-URL length instead of its
     * real length. For example, 30 characters containing a 20-character link with a setting of 23
     * count as 33. The adjustment applies once, however often the link appears.
     */
    private int countTweetLength(String s) {
        int count = s.length();

        if (referenceLink != null && s.contains(referenceLink)) {
            count -= referenceLink.length();
            count += FlipboardManager.INSTANCE.getConfigSetting().ShortenedURLCharacterCount;
        }

        return count;
    }

    /**
     * Characters from 1 to 0x7e count as half and all others as one, and the total is rounded. For
     * example, "ab" plus one CJK character gives 2, and "abc" gives 1.5, which rounds to 2.
     */
    private static int countWeiboLength(CharSequence s) {
        double count = 0;
        for (int i = 0; i < s.length(); i++) {
            char cur = s.charAt(i);
            if (cur > 0 && cur < 0x7f)
                count += 0.5;
            else
                ++count;
        }
        return (int) Math.round(count);
    }

    /**
     * Dispatches the compose menu items and returns true for those it handles. The take-photo item
     * returns early with true after its error toast.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.compose_choose_account) {
            openAccountChooser();
            handled = true;
        } else if (id == R.id.compose_take_photo) {
            if (sharePhotoPath == null) {
                FlipboardActivity act = (FlipboardActivity) getActivity();
                if (act != null) {
                    FLToast.showErrorToast(act, act.getString(R.string.share_photo_not_available));
                }
                return true;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            log.info("Starting camera with output path %s", sharePhotoPath);
            // Any earlier capture at the fixed photo path is deleted before the camera is told to
            // write there.
            File image = new File(sharePhotoPath);
            if (image.exists()) {
                image.delete();
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
            startActivityForResult(cameraIntent, 7802);
            handled = true;
        } else if (id == R.id.compose_choose_image) {
            // Picks any image through ACTION_GET_CONTENT. The result returns under request code
            // 7803.
            Intent galleryIntent = new Intent();
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(galleryIntent, 7803);
            handled = true;
        } else if (id == R.id.compose_shorten_links) {
            // Collects the URLs in the box plus the share URL and shortens each one in parallel on
            // the io scheduler. It then replaces every long URL in a snapshot of the text taken
            // before the requests, so edits made while they run are overwritten. The chain is
            // bound to the fragment's lifetime, runs under a cancelable progress dialog and shows
            // a toast on failure.
            final TextView text = (TextView) getView().findViewById(R.id.share_box);
            Set<String> urls = AndroidUtil.findUrls(String.valueOf(text.getText()), 21);
            if (shareUrl != null) {
                urls.add(shareUrl);
            }
            if (!urls.isEmpty()) {
                final String shareText = text.getText().toString();
                Observable<String> observable = Observable.from(urls).subscribeOn(Schedulers.io())
                        .flatMap(new Func1<String, Observable<ShortenURLResponse>>() {
                            @Override
                            public Observable<ShortenURLResponse> call(String url) {
                                return FlapClient.getNetwork().shortenURL(url);
                            }
                        }).toList()
                        .map(new Func1<List<ShortenURLResponse>, String>() {
                            @Override
                            public String call(List<ShortenURLResponse> shortenURLResponses) {
                                String result = shareText;
                                for (ShortenURLResponse shortenURLResponse : shortenURLResponses) {
                                    if (shortenURLResponse.getLongUrl() != null) {
                                        result = result.replace(shortenURLResponse.getLongUrl(), shortenURLResponse.result);
                                    }
                                }
                                return result;
                            }
                        })
                        .compose(BindTransformer.<String>bindUntilFragmentDestroy(this))
                        .observeOn(AndroidSchedulers.mainThread());
                FlipboardActivity.ProgressDialogParams params = getFlipboardActivity().createProgressDialogParams();
                params.cancelable = true;
                observable.compose(params.<String>transformer())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                FlipboardActivity act = (FlipboardActivity) getActivity();
                                if (act != null) {
                                    FLToast.showErrorToast(act, act.getString(R.string.shorten_urls_fail));
                                }
                            }
                        })
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                text.setText(s);
                            }
                        })
                        .subscribe(new ObserverAdapter<String>());
            }
            handled = true;
        } else if (id == R.id.compose_clear_text) {
            ComposeActivity composeActivity = (ComposeActivity) getActivity();
            composeActivity.showDataLossDialog(new Runnable() {
                @Override
                public void run() {
                    clearBoxText((TextView) getView().findViewById(R.id.share_box));
                }
            });
            handled = true;
        }
        return handled;
    }

    /**
     * Posts the clearing work to the main thread through ClearDraftRunnable.
     */
    void clearBoxText(TextView text) {
        flipboardManager.runOnMainThread(new ClearDraftRunnable(this, text));
    }

}

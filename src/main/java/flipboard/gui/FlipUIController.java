/*
 * Drives the "flip into magazine" panel. It inflates the panel, binds its views, shows the user's
 * own and contributor magazines in a grid, and sets the Twitter and Facebook share toggles from
 * the compose accounts and saved share choices. Choosing a magazine leads to flipIntoMagazine. If
 * the item is a local image, it first asks for storage permission, uploads the image and retries
 * with the returned URL. A placeholder magazine is created on the server before flipping.
 * submitFlip then sends the caption, mentions and targets, and records a usage event. A
 * magazine-added event from the user data cache flips straight into the new magazine. The
 * OnFlipFinishedListener is told when the flow has been handed off.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.section.component.MagazineGridPresenter;
import flipboard.io.NetworkManager;
import flipboard.io.UserDataCache;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.FLAdManager;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.ImageToUpload;
import flipboard.util.ShareHelper;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FlipUIController implements MagazineGridPresenter.OnMagazineSelectedListener {
    /**
     * Called on the main thread. In flipIntoMagazine this happens right after the request is
     * handed off, not once the server confirms it.
     */
    public interface OnFlipFinishedListener {
        void onFlipFinished();
    }

    /**
     * Triggered both by a click on the caption field and by the field gaining focus. A listener
     * may therefore get more than one call.
     */
    public interface OnBeganEditingCaptionListener {
        void onBeganEditingCaption();
    }

    // Views and colors are assigned by FlipUIController_ViewBinder.
    FLMentionEditText commentaryEditText;
    FLChameleonToggleButton twitterShareToggle;
    FLChameleonToggleButton facebookShareToggle;
    FloatingActionButton createMagazineFab;
    RecyclerView magazineGridRecyclerView;
    final FlipboardActivity activity;
    int activeColor;
    OnFlipFinishedListener flipFinishedListener;
    private final Section section;
    private final FeedItem feedItem;
    int inactiveColor;
    final String navFrom;
    /**
     * True for an image item whose source is not an http or https URL. It is cleared once the
     * upload returns the URL that replaces sourceUrl.
     */
    boolean needsImageUpload;
    String sourceUrl;
    public final View rootView;
    public OnBeganEditingCaptionListener captionEditingListener;

    public FlipUIController(final FlipboardActivity activity, Section section, FeedItem feedItem, String navFrom, OnFlipFinishedListener flipFinishedListener) {
        // Inflated without attaching, so the caller must add rootView to the screen. Binding has
        // to happen before any bound view is used below, or those fields are still null.
        this.rootView = LayoutInflater.from(activity).inflate(R.layout.flip_ui, activity.findContentRoot(), false);
        ButterKnife.bind(this, this.rootView);
        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navFrom = navFrom;
        this.commentaryEditText.setService("flipboard");
        this.commentaryEditText.setText(null);
        this.flipFinishedListener = flipFinishedListener;
        this.sourceUrl = feedItem.getSourceURL();
        // For example, a local file path fails isNetworkUrl, so an image with that source must be
        // uploaded before it can be flipped.
        this.needsImageUpload = feedItem.isImage() && !URLUtil.isNetworkUrl(this.sourceUrl);
        MagazineGridPresenter gridPresenter = new MagazineGridPresenter(this.magazineGridRecyclerView, false, false, null);
        // The grid reports a chosen tile back through onMagazineSelected.
        gridPresenter.setItems(FlipboardManager.instance.getUser().getMagazines(), FlipboardManager.instance.getUser().contributorMagazines, null);
        gridPresenter.setOnMagazineSelected(this);
        int accent = ContextCompat.getColor(activity, R.color.white);
        this.createMagazineFab.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        this.createMagazineFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateCustomMagazineActivity.Companion companion = CreateCustomMagazineActivity.Companion;
                companion.start(activity, CreateCustomMagazineActivity.Type.Magazine, false, "flip_ui", 2732);
            }
        });
        // Only twitter and facebook accounts change a toggle; accounts for any other service are
        // ignored. A toggle whose account is missing keeps the visibility it has in the layout.
        List<Account> composeAccounts = new ArrayList(FlipboardManager.instance.getComposeAccounts());
        List<String> selectedShareServices = null;
        User user = FlipboardManager.instance.getUser();
        if (user.userState != null) {
            selectedShareServices = user.userState.getSelectedShareServices();
        }
        for (Account account : composeAccounts) {
            int activeServiceColor;
            switch (account.getService()) {
                case "twitter":
                    // The config tile color is read as six hex digits with an opaque alpha prefix
                    // added, so a tile color of 336699 becomes #FF336699. A value in another
                    // format makes parseColor throw.
                    activeServiceColor = Color.parseColor("#FF" + FlipboardManager.getConfigService("twitter").tocServiceTileColor);
                    this.twitterShareToggle.setColors(this.inactiveColor, activeServiceColor, this.activeColor, activeServiceColor);
                    // Checked only if the user state lists the service. With no user state, every
                    // toggle starts unchecked.
                    this.twitterShareToggle.setChecked(selectedShareServices != null && selectedShareServices.contains("twitter"));
                    this.twitterShareToggle.setVisibility(View.VISIBLE);
                    break;
                case "facebook":
                    activeServiceColor = Color.parseColor("#FF" + FlipboardManager.getConfigService("facebook").tocServiceTileColor);
                    this.facebookShareToggle.setColors(this.inactiveColor, activeServiceColor, this.activeColor, activeServiceColor);
                    this.facebookShareToggle.setChecked(selectedShareServices != null && selectedShareServices.contains("facebook"));
                    this.facebookShareToggle.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        this.commentaryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FlipUIController.this.captionEditingListener != null) {
                    FlipUIController.this.captionEditingListener.onBeganEditingCaption();
                }
            }
        });
        this.commentaryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (FlipUIController.this.captionEditingListener != null && hasFocus) {
                    FlipUIController.this.captionEditingListener.onBeganEditingCaption();
                }
            }
        });
        // The subscription lasts until rootView is detached, and events arrive on the main thread.
        // An added magazine is matched by remoteid against all of the user's magazines. The first
        // match is flipped directly through submitFlip, which skips the image upload and
        // placeholder creation, and then the flow is finished. If nothing matches, nothing
        // happens.
        UserDataCache.eventBus.observe().compose(BindTransformer.bindUntilViewDetached(this.rootView)).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<Object>() {
            @Override
            public void onNext(Object o) {
                UserDataCache.UserDataCacheEvent event = (UserDataCache.UserDataCacheEvent) o;
                super.onNext(event);
                if (event instanceof UserDataCache.UserDataCacheEvent.MagazineAddedEvent) {
                    String remoteId = ((UserDataCache.UserDataCacheEvent.MagazineAddedEvent) event).remoteId;
                    for (Magazine m : FlipboardManager.instance.getUser().getAllMagazines()) {
                        if (m.remoteid.equals(remoteId)) {
                            FlipUIController.this.submitFlip(m);
                            FlipUIController.this.flipFinishedListener.onFlipFinished();
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onMagazineSelected(MagazineGridPresenter.MagazineGridItem item) {
        // Users without a Flipboard account get a login prompt instead, and nothing is flipped.
        // The cast assumes every selected grid item is a magazine tile.
        if (FlipboardManager.instance.getUser().hasNoFlipboardAccount()) {
            SocialHelper.showLoginPrompt(this.activity, "magazine_create");
        } else {
            flipIntoMagazine(((MagazineGridPresenter.MagazineTileItem) item).magazine);
        }
    }

    final void flipIntoMagazine(final Magazine magazine) {
        if (this.needsImageUpload) {
            // A local image has to be uploaded before it can be flipped.
            final String imageUrl = this.sourceUrl;
            (Build.VERSION.SDK_INT >= 16 ? this.activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE") : Observable.just(Boolean.valueOf(true))).flatMap(new Func1<Boolean, Observable<ImageToUpload>>() {
                @Override
                public Observable<ImageToUpload> call(Boolean granted) {
                    if (granted.booleanValue()) {
                        return Observable.create(new Observable.OnSubscribe<ImageToUpload>() {
                            @Override
                            public void call(final Subscriber<? super ImageToUpload> subscriber) {
                                // Fetches account info once the image has been loaded. The
                                // account's "result" string and the image path together make up
                                // the upload, and a failed fetch is passed on as an error.
                                final String imagePath = ShareHelper.loadShareImage((Activity) activity, imageUrl);
                                subscriber.onStart();
                                FlipboardManager.instance.fetchAccountInfo(new Flap.TypedResultObserver<Map<String, ?>>() {
                                    @Override
                                    public final void notifySuccess(Map<String, ?> result) {
                                        subscriber.onNext(new ImageToUpload(JavaUtil.getString((Map) result, "result"), imagePath));
                                    }

                                    @Override
                                    public final void notifyFailure(String s) {
                                        subscriber.onError(new RuntimeException(s));
                                    }
                                });
                            }
                        });
                    }
                    throw new RuntimeException("User denied permission!");
                }
            }).flatMap(new Func1<ImageToUpload, Observable<String>>() {
                @Override
                public Observable<String> call(ImageToUpload img) {
                    return FlapClient.uploadImage(img);
                }
            }).compose(BindTransformer.bindUntilViewDetached(this.rootView)).compose(BindTransformer.<String>bindUntilActivityDestroy(this.activity)).subscribe(new ObserverAdapter<String>() {
                @Override
                public void onNext(String value) {
                    FlipUIController.this.sourceUrl = value;
                    // The flag must be cleared before the recursive call, so that the second pass
                    // takes the non-upload branch and flips with the uploaded URL instead of
                    // uploading again.
                    FlipUIController.this.needsImageUpload = false;
                    FlipUIController.this.flipIntoMagazine(magazine);
                }

                @Override
                public void onError(Throwable e) {
                    FLToast.showErrorToast(FlipUIController.this.activity, FlipUIController.this.activity.getResources().getString(R.string.flip_error_generic));
                }
            });
        } else {
            // A placeholder magazine only exists locally, so it is created on the server first,
            // and only the created magazine is flipped into.
            if (magazine.isDummyMagazine) {
                final FlipboardManager flipboardManager = FlipboardManager.instance;
                Flap.TypedResultObserver<Map<String, Object>> observer = new Flap.TypedResultObserver<Map<String, Object>>() {
                    @Override
                    public final void notifySuccess(Map<String, Object> result) {
                        // Converts the response's magazine map to JSON and reads it back as a
                        // Magazine. If either step gives null, nothing is tracked, added or
                        // flipped, and no error is shown.
                        Map<String, Object> m = JavaUtil.getMap(result, "magazine");
                        if (m != null) {
                            String magazineJson = JsonSerializationWrapper.toJson(m);
                            final Magazine createdMagazine = (Magazine) JsonSerializationWrapper.fromJson(magazineJson, Magazine.class);
                            if (createdMagazine != null) {
                                FlipboardUtil.trackMagazineUsage(createdMagazine, FlipUIController.this.navFrom);
                                flipboardManager.getUser().addMagazine(createdMagazine);
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted to the main thread because submitFlip reads the
                                        // caption views and shows a toast.
                                        FlipUIController.this.submitFlip(createdMagazine);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public final void notifyFailure(String errorMessage) {
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg;
                                // An offline check picks a more specific message than the generic
                                // error.
                                if (!NetworkManager.instance.isConnected()) {
                                    msg = FlipUIController.this.activity.getString(R.string.flip_error_offline);
                                } else {
                                    msg = FlipUIController.this.activity.getString(R.string.flip_error_generic);
                                }
                                FlipUIController.this.activity.getToast().showWithIcon(R.drawable.toast_error, msg);
                            }
                        });
                    }
                };
                String link = null;
                if (magazine.link != null) {
                    link = magazine.link.toString();
                }
                User user = flipboardManager.getUser();
                String title = magazine.title;
                Section.MagazineVisibility magazineVisibility = magazine.magazineVisibility;
                // Visibility and link are sent as strings, or as null when the magazine has no
                // value for them.
                flipboardManager.getFlapClient().new CreateMagazineRequest(user).submit(title, magazineVisibility != null ? magazineVisibility.toString() : null, link, observer);
            } else {
                submitFlip(magazine);
            }
            // Runs for both placeholder and ordinary magazines, as soon as the request is started.
            // It does not wait for the create or compose call to finish.
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FlipUIController.this.flipFinishedListener.onFlipFinished();
                }
            });
        }
    }

    final void submitFlip(final Magazine magazine) {
        String sectionId = null;
        final List<MentionLink> mentions = this.commentaryEditText.getMentions();
        final String caption = this.commentaryEditText.getStrippedText();
        final UsageEvent event = UsageHelper.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, this.section, this.feedItem, null);
        String normalizedMagazineRemoteId = magazine.getAuthStrippedRemoteId();
        // Share services are gathered only when there is a caption. For example, an empty caption
        // with Twitter checked sends no Twitter target.
        List<String> selectedShareServices = new ArrayList();
        if (this.commentaryEditText.length() > 0) {
            if (this.twitterShareToggle.isChecked()) {
                selectedShareServices.add("twitter");
            }
            if (this.facebookShareToggle.isChecked()) {
                selectedShareServices.add("facebook");
            }
        }
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        // An absent category is recorded as an empty string rather than null.
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, normalizedMagazineRemoteId);
        event.set(UsageEvent.CommonEventData.method, caption.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        event.set(UsageEvent.CommonEventData.target_id, selectedShareServices);
        // number_items records the caption length and tap_count the number of mentions, with the
        // values used as the code sets them.
        event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(caption.length()));
        event.set(UsageEvent.CommonEventData.tap_count, Integer.valueOf(mentions.size()));
        event.set(UsageEvent.CommonEventData.nav_from, this.navFrom);
        AdNativeImpressionValues adMetricValues = this.feedItem.getAdMetricValues();
        if (adMetricValues != null) {
            FLAdManager.trackMetric(adMetricValues.flip);
        }
        if (magazine.magazineIsDefault) {
            // Default magazines are tagged as "default_" followed by their title.
            event.set(UsageEvent.CommonEventData.magazine_type, AndroidUtil.concat("default_", magazine.title));
        }
        if (this.section != null) {
            sectionId = this.section.tocSection.getRemoteid();
        }
        // The magazine target comes first, followed by the selected share services.
        List targets = new ArrayList();
        targets.add(magazine.magazineTarget);
        targets.addAll(selectedShareServices);
        // The compose call runs on the io scheduler. The map step runs only on a response, and an
        // unsuccessful result is turned into an error. Only on success does it zero
        // lastRefreshTime for the user's section of this magazine, bump the local flip count and
        // send the usage event.
        FlapClient.getNetwork().compose(caption, magazine.service, this.sourceUrl, sectionId, targets, mentions).subscribeOn(Schedulers.io()).map(new Func1<FlapObjectResult<String>, String>() {
            @Override
            public final String call(FlapObjectResult<String> result) {
                if (!result.success) {
                    throw new RuntimeException("Flap returned false");
                }
                Section section = FlipboardManager.instance.getUser().findSection(magazine.remoteid);
                if (section != null) {
                    section.lastRefreshTime = 0;
                }
                FlipboardManager.instance.getUser().updateLocalFlipCount(true);
                event.submit();
                return result.result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
            @Override
            public final void onError(Throwable e) {
                // Uses the application context, since the failure may arrive after this panel's
                // activity is gone.
                Context context = FlipboardApplication.instance;
                new FLToast(context).showWithIcon(R.drawable.toast_error, !NetworkManager.instance.isConnected() ? context.getString(R.string.flip_error_offline) : context.getString(R.string.flip_error_generic));
            }
        });
        // Shown straight away, before the compose result arrives. A later failure adds an error
        // toast on top of it.
        FLToast.showSuccessToast(this.activity, String.format(this.activity.getString(R.string.flipped_into_magazine_format), new Object[]{magazine.title}));
    }
}

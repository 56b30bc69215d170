/*
 * Bridges Facebook Messenger and the app in both directions. When Messenger picks content through
 * this activity, onCreate decodes the share metadata, expands its short URL and opens the target,
 * or starts the normal launch screen when there is nothing to open. While such a launch is alive,
 * the static instance lets share render an item's image and hand it back to Messenger. The
 * activity closes itself when the app goes to the background or is resumed a second time, and
 * onDestroy clears the static state.
 */
package flipboard.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.messenger.ShareToMessengerParamsBuilder;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.FlipItUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Handles content coming from Facebook Messenger and shares items back to it.
 */
public class FacebookMessengerProxy extends FlipboardActivity implements Observer {

    /** True while this activity was launched from FB messenger */
    public static boolean fromMessenger;

    /**
     * Set only for Messenger launches and cleared in onDestroy; share does nothing while it is
     * null.
     */
    private static FacebookMessengerProxy instance;

    public final String getActivityName() {
        return "FacebookMessengerProxy";
    }

    @Override
    public final void onEvent(Object observable, Object arg, Object data) {
        // Leaving the app ends this proxy so that a stale Messenger session is not resumed later.
        if (arg == AppStateHelper.Message.BACKGROUNDED) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only a pick request carrying Messenger's platform-thread category counts as coming from
        // Messenger; any other intent just registers the observer below.
        if (Intent.ACTION_PICK.equals(intent.getAction()) && intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {  /* input comes from FacebookMessenger */
            fromMessenger = true;
            // The thread metadata holds the JSON that share wrote with setMetaData, so it is read
            // back here as a SharePackage.
            String jsonContent = MessengerUtils.getMessengerThreadParamsForIntent(intent).metadata;
            SharePackage sharePackage = JsonSerializationWrapper.fromJson(jsonContent, SharePackage.class);
            if (sharePackage != null && sharePackage.sourceURL != null) {
                // The lookup runs on an IO thread and its result is delivered on the main thread,
                // where the UI calls below can run.
                FlapClient.lengthenURL(sharePackage.shortURL).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<LengthenURLResponse>() {
                    @Override
                    public void onNext(LengthenURLResponse lengthenURLResponse) {
                        if (FlipItUtil.isValidResponse(lengthenURLResponse)) {
                            LengthenURLResponse.Result result = lengthenURLResponse.result;
                            FlipItUtil.openLengthenedUrl(FacebookMessengerProxy.this, result, "fb_messenger", null);
                        } else {
                            // An invalid response goes through onError so it gets the same toast
                            // and finish as a network failure.
                            onError(new RuntimeException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        FLToast toast = new FLToast(FacebookMessengerProxy.this);
                        toast.setText(R.string.content_not_available);
                        toast.show();

                        finish();
                    }
                });
            } else {
                // With no usable share data, the app starts from its launch screen in a new task,
                // clearing activities above it.
                Intent launchIntent = LaunchActivity.getLaunchIntent(this);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            instance = this;
        }
        // Registered for every launch so the BACKGROUNDED event can finish the activity; onDestroy
        // removes it.
        AppStateHelper.instance.addObserver(this);
    }

    /** @param section, where the item originated from */
    public static void share(final Section section, final FeedItem item) {
        // The instance is read once into a local so the whole chain keeps the same activity even
        // if onDestroy clears the field meanwhile.
        final FacebookMessengerProxy activity = instance;
        if (activity != null) {
            // The rendered image URI becomes a SharePackage with the item's id and source URL,
            // which the share transformer completes before it is sent.
            SharePackageHelper.renderShareImage(activity, section, item, false).map(new Func1<Uri, SharePackage>() {
                @Override
                public SharePackage call(Uri imageUri) {
                    SharePackage sharePackage = new SharePackage();
                    sharePackage.imageUri = imageUri;
                    sharePackage.id = item.getIdString();
                    sharePackage.sourceURL = item.getSourceURL();
                    return sharePackage;
                }
            }).flatMap(SharePackageHelper.createShareTransformer(activity, section, item)).doOnNext(new Action1<SharePackage>() {
                @Override
                public void call(SharePackage sharePackage) {
                    // The package is serialized as the message metadata, which is what onCreate
                    // decodes when a Messenger user opens it.
                    ShareToMessengerParamsBuilder builder = ShareToMessengerParams.newBuilder(sharePackage.imageUri, "image/jpeg");
                    builder.setMetaData(JsonSerializationWrapper.toJson(sharePackage));
                    ShareToMessengerParams params = builder.build();

                    MessengerUtils.finishShareToMessenger(activity, params);
                }
            }).doOnCompleted(new Action0() {
                @Override
                public void call() {
                    // After the share finishes, a quit broadcast is sent once the stream
                    // completes.
                    FlipboardManager.sendQuitBroadcast();
                }
            }).subscribe(new ObserverAdapter<SharePackage>());
        }
    }

    private int resumeCount;

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes from onCreate; any later one means the user came back to this
        // screen, so it closes.
        if (resumeCount > 0) {
            // resumed again, e.g. after returning from Messenger: close
            finish();
        }
        resumeCount++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppStateHelper.instance.removeObserver(this);

        // Resetting both statics here stops share from using a destroyed activity.
        fromMessenger = false;
        instance = null;
    }
}

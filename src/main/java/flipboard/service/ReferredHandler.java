/*
 * Handles the install referrer broadcast, whose "referrer" extra is a query string. A "flipit"
 * parameter is lengthened through FlapClient on the io scheduler, then stored in shared
 * preferences and published on lengthenedUrlSubject. UTM parameters are sent as an
 * install_attribution usage event, and the "seneca" medium with a non-empty source records that
 * source as installed_version. Each intent is then passed to the Google Analytics and Adjust
 * referrer receivers.
 */
package flipboard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import flipboard.model.LengthenURLResponse;
import flipboard.toolbox.Format;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import okhttp3.HttpUrl;

import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;
import rx.subjects.Subject;

public class ReferredHandler extends BroadcastReceiver {
    /**
     * A ReplaySubject lets code that subscribes after the lengthen call finished still get the
     * response or the error; serializing it lets the io-thread callbacks publish to it.
     */
    public static Subject<LengthenURLResponse,LengthenURLResponse> lengthenedUrlSubject =
            ReplaySubject.<LengthenURLResponse>create().toSerialized();
    public static final Long timeoutMillis = 2000L;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String queryString = intent.getStringExtra("referrer");
        Log.main.info("ReferredHandler.onReceive");
        if (!(TextUtils.isEmpty(queryString))) {
            Log.main.info(Format.format("ReferredHandler queryString: %s", queryString));
            // Prefixing a fixed URL turns the bare query string into something HttpUrl can split,
            // e.g. "utm_source=a&flipit=b" gives queryParameter("flipit") = "b".
            HttpUrl url = HttpUrl.parse("https://play.google.com/store/apps/details?" + queryString);
            if (url != null) {
                Log.main.info(Format.format("ReferredHandler url: %s", url));
                String flipitURL = url.queryParameter("flipit");
                if (!(TextUtils.isEmpty(flipitURL))) {
                    Log.main.info(Format.format("ReferredHandler flipitURL: %s", flipitURL));
                    // Both subscribing and observing on io keep the network call and the
                    // preference write off the broadcast thread.
                    FlapClient.lengthenURL(flipitURL).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new ObserverAdapter<LengthenURLResponse>() {
                        @Override
                        public void onNext(LengthenURLResponse lengthenURLResponse) {
                            Log.main.info(Format.format("ReferredHandler lengthenURLResponse: %s", lengthenURLResponse));
                            context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putString("key_playstore_flipit_redirect", lengthenURLResponse.toString()).apply();
                            lengthenedUrlSubject.onNext(lengthenURLResponse);
                            // Completing right after the first response ends the stream, so every
                            // subscriber sees at most one lengthened URL.
                            lengthenedUrlSubject.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            lengthenedUrlSubject.onError(e);
                        }
                    });
                }
                String medium = url.queryParameter("utm_medium");
                String source = url.queryParameter("utm_source");
                // flipitURL may be null or empty here; the event is still submitted with whatever
                // UTM values exist.
                UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                        .set(UsageEvent.CommonEventData.target_id, url.queryParameter("utm_campaign"))
                        .set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content"))
                        .set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term"))
                        .set(UsageEvent.CommonEventData.source, source)
                        .set(UsageEvent.CommonEventData.method, medium)
                        .set(UsageEvent.CommonEventData.url, flipitURL)
                        .submit();
                if (("seneca".equals(medium)) && (!TextUtils.isEmpty(source))) {
                    FlipboardManager.INSTANCE.clearBundleId();
                    FlipboardManager.INSTANCE.getSharedPrefs().edit().putString("installed_version", source).apply();
                }
            }
        }
        // Reached for every intent, including an empty referrer or an unparsable URL, so the other
        // attribution receivers always get the broadcast.
        new CampaignTrackingReceiver().onReceive(context, intent);
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}

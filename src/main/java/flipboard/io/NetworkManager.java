package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observable;
import flipboard.util.Log;
import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Knows the state of the device's network (connected, wifi, metered, paused by the app) and the user's data use
 * setting, and holds the HTTP client that every request of the app is made with. Observers are told
 * (message = connected, argument = was connected before) whenever the connection changes.
 */
public class NetworkManager extends Observable<NetworkManager, Boolean, Boolean> {

    public static final Log log = Log.getLog("network");

    public static final NetworkManager instance = new NetworkManager();

    /** Identifies this run of the app in the requests it makes. */
    private static final String jobId = UUID.randomUUID().toString();

    /** Data use settings: "enabled" reduces data on mobile networks, "ondemand" loads media on tap only. */
    public static final String DATA_USE_NORMAL = "disabled";
    public static final String DATA_USE_REDUCED = "enabled";
    public static final String DATA_USE_ON_DEMAND = "ondemand";

    private static final String PREF_REDUCE_DATA = "reduce_mobile_data";
    private static final String PREF_REDUCE_DATA_ON_WIFI = "reduce_data_on_wifi";

    private volatile boolean connected = true;
    private volatile boolean wifi;
    public volatile boolean metered;
    private volatile int networkSubtype;
    private volatile boolean paused;
    private boolean receiverRegistered;
    private final BehaviorSubject<Boolean> pausedSubject = BehaviorSubject.create(false);
    private final AtomicInteger requestsInFlight = new AtomicInteger();
    private volatile String lastUrlRequested;

    /** The data use setting that applies on wifi: "disabled" unless the user chose otherwise. */
    public String preferenceReduceDataOnWifi = DATA_USE_NORMAL;

    private OkHttpClient client;

    private NetworkManager() {
    }

    public static String getJobId() {
        return jobId;
    }

    private static Context context() {
        try {
            return FlipboardManager.getAppContext();
        } catch (RuntimeException e) {
            // the app is not set up yet
            return null;
        }
    }

    /** Starts following the device's connectivity; does nothing before the app has a context. */
    private synchronized void ensureReceiver() {
        if (receiverRegistered) {
            return;
        }
        Context context = context();
        if (context == null) {
            return;
        }
        receiverRegistered = true;
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        preferenceReduceDataOnWifi = prefs.getString(PREF_REDUCE_DATA_ON_WIFI, DATA_USE_NORMAL);
        updateNetworkState(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNetworkState(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void updateNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean wasConnected = connected;
        connected = info != null && info.isConnected();
        wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        networkSubtype = info != null ? info.getSubtype() : 0;
        metered = cm != null && cm.isActiveNetworkMetered();
        if (wasConnected != connected) {
            log.info("network %s", connected ? "connected" : "disconnected");
            notifyObservers(connected, wasConnected);
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // HTTP

    /** The app's HTTP client: a disk cache, sane timeouts, and the network usage tracking. */
    public synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            Context context = context();
            if (context != null) {
                builder.cache(new Cache(new File(context.getCacheDir(), "http"), 20L * 1024 * 1024));
            }
            builder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    requestsInFlight.incrementAndGet();
                    long start = System.currentTimeMillis();
                    Response response = null;
                    try {
                        response = chain.proceed(request);
                        NetworkTracker.trackResponse(request, response);
                        return response;
                    } finally {
                        requestsInFlight.decrementAndGet();
                        RequestLogManager.record(request, response, start, System.currentTimeMillis() - start);
                    }
                }
            });
            client = builder.build();
        }
        return client;
    }

    /** The same client as {@link #getHttpClient()}. */
    public OkHttpClient getClient() {
        return getHttpClient();
    }

    // ------------------------------------------------------------------------------------------------------------
    // State

    public boolean isConnected() {
        ensureReceiver();
        return connected;
    }

    public boolean isOnline() {
        return isConnected();
    }

    public boolean isWifi() {
        ensureReceiver();
        return connected && wifi;
    }

    public boolean isMissingWifi() {
        return !isWifi();
    }

    public boolean isPaused() {
        return paused;
    }

    /** Stops the app's background fetching (for example while another app borrows the data). */
    public void pause() {
        if (!paused) {
            paused = true;
            pausedSubject.onNext(true);
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            pausedSubject.onNext(false);
        }
    }

    public boolean canMakeRequests() {
        return isConnected() && !paused;
    }

    /** The data use setting in force on the current network. */
    public String getDataUseMode() {
        ensureReceiver();
        if (isWifi()) {
            return preferenceReduceDataOnWifi;
        }
        Context context = context();
        if (context == null) {
            return DATA_USE_NORMAL;
        }
        return FlipboardManager.getSharedPrefs().getString(PREF_REDUCE_DATA, DATA_USE_NORMAL);
    }

    /** Saves the data use setting for mobile networks: "enabled", "ondemand" or "disabled". */
    public void setReduceDataMode(String mode) {
        FlipboardManager.getSharedPrefs().edit().putString(PREF_REDUCE_DATA, mode).apply();
        log.info("data use mode: %s", mode);
    }

    /** Saves the data use setting for wifi networks. */
    public void setReduceDataOnWifiMode(String mode) {
        preferenceReduceDataOnWifi = mode;
        FlipboardManager.getSharedPrefs().edit().putString(PREF_REDUCE_DATA_ON_WIFI, mode).apply();
    }

    /** Whether the user asked to use less data on the current network. */
    public boolean isDataRestricted() {
        return !DATA_USE_NORMAL.equals(getDataUseMode());
    }

    /** Whether background fetching should hold back now: no connection, paused, or data use reduced. */
    public boolean isRestricted() {
        return !isConnected() || paused || isDataRestricted();
    }

    /** Whether automatic refreshes should wait: on a reduced-data mobile network. */
    public boolean isThrottled() {
        return isDataRestricted() && !isWifi();
    }

    public boolean shouldLoadOnDemand() {
        return DATA_USE_ON_DEMAND.equals(getDataUseMode());
    }

    /** A 2G-class mobile connection. */
    public boolean isSlowNetwork() {
        if (!isConnected() || wifi) {
            return false;
        }
        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    public boolean hasFastConnection() {
        return isConnected() && (isWifi() || !isSlowNetwork()) && !isDataRestricted();
    }

    // ------------------------------------------------------------------------------------------------------------
    // URL tracking

    /** Remembers the last URL a web view or login page asked for (crash reports show it). */
    public void onUrlRequested(String url) {
        lastUrlRequested = url;
        log.debug("url requested: %s", url);
    }

    public void trackUrl(String url) {
        onUrlRequested(url);
    }

    public String getLastUrlRequested() {
        return lastUrlRequested;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Rx

    /** A scheduler for work that goes to the network; named for the logs. */
    public Scheduler createScheduler(String name) {
        log.debug("scheduler for %s", name);
        return Schedulers.io();
    }

    /**
     * Runs a request's observable on the IO threads once the network is not paused.
     */
    public <T> rx.Observable.Transformer<T, T> requestTransformer(final String name) {
        return new rx.Observable.Transformer<T, T>() {
            @Override
            public rx.Observable<T> call(final rx.Observable<T> source) {
                return pausedSubject
                        .filter(new Func1<Boolean, Boolean>() {
                            @Override
                            public Boolean call(Boolean isPaused) {
                                return !isPaused;
                            }
                        })
                        .first()
                        .flatMap(new Func1<Boolean, rx.Observable<T>>() {
                            @Override
                            public rx.Observable<T> call(Boolean ignored) {
                                log.debug("request: %s", name);
                                return source;
                            }
                        })
                        .subscribeOn(Schedulers.io());
            }
        };
    }

    public <T> rx.Observable.Transformer<T, T> forRequest(String name) {
        return requestTransformer(name);
    }

    /** Like {@link #requestTransformer(String)}, for background tasks. */
    public <T> rx.Observable.Transformer<T, T> forTask(String name) {
        return requestTransformer(name);
    }
}

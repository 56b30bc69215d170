/*
 * Sets up a shared OkHttp client and offers blocking and RxJava-based fetches of a URL's bytes and
 * content type. init must run first. It copies the network manager's client builder, adds two
 * interceptors and builds defaultClient at once. Meanwhile a background task picks a cache
 * directory from preferences, creates a 32 MiB Cache and sets it on the builder, then wakes any
 * thread blocked in awaitCache. The static cache field is shared with awaitCache and guarded by
 * cacheLock.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.ObserverAdapter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Download {

    /**
     * Used by downloadAsync, fetchBytesAndMediaType and downloadAndCount. It stays null until init
     * has run.
     */
    static OkHttpClient defaultClient;
    /**
     * Assigned once by init's background task while holding cacheLock. awaitCache blocks until it
     * is non-null.
     */
    static Cache cache;
    /**
     * Monitor for cache: the init task assigns cache and calls notifyAll under it, and awaitCache
     * waits on it.
     */
    static final Object cacheLock = new Object();

    public static void init(final Context context) {
        // newBuilder gives a copy, so the interceptors and cache added here do not change the
        // network manager's own client.
        final OkHttpClient.Builder builder = NetworkManager.instance.getHttpClient().newBuilder();

        // initialize HTTP cache in a background thread
        FlipboardManager flipboardManager = FlipboardManager.instance;
        FlipboardManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // load cache dir from preferences
                SharedPreferences preferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
                // Falls back to "external" when no location has been saved.
                String requestedCacheLocation = preferences.getString("cache_location", "external");
                File cacheDir;
                try {
                    // getCacheDirectory returns null for an absent or unreadable external
                    // directory and for any name other than the two it knows.
                    cacheDir = getCacheDirectory(context, requestedCacheLocation);
                } catch (NullPointerException e) {
                    FlipboardUtil.ErrorSeverity severity = FlipboardUtil.ErrorSeverity.INFO;
                    // The exception is reported, and the null directory sends the code into the
                    // internal fallback below.
                    FlipboardUtil.reportCrash(e, null);
                    cacheDir = null;
                }
                // Only one of the two download-cache directories is kept. On fallback the external
                // one is deleted, otherwise the internal one.
                if (cacheDir == null) {
                    // go back to internal cache dir
                    cacheDir = getCacheDirectory(context, "internal");
                    JavaUtil.deleteDirectory(getCacheDirectory(context, "external"));
                } else {
                    // drop the unused internal cache dir
                    JavaUtil.deleteDirectory(getCacheDirectory(context, "internal"));
                }

                // Assigning cache and calling notifyAll under the same lock means a thread in
                // awaitCache cannot miss the wakeup between its null check and its wait.
                synchronized (cacheLock) {
                    // 32 * 1024 * 1024 is 33,554,432 bytes, the cache's maximum size.
                    cache = new Cache(cacheDir, 32 * 1024 * 1024);
                    builder.cache(cache);
                    cacheLock.notifyAll();
                }

                try {
                    // Failures while deleting these directories are only printed and do not stop
                    // the task.
                    JavaUtil.deleteDirectory(AndroidUtil.getCacheDir(context, "external"));
                    JavaUtil.deleteDirectory(AndroidUtil.getCacheDir(context, "internal"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Goes into the application interceptor list ahead of the URL-rebuilding interceptor added
        // next, so it sees each request first.
        builder.interceptors().add(new UseCacheInterceptor());
		// rebuild each request from its URL string
		builder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				String url = request.url().toString();
				// newBuilder carries over the method, headers and body, so only the URL is set
				// again.
				return chain.proceed(request.newBuilder().url(url).build());
            }
        });
        // defaultClient is ready as soon as init returns, without waiting for the background cache
        // task.
        defaultClient = builder.build();
    }

    /**
     * "external" maps to the app's external download-cache directory, but only if it exists and
     * can be read. "internal" maps to a private download-cache directory from getDir. Any other
     * name, or an unusable external directory, yields null.
     */
    static File getCacheDirectory(Context context, String location) {
        if (location.equals("external")) {
            File cacheDir = context.getExternalFilesDir("download-cache");
            if (cacheDir != null && cacheDir.canRead()) {
                return cacheDir;
            }
        } else if (location.equals("internal")) {
            return context.getDir("download-cache", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Returns a cold Observable: nothing is fetched until it is subscribed.
     */
    public static Observable<Pair<byte[], String>> downloadAsync(final String url) {
        return downloadAsyncWith(url, defaultClient);
    }

    static Observable<Pair<byte[], String>> downloadAsyncWith(final String url, final OkHttpClient client) {
        // Starting from just(url) and mapping puts the blocking call off until subscription, and
        // subscribeOn runs it on an io thread.
        return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Pair<byte[], String>>() {
                    @Override
                    public Pair<byte[], String> call(String s) {
                        // The mapper ignores its argument and uses the captured url. A null result
                        // from the fetch is emitted as is.
                        return fetchBytesAndContentType(url, client);
                    }
                });
    }

    /**
     * Blocking GET that returns the body bytes and the Content-Type string only for a 2xx
     * response. Other status codes and any IOException yield null.
     */
    static Pair<byte[], String> fetchBytesAndContentType(String url, OkHttpClient client) {
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                byte[] bytes = body.bytes();
                String type = body.contentType().toString();
                body.close();
                return new Pair<>(bytes, type);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Pair<byte[], MediaType> fetchBytesAndMediaType(String url) {
        return fetchBytesAndMediaTypeWith(url, defaultClient);
    }

    /**
     * FORCE_CACHE makes OkHttp answer only from its cache. A miss comes back as a 504 with an
     * empty body, which the length check below turns into null.
     */
    static Pair<byte[], MediaType> fetchBytesAndMediaTypeWith(String url, OkHttpClient client) {
        try {
            ResponseBody body = client.newCall(
                    new Request.Builder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .url(url)
                            .build())
                    .execute().body();
            byte[] bytes = body.bytes();
            body.close();
            if (bytes != null && bytes.length > 0) {
                return new Pair<>(bytes, body.contentType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fire-and-forget. Each successful fetch through defaultClient adds one to count and the body
     * length to bytes, updated atomically from the io thread.
     */
    public static void downloadAndCount(String url, final AtomicInteger count, final AtomicLong bytes) {
        downloadAsyncWith(url, Download.defaultClient)
                .subscribe(new ObserverAdapter<Pair<byte[], String>>() {
                    @Override
                    public void onNext(Pair<byte[], String> result) {
                        count.incrementAndGet();
                        bytes.addAndGet(result.first.length);
                    }
                });
    }

    /**
     * Emits the unread body of a GET made with the given client, whatever its status code, or null
     * when the call throws IOException. The subscriber owns a non-null body and must close it.
     */
    public static Observable<ResponseBody> fetchResponseBody(final String url, final OkHttpClient client) {
        return Observable.just(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, ResponseBody>() {
                    @Override
                    public ResponseBody call(String s) {
                        ResponseBody body = null;
                        try {
                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            body = client.newCall(request).execute().body();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return body;
                    }
                });
    }

    /**
     * Blocks until init's background task has created the cache, then flushes it. An interrupt or
     * a flush failure is only printed and the method returns.
     */
    public static void awaitCache() {
        try {
            synchronized (cacheLock) {
                // Rechecking in a loop guards against spurious wakeups and against notifications
                // that arrive before cache is set.
                while (cache == null) {
                    cacheLock.wait();
                }
                cache.flush();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}

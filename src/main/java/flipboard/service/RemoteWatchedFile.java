/*
 * Keeps a local copy of a remote file, either a Flap static file chosen by locale or an http URL,
 * under the app's files directory, and hands its bytes to registered observers and to an Rx
 * stream. The constructor resolves the local path and starts a fetch. fetch weighs connectivity,
 * pause state, forceRefresh, readiness and file age, then sends a conditional request using the
 * stored ETag and Last-Modified values. handleResponse writes a new body to a ".new" file and
 * renames it over the local copy; afterwards notifyObservers and notifyIfLoaded read the bytes
 * back, falling back to a bundled asset. A failed fetch schedules one pending retry on the shared
 * timer, and the ready flag uses the object monitor so awaitReady can wait on it.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Pair;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Manages a file downloaded from a remote server and kept up to date in a local copy.
 * Registered observers and the observable returned by asObservable() are notified
 * when the file's contents have been loaded.
 */
public class RemoteWatchedFile {
    static final Log log = FlipboardManager.getLog();

    /**
     * Maps a source name to an asset path. The asset is read when no downloaded copy exists, and
     * its presence alone makes the file count as ready.
     */
    static final Map<String, String> bundledFiles = new ArrayMap<>();
    private File localFile;
    /**
     * Changed through setReady so that threads blocked in awaitReady are woken.
     */
    public boolean ready;
    /**
     * Lets fetch proceed while the network manager is paused. It is cleared at the end of every
     * fetch call, whether or not a download started.
     */
    public boolean forceRefresh;
    /**
     * A serialized publish subject, so it only emits to current subscribers; asObservable prepends
     * the current bytes for late subscribers.
     */
    private Subject<Pair<String, byte[]>, Pair<String, byte[]>> updateSubject = PublishSubject.<Pair<String, byte[]>>create().toSerialized();
    /**
     * Kept free of duplicates by addObserver.
     */
    final List<Observer> observers = new ArrayList<Observer>();
    /**
     * Non-null while a retry is pending, which keeps scheduleRetry from stacking more than one
     * timer task.
     */
    TimerTask refreshTask;
    final String source;
    boolean isFlapFile;

    static {
        bundledFiles.put("config.json", "config/config.json");
        bundledFiles.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledFiles.put("services.json", "config/services.json");
    }

    /**
     * The local file must be resolved first, because fetch reads localFile and isFlapFile.
     */
    RemoteWatchedFile(final String source) {
        this.source = source;
        resolveLocalFile();
        fetch(false);
    }

    /**
     * Derives the local name. For "contentGuide.json" it is source-dir-localeString-suffix, with
     * dir and locale taken from preferences when set. Because the locale is part of the name, each
     * language gets its own cached file.
     */
    private void resolveLocalFile() {
        FlipboardManager flipboard = FlipboardManager.INSTANCE;
        String localFileName = this.source;
        isFlapFile = FlipboardManager.isFlapStaticFile(this.source);
        if (isFlapFile) {
            String remoteFileName = this.source;
            Flap flap = flipboard.flap;
            if (!Flap.isKnownFlapFile(remoteFileName)) {
                throw new IllegalArgumentException("flap static files must be one of Flap." + Flap.jsonFileNames);
            }
            SharedPreferences prefs = flipboard.getSharedPrefs();
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            String localeString = locale.toString();
            String dir = Flap.getLocaleSubdirectory(language, localeString);

            // These stored preferences override the device locale. reload() re-runs this after
            // they change.
            if (remoteFileName.equals("contentGuide.json")) {
                dir = prefs.getString("content_guide_language", dir);
                localeString = prefs.getString("content_guide_locale", localeString);
            }

            localFileName = remoteFileName + "-" + dir + "-" + localeString + "-" + flap.getFileNameSuffix();
        } else if (!localFileName.startsWith("http")) {
            throw new IllegalArgumentException("Remote watched files must be either static flap files or valid urls. This is neither: " + localFileName);
        }

        // The file name is the SHA-1 hex of the derived name plus "_1", so long URLs still become
        // short file names.
        localFile = new File(FlipboardManager.filesDir.get(), JavaUtil.sha1Hex(localFileName) + "_1");
        // If the file's there, we're ready so long as we don't have to fetch it from the network.
        // If the file isn't there but a bundled copy exists in the assets, we're ready as well.
        setReady(localFile.exists() || bundledFiles.containsKey(source));
    }

    /**
     * Returns the current local remote watched file.
     */
    public final File getLocalFile() {
        return localFile;
    }

    /**
     * When you choose not to rely on getting the remote file via an observable, you should use this method to add a listener to managed downloads.
     */
    final void addObserver(Observer o) {
        if (!observers.contains(o)) {
            observers.add(o);
        }

        // An observer added after the data is available gets it at once; otherwise it waits for
        // the next notifyObservers.
        if (ready) {
            try {
                byte[] bytes = readLocalBytes();
                if (bytes != null) {
                    setReady(true);
                    o.onUpdate(source, bytes, false);
                } else {
                    o.onError("missing local file for: " + source);
                }
            } catch (IOException ex) {
                // Only onUpdate can throw here. Its IOException deletes the local copy and
                // schedules a retry in 2 seconds.
                onFetchError(ex);
            }
        }
    }

    public final void removeObserver(Observer o) {
        observers.remove(o);
    }

    /**
     * Resolves the local file again, e.g. after a change to stored user preferences, and fetches it.
     */
    public final void reload() {
        // The path may change if the content guide preferences changed. fetch(true) notifies
        // observers even when the download is skipped.
        resolveLocalFile();
        fetch(true);
    }

    /**
     * Marks the file as not ready and fetches it again.
     */
    public final void invalidate() {
        // With ready false, fetch ignores the file's age and downloads whenever it is connected
        // and not paused, or forceRefresh is set.
        setReady(false);
        fetch(true);
    }

    /**
     * Force refresh on the next fetch operation.
     */
    public final void requestRefresh() {
        forceRefresh = true;
    }

    /**
     * Refresh the file contents if enough time has past.
     */
    public final void refresh() {
        fetch(false);
    }

    /**
     * Block until the file is available to read, for at most 20 seconds.
     */
    public final synchronized void awaitReady() throws InterruptedException {
        // Returns quietly on timeout without throwing, so callers must check ready afterwards.
        final long maxTime = 20000L;

        long start = System.currentTimeMillis();
        long elapsed = 0;
        while (elapsed < maxTime && !ready) {
            // The remaining time is recomputed after each wake-up. For example, woken after 5000
            // ms while still not ready, it waits another 15000 ms.
            wait(maxTime - elapsed);
            elapsed = System.currentTimeMillis() - start;
        }
    }

    private synchronized void setReady(boolean value) {
        // notifyAll is called only on an actual change, and it needs the monitor this method
        // holds.
        if (this.ready != value) {
            this.ready = value;
            notifyAll();
        }
    }

    /**
     * Fetch the file if it's needed.
     */
    public final void fetch(boolean notifyIfSkipped) {
        FlipboardManager fm = FlipboardManager.INSTANCE;
        // A download is attempted only when connected. A paused network blocks it unless
        // forceRefresh is set.
        boolean doFetch = NetworkManager.instance.isConnected();
        if (NetworkManager.instance.isPaused() && !this.forceRefresh) {
            doFetch = false;
        }
        if (doFetch) {
            // The config value is in seconds. For example, 900 becomes 900000 ms; zero or a
            // negative value falls back to one hour.
            long refreshInterval = fm.getConfigSetting().RefetchSectionsAndConfigJSONBackgroundDuration * 1000;
            if (refreshInterval <= 0) {
                refreshInterval = DateUtils.HOUR_IN_MILLIS;
            }

            // enforce a slower refresh poll interval for slow networks
            if (NetworkManager.instance.isSlowNetwork()) {
                // On a slow network the interval is at least one day. For example, a one-hour
                // setting becomes 24 hours.
                refreshInterval = Math.max(refreshInterval, DateUtils.DAY_IN_MILLIS);
            }

            // While not ready, fetch regardless of the last download time
            if (this.ready && System.currentTimeMillis() - this.localFile.lastModified() < refreshInterval) {
                doFetch = false;
            }
        }

        if (!doFetch) {
            if (notifyIfSkipped) {
                log.debug("not fetching %s: ready=%s", this.source, this.ready, notifyIfSkipped);
                // A skipped fetch with notification delivers the current local or bundled bytes
                // with wasChanged false.
                notifyObservers(false);
                notifyIfLoaded();
            }
        } else {
            boolean error = false;

            // Repeats the checks made in resolveLocalFile, raising IllegalArgumentException on
            // failure.
            if (this.isFlapFile) {
                if (!Flap.jsonFileNames.contains(this.source)) {
                    log.error("flap static files must be one of Flap.{SECTIONS,SERVICES,CONFIG,POPULAR_SEARCHES}_JSON");
                    error = true;
                }
            } else if (!this.source.startsWith("http")) {
                log.error("Remote watched files must be either static flap files or valid urls. This is neither: " + this.source);
                error = true;
            }

            if (error) {
                throw new IllegalArgumentException("Illegal static file: " + this.source);
            }

            Pair<String, String> stateInfo = new Pair<>(null, null);

            String etagKey = etagKey();
            String lastModifiedKey = lastModifiedKey();

            // Validators are sent only when a downloaded copy exists. With a bundled copy or
            // nothing at all, both stay null and the server returns the full body.
            if (this.localFile.exists()) {
                String etag = fm.getSharedPrefs().getString(etagKey, null);
                String lastModified = fm.getSharedPrefs().getString(lastModifiedKey, null);
                stateInfo = new Pair<>(etag, lastModified);
            }

            final String etag = stateInfo.first;
            final String lastModified = stateInfo.second;

            if (this.isFlapFile) {
                // handleResponse runs inside map. It returns true after writing a new body and
                // false for 304, and it throws for 418 and for unexpected codes, which routes them
                // to onError.
                Observable<Boolean> flapResponse = FlapClient.fetchRemoteFlapFile(this.source, etag, lastModified).map(new Func1<Response<ResponseBody>, Boolean>() {
                    @Override
                    public Boolean call(Response<ResponseBody> response) {
                        int httpCode = response.code();
                        return handleResponse(httpCode, response.body(), response.headers(), RemoteWatchedFile.this);
                    }
                });

                flapResponse.subscribe(new SubscriberAdapter<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        long refetchInterval;

                        // handleResponse wraps the maintenance exception in a RuntimeException, so
                        // the cause is checked here. Observers get onMaintenance, and a retry
                        // follows in 60 seconds.
                        if (e.getCause() instanceof Flap.ServiceDownForMaintenanceException) {
                            for (Observer o : observers) {
                                o.onMaintenance(e.getCause().getMessage());
                            }
                            refetchInterval = 60 * 1000;
                        } else {
                            log.debug("failed to load %s: %s", RemoteWatchedFile.this.source, e.getMessage());
                            // Retries after 5 seconds when no usable copy is ready yet, and after
                            // 60 seconds when one is.
                            refetchInterval = ready ? 60 * 1000 : 5 * 1000;
                        }
                        scheduleRetry(refetchInterval);
                    }

                    @Override
                    public void onNext(Boolean wasChanged) {
                        log.info("%s: ready", RemoteWatchedFile.this.source);
                        // Runs for both a new body and a 304, passing true to observers in either
                        // case.
                        notifyObservers(true);
                        notifyIfLoaded();
                    }
                });
            } else {
                // URL sources use the raw OkHttp response. A maintenance code here only reaches
                // the generic error path, so observers get no onMaintenance.
                Observable<Boolean> flapResponse = FlapClient.fetchRemoteFile(this.source, etag, lastModified).map(new Func1<okhttp3.Response, Boolean>() {
                    @Override
                    public Boolean call(okhttp3.Response response) {
                        int httpCode = response.code();
                        return handleResponse(httpCode, response.body(), response.headers(), RemoteWatchedFile.this);
                    }
                });

                flapResponse.subscribe(new SubscriberAdapter<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        log.debug("failed to load %s: %s", RemoteWatchedFile.this.source, e.getMessage());

                        long refetchInterval = ready? 60 * 1000 : 5 * 1000;
                        scheduleRetry(refetchInterval);
                    }

                    @Override
                    public void onNext(Boolean wasChanged) {
                        log.info("%s: ready", RemoteWatchedFile.this.source);
                        notifyObservers(true);
                        notifyIfLoaded();
                    }
                });
            }
        }
        // Cleared right after subscribing, so it only affected the pause check of this call.
        this.forceRefresh = false;
    }

    /**
     * Reads the local data from the data file.
     */
    public final byte[] readLocalBytes() {
        // Prefers the downloaded copy over the bundled asset. It returns null when neither exists
        // or reading fails, and callers treat null as "not available".
        byte[] fileBytes = null;

        try {
            InputStream inputStream = null;

            if (localFile.exists()) {
                log.debug("Reading from downloaded version for " + source);
                inputStream = new FileInputStream(localFile);
            } else if (bundledFiles.containsKey(source)) {
                log.debug("Reading bundled version for " + source);
                inputStream = FlipboardApplication.instance.getAssets().open(bundledFiles.get(source));
            }

            if (inputStream != null) {
                // The buffer is sized from available(), and readFully then reads exactly that many
                // bytes.
                fileBytes = new byte[inputStream.available()];
                DataInputStream dis = new DataInputStream(inputStream);
                try {
                    dis.readFully(fileBytes);
                } finally {
                    inputStream.close();
                }
            } else {
                log.error("failed to load %s", source);
            }
        } catch (IOException ex) {
            log.error("failed to load %s", source);
        }

        return fileBytes;
    }

    /**
     * Emits to the subject only when some copy could be read, and marks the file ready in that
     * case.
     */
    final void notifyIfLoaded() {
        byte[] currentData = readLocalBytes();
        if (currentData != null) {
            setReady(true);
            updateSubject.onNext(new Pair<String, byte[]>(source, currentData));
        }
    }

    final void notifyObservers(boolean wasChanged) {
        byte[] bytes = readLocalBytes();
        String errorMessage = null;
        try {
            if (bytes == null) {
                errorMessage = "failed to load file: " + source;
            }
            // ready becomes true even when bytes are null; observers then receive onError instead
            // of onUpdate.
            setReady(true);
            int size = observers.size();
            // Iterating backwards by index lets an observer remove itself during its callback
            // without causing another to be skipped.
            for (int i = size - 1; i >= 0; i--) {
                Observer o = observers.get(i);
                if (errorMessage != null) {
                    o.onError(errorMessage);
                } else {
                    o.onUpdate(source, bytes, wasChanged);
                }
            }
        } catch (IOException ex) {
            // An IOException from one observer stops delivery to the rest, deletes the local copy
            // and schedules a retry.
            onFetchError(ex);
        }
    }

    /**
     * Does nothing while paused or while a retry is already pending. The timer runs fetch(false),
     * so observers are notified only if a download actually happens.
     */
    final synchronized void scheduleRetry(long refetchInterval) {
        if (!NetworkManager.instance.isPaused() && refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    fetch(false);
                    synchronized (RemoteWatchedFile.this) {
                        // Cleared under the same monitor that scheduleRetry holds, so the next
                        // failure can schedule again.
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.INSTANCE.getSharedTimer().schedule(refreshTask, refetchInterval);
        }
    }

    /**
     * After the local copy is deleted, readLocalBytes falls back to the bundled asset if one
     * exists.
     */
    private void onFetchError(IOException ex) {
        Log.main.error("Removing local copy of remote %s: exception=%E", source, ex);

        // On fetch error, remove the local file and schedule a retry.
        setReady(false);
        localFile.delete();
        scheduleRetry(2 * 1000);
    }

    /**
     * Get an observable on updates to the remote file.
     */
    public final Observable<Pair<String, byte[]>> asObservable() {
        // The first item is read when a subscriber subscribes and is dropped if no copy is
        // available. Updates from the subject follow.
        Observable<Pair<String, byte[]>> initialOne = Observable.just(this).map(new Func1<RemoteWatchedFile, Pair<String, byte[]>>() {
            @Override
            public Pair<String, byte[]> call(RemoteWatchedFile remoteWatchedFile) {
                return new Pair<String, byte[]>(remoteWatchedFile.source, remoteWatchedFile.readLocalBytes());
            }
        }).filter(new Func1<Pair<String, byte[]>, Boolean>() {
            @Override
            public Boolean call(Pair<String, byte[]> stringPair) {
                return stringPair.second != null;
            }
        });
        return initialOne.concatWith(this.updateSubject);

    }


    /**
     * Implementers should read the data, and update any interpreted data, such as a hashtable keyed for easy access.
     */
    public interface Observer {
        /**
         * An IOException thrown here makes the owner delete its local copy and retry.
         */
        void onUpdate(String source, byte[] bytes, boolean wasChanged) throws IOException;

        void onError(String errorMessage);

        /**
         * Called only from the Flap fetch path when the server reports maintenance.
         */
        void onMaintenance(String message);
    }

    private String etagKey() {
        // Preference keys are per source, for example "ETag-config.json".
        return "ETag-" + this.source;
    }

    private String lastModifiedKey() {
        return "LastModified-" + this.source;
    }

    /**
     * Handle a result from the server-side.
     */
    public static boolean handleResponse(int responseCode, ResponseBody responseBody, final Headers headers, RemoteWatchedFile remoteWatchedFile) {
        boolean wasChanged = false;
        File localFile = remoteWatchedFile.localFile;

        // The body goes to a sibling ".new" file first, so the local copy is replaced only after
        // the body has been fully written.
        final File newFile = new File(localFile.toString() + ".new");
        try {
            // Touching the file restarts the age check in fetch, so the next download waits a full
            // refresh interval.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        /* file hasn't changed, so touch the local file */
                localFile.setLastModified(System.currentTimeMillis());
            } else if (responseCode == 418) {
                // 418 signals that the service is down for maintenance
                String maintenanceMessage = headers.get("X-Flipboard-Reason");
                if (maintenanceMessage == null) {
                    maintenanceMessage = "service down for maintenance";
                }

                // Wrapped in an unchecked exception because it is thrown from inside an Rx map
                // function; the Flap subscriber checks getCause for it.
                throw new RuntimeException(new Flap.ServiceDownForMaintenanceException(maintenanceMessage));
            } else if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null) {
                // copy response to local file
                Sink tempFile = Okio.sink(newFile);
                try {
                    responseBody.source().readAll(tempFile);
                } finally {
                    tempFile.close();
                }

                if (localFile.exists()) {
                    localFile.delete();
                }

                // The old copy was removed above, before the rename.
                if (!newFile.renameTo(localFile)) {
                    throw new Error("couldn't rename " + newFile + " to " + localFile);
                } else {
                    FlipboardManager fm = FlipboardManager.INSTANCE;
                    SharedPreferences.Editor prefsEditor = fm.getSharedPrefs().edit();
                    final String lastModifiedKey = remoteWatchedFile.lastModifiedKey();
                    final String newLastModified = headers.get("Last-Modified");
                    // A missing header removes the stored value, so an old validator is not sent
                    // with the next request.
                    if (newLastModified != null) {
                        prefsEditor.putString(lastModifiedKey, newLastModified);
                    } else {
                        prefsEditor.remove(lastModifiedKey);
                    }
                    final String eTagKey = remoteWatchedFile.etagKey();
                    final String newETag = headers.get("Etag");
                    if (newETag != null) {
                        prefsEditor.putString(eTagKey, newETag);
                    } else {
                        prefsEditor.remove(eTagKey);
                    }
                    // apply() writes the preferences in the background.
                    prefsEditor.apply();

                    wasChanged = true;
                }
            } else {
                String errorMessage = null;
                if (responseBody != null) {
                    errorMessage = "unexpected http response: " + responseBody.toString();
                } else {
                    errorMessage = "unexpected http response";
                }
                // Covers every other code, including 200 with no body. The Error reaches the
                // subscription in fetch through onError, which schedules a retry.
                throw new Error(errorMessage);

            }
        } catch (IOException excp) {
            // An IOException while copying is only printed. The method then returns false, and
            // observers are still notified with whatever copy exists.
            excp.printStackTrace();
        } finally {
            if (responseBody != null) {
                // Closed on every path, including the thrown ones.
                responseBody.close();
            }
        }

        return wasChanged;
    }
}

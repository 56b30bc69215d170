package flipboard.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;

import flipboard.app.flipping.FlipTransitionViews;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.SectionPageTemplate;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.TocSection;
import flipboard.model.UserState;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application: device facts (tablet or phone, screen), app version, and the start of the
 * app's services ({@link FlipboardManager}).
 */
public class FlipboardApplication extends Application {

    public static FlipboardApplication instance;

    /** Set once onCreate has started all services. */
    public static volatile boolean initialized;

    /** The app's version name, e.g. "4.1.14". */
    public static String versionName = "";

    /** The app's version name without any suffix after its numbers. */
    public static String versionNumber = "";

    /** The build number: the app's version code. */
    public static int minorVersion;

    /**
     * Released once, at the end of onCreate; it is never reset.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Guarded by its own lock; an entry is dropped only once its object has been collected.
     */
    private static final List<WeakReference<Object>> watchedObjects = new ArrayList<>();
    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public int screenWidth;
    public int screenHeight;
    public float screenInches;

    /** Time the start took, reported (and reset) by the first section page shown. */
    public long startupDuration;

    /** Whether the device can run the app's services; without Google Play services all devices can. */
    public boolean isCompatible = Build.VERSION.SDK_INT >= 16;

    private long startTime;
    private long buildTime;
    private String appVersion2;

    public static FlipboardApplication getInstance() {
        return instance;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Same value as getMinorVersion.
     */
    public static int getVersionCode() {
        return minorVersion;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Blocks the calling (non-main) thread until the application finished starting, at most 30 seconds. */
    public static void waitForInit() {
        if (!initialized) {
            try {
                // Returns after 30 seconds even if the start hasn't finished, or at once when
                // interrupted (the flag is restored), so callers can't assume initialized is true.
                initLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Keeps a weak reference to an object that should be collected soon (a closed fragment or loader);
     * the ones still alive are logged on the next low-memory trim.
     */
    public static void watchForLeaks(Object object) {
        synchronized (watchedObjects) {
            watchedObjects.add(new WeakReference<>(object));
        }
    }

    /** Restarts the app with the intent, e.g. after the server url was changed. */
    public static void restartApp(Activity activity, Intent intent) {
        // NEW_TASK with CLEAR_TASK starts the app in a fresh task instead of on top of the old
        // activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CANCEL_CURRENT replaces a pending restart intent, so the extras of this intent are the
        // ones used.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 500 ms later, after finishAffinity has closed this task's activities.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        activity.finishAffinity();
    }

    /** The app is known from its context on: content providers (and the host's receivers) are made before onCreate. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        // Set again here; attachBaseContext set it already.
        instance = this;
        // getAppVersion caches its first result, so versionName has to be read before the services
        // start and can ask for it.
        readVersion();
        readScreen();
        // Installed before the services start, so errors during their start pass through it too.
        installOutOfMemoryHandler();

        // the model classes that keep the fields this version doesn't know when written back to the server
        JsonSerializationWrapper.registerAdapters(TocSection.class, UserState.Data.class, UserState.MutedAuthor.class);
        FlipboardManager.initialize(this);
        // the text size chosen in settings holds from the start
        applyFontScale();
        registerActivityLifecycleCallbacks(new LifeCycleCallbacks());
        new ComputationSchedulerWarmUpTask().execute();

        if (FlipboardManager.getSharedPrefs().getBoolean("pref_key_trace_startup", false)) {
            Debug.startMethodTracing("flipboard-startup");
            FlipboardManager.postDelayed(5000L, StartupTraceStopRunnable.INSTANCE);
        }

        // Set before the latch opens, so a waiter that checks initialized after waking sees true.
        initialized = true;
        initLatch.countDown();
        // Reset later by the first section page shown; e.g. a start at 1,000 ms ending at 1,850 ms
        // stores 850.
        startupDuration = System.currentTimeMillis() - startTime;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen size changes with rotation, so it is read again.
        readScreen();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        synchronized (watchedObjects) {
            Iterator<WeakReference<Object>> it = watchedObjects.iterator();
            while (it.hasNext()) {
                Object o = it.next().get();
                // Collected objects leave the list; live ones stay and are logged again on every
                // later trim.
                if (o == null) {
                    it.remove();
                } else {
                    Log.main.warn("possible leak: %s still alive", o);
                }
            }
        }
    }

    private void readVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A null version name becomes "" so the scan below works; a missing package keeps the
            // earlier values.
            versionName = info.versionName != null ? info.versionName : "";
            minorVersion = info.versionCode;
            buildTime = info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.main.error("no package info: %s", e);
        }
        // Keeps the leading digits and dots, e.g. "4.1.14-beta" gives "4.1.14"; a name starting
        // with anything else gives "".
        int end = 0;
        while (end < versionName.length() && (Character.isDigit(versionName.charAt(end)) || versionName.charAt(end) == '.')) {
            end++;
        }
        versionNumber = versionName.substring(0, end);
    }

    private void readScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // A physical dpi of 0 falls back to densityDpi. E.g. 1080 x 1920 px at 480 dpi is 2.25 x 4
        // in, a diagonal of about 4.59 in.
        float xInches = metrics.widthPixels / (metrics.xdpi > 0 ? metrics.xdpi : metrics.densityDpi);
        float yInches = metrics.heightPixels / (metrics.ydpi > 0 ? metrics.ydpi : metrics.densityDpi);
        screenInches = (float) Math.sqrt(xInches * xInches + yInches * yInches);
    }

    /** Out of memory errors first clear the image caches and get reported. */
    private void installOutOfMemoryHandler() {
        // The earlier handler runs after this one, so the usual crash handling still happens.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (throwable instanceof OutOfMemoryError) {
                    // Only out of memory errors clear the caches; every error still reaches the
                    // earlier handler.
                    OutOfMemoryCacheClearAction.INSTANCE.call(throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /** A tablet: the smallest screen width is at least 600dp. */
    public boolean isTablet2() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isTablet() {
        return isTablet2();
    }

    /**
     * Always the opposite of isTablet, since both read isTablet2.
     */
    public boolean isPhone() {
        return !isTablet2();
    }

    /** A large tablet: the smallest screen width is at least 720dp. */
    public boolean isLargeScreen() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    /** Flipping pages is off while touch exploration (TalkBack) is on. */
    public boolean isFlipAllowed() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Without an accessibility manager, flipping stays allowed.
        return am == null || !am.isTouchExplorationEnabled();
    }

    /** The first visit of the cover stories hasn't happened yet. */
    public boolean isFirstRun() {
        return FlipboardManager.getSharedPrefs().getBoolean(FlipboardManager.PREF_FIRST_COVER_STORIES_VISIT, true);
    }

    /** The device clock is not before the day this build was installed. */
    public boolean isBuildDayPassed() {
        // Allows a clock up to one day before the install time, e.g. installed at noon, any time
        // from the previous noon on passes.
        return System.currentTimeMillis() >= buildTime - DAY_MILLIS;
    }

    /** The device clock is plausible: not before this build was installed. */
    public boolean isDateValid() {
        return isBuildDayPassed();
    }

    /** "version/build,device" as sent to the server and shown in the web views' user agent. */
    public synchronized String getAppVersion() {
        // Built once and cached; later changes to versionName or the suffix are not picked up.
        if (appVersion2 == null) {
            appVersion2 = AppVersionStringProvider.INSTANCE.invoke();
        }
        return appVersion2;
    }

    public List<SectionPageTemplate> getAvailableTemplates() {
        return SectionPageTemplates.templates;
    }

    public SectionPageTemplate findTemplateByName(String name) {
        for (SectionPageTemplate template : SectionPageTemplates.templates) {
            if (template.getName().equals(name)) {
                return template;
            }
        }
        // An unknown or null name falls back to the backup template instead of returning null.
        return SectionPageTemplates.backupTemplate;
    }

    /** The parameters of a page flipper: the app's typeface, and no wrap-around. */
    public FlipTransitionViews.Params createFlipParams() {
        FlipTransitionViews.Params params = new FlipTransitionViews.Params();
        params.allowWrap = false;
        params.textTypeface = FlipboardManager.getNormalTypeface();
        // the page shown behind the first and the last page when flipping past them
        params.startBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.background_light));
        params.endBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.background_light));
        return params;
    }

    /** Applies the font size chosen in the settings to the app's configuration. */
    public void applyFontScale() {
        String fontSize = FlipboardManager.getSharedPrefs().getString("pref_font_size", "100");
        float scale;
        try {
            // Percent to scale, e.g. "120" gives 1.2; a null or non-numeric value gives 1.
            scale = Integer.parseInt(fontSize) / 100f;
        } catch (NumberFormatException e) {
            scale = 1f;
        }
        // The configuration is copied so the current one isn't changed in place before
        // updateConfiguration.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.fontScale = scale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public String describeDevice() {
        return Format.format("%s (%s), Android %s (API %d)", getDeviceModel(), Build.DEVICE, getOsVersion(), Build.VERSION.SDK_INT);
    }

    public String describeScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Format.format("%dx%d px, %.1f in, density %.2f, %s", screenWidth, screenHeight, screenInches, metrics.density,
                isTablet2() ? "tablet" : "phone");
    }
}

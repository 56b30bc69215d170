package flipboard.toolbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small helpers over the Android APIs: screen metrics, unit conversion, views, keyboard, intents,
 * files and the main thread.
 */
public class AndroidUtil {

    private static final String TAG = "AndroidUtil";

    /** A handler on the main thread. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The display metrics of the device (kept up to date by the system on configuration changes). */
    public static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]'}]");

    private AndroidUtil() {
    }

    // ---- screen and units ----

    public static int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The width of the default display, in pixels. */
    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    public static int getDisplayWidth(Activity activity) {
        return getDisplaySize(activity).x;
    }

    /** The height of the default display, in pixels. */
    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    public static int getDisplayHeight(Activity activity) {
        return getDisplaySize(activity).y;
    }

    private static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getSize(size);
        } else {
            size.set(getScreenWidth(activity), getScreenHeight(activity));
        }
        return size;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The orientation that the activity asked for (one of ActivityInfo.SCREEN_ORIENTATION_*). */
    public static int getOrientation(Activity activity) {
        return activity.getRequestedOrientation();
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(dp, context);
    }

    public static int dpToPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int pxToDp(int px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** Converts a length in dp to pixels on this device. */
    public static int toPixels(float dp) {
        return Math.round(dp * displayMetrics.density);
    }

    /** Converts a length in dp to pixels, no more than {@code maxPixels}. */
    public static int toPixels(float dp, int maxPixels) {
        return Math.min(toPixels(dp), maxPixels);
    }

    /** Rounds a length in pixels, no more than the screen width. */
    public static int toWidthPixels(float pixels) {
        return Math.min(Math.round(pixels), getScreenWidth());
    }

    /** Rounds a length in pixels, no more than {@code maxPixels}. */
    public static int toWidthPixels(float pixels, int maxPixels) {
        return Math.min(Math.round(pixels), maxPixels);
    }

    /** The scale (at most 1) that fits an image of the given size on the screen. */
    public static float scaleFor(int width, int height) {
        float scale = 1f;
        if (width > 0) {
            scale = Math.min(scale, getScreenWidth() / (float) width);
        }
        if (height > 0) {
            scale = Math.min(scale, getScreenHeight() / (float) height);
        }
        return scale;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return dpToPx(24f, context);
    }

    public static float getNavigationBarHeight(Activity activity, int orientation) {
        Resources resources = activity.getResources();
        String name = orientation == Configuration.ORIENTATION_LANDSCAPE ? "navigation_bar_height_landscape" : "navigation_bar_height";
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    // ---- views ----

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /** Sets the text only when it differs from the text shown (saves a layout pass). */
    public static void setText(TextView textView, CharSequence text) {
        if (textView != null && !TextUtils.equals(textView.getText(), text)) {
            textView.setText(text);
        }
    }

    public static void setTextResource(TextView textView, int resId) {
        setText(textView, textView.getResources().getText(resId));
    }

    /** Shows the text, or hides the view (GONE) when there is no text. */
    public static void setTextOrHide(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text) || TextUtils.getTrimmedLength(text) == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static void setTextOrGone(TextView textView, CharSequence text) {
        setTextOrHide(textView, text);
    }

    /** Applies a typeface style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC) to a text view. */
    public static void setFontStyle(View view, int style) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(textView.getTypeface(), style);
        }
    }

    public static void setLayerType(View view, int layerType) {
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public static void applyImageMatrix(ImageView imageView, Matrix matrix) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    /** Sets the flags that text paints of the app use: anti-aliased, sub-pixel positioned text. */
    public static void applyPaintSettings(Paint paint) {
        paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public static void configurePaint(Paint paint) {
        applyPaintSettings(paint);
    }

    public static void setupPaint(Paint paint) {
        applyPaintSettings(paint);
    }

    public static void preparePaint(Paint paint) {
        applyPaintSettings(paint);
    }

    @SuppressWarnings("unchecked")
    public static <T> T findParentOfType(View view, Class<T> type) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (type.isInstance(parent)) {
                return (T) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static boolean containsChild(ViewGroup group, View child) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent == group) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /** The views that lie beside {@code view} or beside any of its parents, up to {@code ancestor}. */
    public static List<View> getSiblingViews(View view, View ancestor) {
        List<View> siblings = new ArrayList<>();
        View current = view;
        while (current != ancestor && current.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) current.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != current) {
                    siblings.add(child);
                }
            }
            current = parent;
        }
        return siblings;
    }

    /** Lets {@code view} draw outside its parents (or stops it), for every parent up to {@code ancestor}. */
    public static void setClipChildrenToAncestor(View view, View ancestor, boolean clip) {
        View current = view;
        while (current != ancestor && current.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) current.getParent();
            parent.setClipChildren(clip);
            parent.setClipToPadding(clip);
            current = parent;
        }
    }

    /** The location of {@code view} in the coordinates of {@code ancestor}, written into {@code out} (or a new array). */
    public static int[] getLocationInAncestor(View view, View ancestor, int[] out) {
        int[] location = out != null ? out : new int[2];
        float x = 0;
        float y = 0;
        View current = view;
        while (current != null && current != ancestor) {
            x += current.getLeft() + current.getTranslationX();
            y += current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
            if (current != ancestor) {
                x -= current.getScrollX();
                y -= current.getScrollY();
            }
        }
        location[0] = Math.round(x);
        location[1] = Math.round(y);
        return location;
    }

    /** The on-screen location of {@code view} relative to the on-screen location of {@code other}. */
    public static int[] getRelativeLocation(View view, View other, int[] out) {
        int[] location = out != null ? out : new int[2];
        int[] viewLocation = new int[2];
        int[] otherLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        other.getLocationOnScreen(otherLocation);
        location[0] = viewLocation[0] - otherLocation[0];
        location[1] = viewLocation[1] - otherLocation[1];
        return location;
    }

    /** The location of the view in its window. */
    public static int[] getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static int[] getScreenLocation(View view) {
        return getLocationOnScreen(view);
    }

    public static boolean isVisibleOnScreen(View view) {
        if (!view.isShown() || view.getWindowToken() == null) {
            return false;
        }
        Rect visible = new Rect();
        return view.getGlobalVisibleRect(visible) && visible.width() > 0 && visible.height() > 0;
    }

    public static boolean isEventInRect(MotionEvent event, Rect rect) {
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /** Whether the (raw, on-screen) point of the event lies on the view. */
    public static boolean isEventInView(MotionEvent event, View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        int[] location = getLocationOnScreen(view);
        Rect bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public static Animator createShakeAnimator(View view) {
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0);
        animator.setDuration(500);
        return animator;
    }

    /** Shakes the view to show that its input was refused. */
    public static Animator createErrorAnimator(View view) {
        return createShakeAnimator(view);
    }

    public static int blendColors(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    // ---- activity, keyboard, window ----

    /** The activity that the context stands for or wraps, or null. */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /** The activity that the context wraps, or the context itself when it wraps none. */
    public static Context unwrapContext(Context context) {
        Activity activity = getActivity(context);
        return activity != null ? activity : context;
    }

    public static void showSoftKeyboard(Context context, View view, int flags) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, flags);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideSoftKeyboard(activity);
    }

    /** Hides the keyboard and takes the focus off the search field the user was typing in. */
    public static void hideSearchInputBox(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        hideSoftKeyboard(activity);
        if (focus != null) {
            focus.clearFocus();
        }
    }

    public static void enterFullscreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void exitFullscreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void showToast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    public static void runJavascript(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    // ---- threads ----

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Returns whether we are on the main thread; logs the operation when we are not. */
    public static boolean checkMainThread(String operation) {
        if (isMainThread()) {
            return true;
        }
        Log.w(TAG, operation + " must run on the main thread, but runs on " + Thread.currentThread().getName());
        return false;
    }

    /** Throws when a (slow) operation is about to run on the main thread. */
    public static void checkOperation(String operation) {
        if (isMainThread()) {
            throw new IllegalStateException(operation + " should not run on the main thread");
        }
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void runOnMainThread(Runnable task) {
        runOnUiThread(task);
    }

    public static void runOnUiThreadDelayed(long delayMillis, Runnable task) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void runOnMainThreadDelayed(long delayMillis, Runnable task) {
        runOnUiThreadDelayed(delayMillis, task);
    }

    // ---- intents and packages ----

    public static boolean canHandleIntent(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && !activities.isEmpty();
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static boolean canResolve(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package names of the apps that the user installed (system apps left out). */
    public static List<String> getInstalledApps(Context context) {
        List<String> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())) {
                apps.add(info.packageName);
            }
        }
        return apps;
    }

    /**
     * An intent that opens the URL in another app that claims it (not a plain browser, not this app, not
     * one of the blacklisted packages), shown in a chooser titled {@code message}; null when there is none.
     */
    public static Intent getAppIntentForUrl(Context context, String url, String message, List<String> blacklist) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = context.getPackageManager();
        Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"));
        Set<String> browsers = new LinkedHashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(browserProbe, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        boolean hasApp = false;
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(context.getPackageName()) || browsers.contains(pkg) || (blacklist != null && blacklist.contains(pkg))) {
                continue;
            }
            hasApp = true;
            break;
        }
        if (!hasApp) {
            return null;
        }
        return Intent.createChooser(intent, message);
    }

    public static void openExternalUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + uri);
        }
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /** Search needs the app's search service, which is not offered in mainland China. */
    public static boolean isSearchSupported() {
        return !Locale.CHINA.getCountry().equals(Locale.getDefault().getCountry());
    }

    /** The date this build was made: the time of the APK's classes.dex, else the time it was installed. */
    public static String getBuildDate(Context context) {
        long time = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (info.sourceDir != null && new File(info.sourceDir).isFile()) {
                ZipFile zip = new ZipFile(info.sourceDir);
                try {
                    ZipEntry entry = zip.getEntry("classes.dex");
                    if (entry != null) {
                        time = entry.getTime();
                    }
                } finally {
                    zip.close();
                }
            }
            if (time <= 0) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                time = packageInfo.lastUpdateTime;
            }
        } catch (Exception e) {
            Log.w(TAG, "build date unknown", e);
        }
        return time > 0 ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time)) : "";
    }

    // ---- files ----

    /** The legacy HTTP cache directory of the given location ("external" or "internal"). */
    public static File getCacheDir(Context context, String location) {
        if ("external".equals(location)) {
            return context.getExternalFilesDir("cache");
        }
        return context.getDir("cache", Context.MODE_PRIVATE);
    }

    /** A file in a directory of the app's files (external when there is one), the directory made if needed. */
    public static File createFile(Context context, String directory, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "could not make " + dir);
        }
        return new File(dir, name);
    }

    /** A file in a directory of the app's cache, the directory made if needed. */
    public static File createCacheFile(Context context, String directory, String name) {
        File dir = new File(context.getCacheDir(), directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "could not make " + dir);
        }
        return new File(dir, name);
    }

    /** The size in bytes of the files under the directory. */
    public static long directorySize(File directory) {
        if (directory == null || !directory.exists()) {
            return 0;
        }
        if (directory.isFile()) {
            return directory.length();
        }
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? directorySize(file) : file.length();
            }
        }
        return size;
    }

    // ---- text ----

    public static String concat(String first, String second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first + second;
    }

    /** Tidies a text for display: trims it and folds runs of white space into one space. */
    public static String processText(String text) {
        if (text == null) {
            return null;
        }
        return text.trim().replaceAll("\\s+", " ");
    }

    /** The URLs in the text that are longer than {@code minLength} characters, in order of appearance. */
    public static Set<String> findUrls(String text, int minLength) {
        Set<String> urls = new LinkedHashSet<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            String url = matcher.group();
            if (url.length() > minLength) {
                urls.add(url);
            }
        }
        return urls;
    }

    public static Set<String> findLinks(String text, int minLength) {
        return findUrls(text, minLength);
    }
}

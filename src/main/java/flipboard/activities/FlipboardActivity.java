package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.gui.FLToast;
import flipboard.gui.ReportIssueView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.JiraClient;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.LifecycleActivity;
import flipboard.util.ActivityUtil;
import flipboard.util.Callback;
import flipboard.util.Log;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Action0;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The base of the app's activities: it publishes its lifecycle, keeps track of whether it is active and resumed,
 * shows toasts, progress and alert dialogs, routes activity results and back presses to listeners, asks for
 * runtime permissions and applies the user's orientation preference.
 */
public class FlipboardActivity extends AppCompatActivity implements LifecycleActivity {
    public static final Log log = Log.getLog("activities");

    /** Extra that marks an Intent as started from within the app (see {@link #startActivity(Intent)}). */
    public static final String EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity";

    /**
     * Shared by every permission request from this activity. Only the subject of the latest
     * request gets the answer.
     */
    private static final int REQUEST_CODE_PERMISSION = 4242;
    private static final String PREF_LAST_ISSUE_KEY = "last_reported_issue_key";

    /** All activities that are alive (created and not destroyed), oldest first. */
    private static final List<WeakReference<FlipboardActivity>> liveActivities = new ArrayList<>();

    public final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
    /**
     * The current user, read again in onCreate and onResume.
     */
    public User user;
    /** The app's shared preferences (the user's settings and the app's own state). */
    public final SharedPreferences prefs = FlipboardManager.getSharedPrefs();

    /** Whether the activity was started from within the app (rather than from a widget, a link or a notification). */
    public boolean openedInApp;

    /** True from creation until the state is saved or the activity is destroyed: dialogs and fragments can be shown. */
    public boolean isActive;
    /** True between onResume and onPause. */
    public boolean resumed;
    /** True between onPause and onResume. */
    public boolean paused;

    /** When the activity last came to the front (0 while it is not in front), and the time it spent there before. */
    public long resumeTime;
    /**
     * Total milliseconds spent in front, added up in onPause. A resume at 1000 followed by a pause
     * at 4000 adds 3000.
     */
    public long timeSpent;

    /**
     * Whether the activity closes when the user signs out (the screens that sign in stay); the last one left starts
     * the app again.
     */
    public boolean shouldFinishOnLogout = true;

    /** Whether the content is drawn with hardware acceleration (else in software, for views that need it). */
    public boolean mIsHardwareAccelerated = true;

    /** Whether a swipe from the left edge to the right closes the activity. */
    public boolean swipeToCloseEnabled = true;
    /** Whether the activity slides in from the right when started and out to the right when it finishes. */
    public boolean defaultTransitionsEnabled = true;
    /** Whether the user is flipping pages (see {@link #onFlippingStarted()}); an edge swipe then doesn't close. */
    private boolean flipping;
    /** Brings the content's views up to date with the activity's state (see {@link UiState#update()}). */
    public final UiState uiState = new UiState();
    /**
     * X where the current touch went down within the left edge strip, or -1 when this gesture
     * can't close the activity.
     */
    private float swipeDownX = -1;
    private float swipeDownY;

    /** The pages that the activity flips through, if it shows some (see {@link #registerView}). */
    private FlipTransitionViews flipViews;

    /** Wraps the content view, so that sheets can slide up over it. */
    public BottomSheetLayout bottomSheetLayout;

    /** The progress dialog that is shown (or about to be shown) while something is loading. */
    public FLProgressDialogFragment progressDialog;

    /** An item that waits to be read later once the user has connected a read-later service. */
    public FeedItem pendingReadLaterItem;
    /** An item that waits for the user to sign in before it can be acted on. */
    public FeedItem pendingFeedItem;

    /**
     * BehaviorSubject: a new subscriber gets the latest lifecycle event at once, then the later
     * ones.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * Kept in the order added; onBackPressed asks them from last to first.
     */
    private final List<OnBackPressedListener> onBackPressedListeners = new ArrayList<>();
    /**
     * One listener per request code. Starting again with the same code replaces the earlier
     * listener.
     */
    private final android.util.SparseArray<ActivityResultListener> activityResultListeners = new android.util.SparseArray<>();
    /**
     * Holds the subject of the permission request that is waiting. A newer request replaces it.
     */
    private PublishSubject<Boolean> permissionResult;
    private FLToast toast;
    private FLToolbar toolbar;

    /**
     * Calls {@link #onStateActivated()} when the network connection comes back; activities that want it create it
     * (see TOCActivity), and it is watched while the activity is in front.
     */
    protected Observer<NetworkManager, Boolean, Boolean> networkObserver;

    /** Set by an activity that leaves its setup out of onCreate (it is on its way out). */
    public boolean skipCreate;
    /** Whether onCreate sends a user who hasn't finished the first launch back to it (the TOC does its own check). */
    public boolean onCreateChecksEnabled = true;
    /** Whether onCreate checks that the first launch is done (the first launch screens turn it off). */
    public boolean checkFirstLaunch = true;
    /** Whether the user may switch away to another of the app's screens (off during the first launch). */
    public boolean switchEnabled = true;
    /** Whether this activity shows a section's feed. */
    public boolean isSectionActivity;
    /** Whether the activity was started from outside the app (a link, a widget or a notification). */
    public boolean launchedExternally;
    /** Whether the activity was started from within the app (same as {@link #openedInApp}). */
    public boolean launchedFromApp;
    /** Whether the activity's content is a sheet over the screen that started it. */
    public boolean sheetEnabled;
    /** When (System.currentTimeMillis()) the activity's content last came into view, 0 while out of view. */
    public long viewStartTime;

    /** Calls {@link #onSignedOut()} when the user signs out. */
    private final Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object> signOutObserver =
            new Observer<FlipboardManager, FlipboardManager.SectionsAndAccountMessage, Object>() {
                @Override
                public void onEvent(FlipboardManager manager, FlipboardManager.SectionsAndAccountMessage message, Object arg) {
                    // Only RESET_SECTIONS counts as a sign-out. The activity is closed from the
                    // main thread.
                    if (message == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onSignedOut();
                            }
                        });
                    }
                }
            };

    /**
     * Listener that gets the first say on a back press. Returns true when it has handled it.
     */
    /**
     * The state of what the activity shows: call {@link #update()} after the content changed (a page was put in or
     * swapped), so that the views that can be seen now are active and the others are not.
     */
    public class UiState {
        /**
         * Does nothing once finishing. Pages are active only while resumed and no bottom sheet
         * covers them.
         */
        public void update() {
            if (isFinishing()) {
                return;
            }
            boolean sheetShowing = bottomSheetLayout != null && bottomSheetLayout.isSheetShowing();
            FlipUtil.update(getContentView(), resumed && !sheetShowing);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returning true consumes the back press: listeners added earlier and the default back
     * handling are not run.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Listener for the result of an activity that was started with
     * {@link #startActivityForResult(Intent, int, ActivityResultListener)}.
     */
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * What a progress dialog shows: its title and message (string resources), whether it can be cancelled and whether
     * its progress is indeterminate.
     */
    public static class ProgressDialogParams {
        public final FlipboardActivity activity;
        public int title;
        public int message;
        /**
         * Title and message 0 mean "not set". Dialogs can be cancelled unless a caller turns it
         * off.
         */
        public boolean cancelable = true;
        public boolean indeterminate = true;

        ProgressDialogParams(FlipboardActivity activity) {
            this.activity = activity;
        }

        public final ProgressDialogParams setMessage(int message) {
            this.message = message;
            return this;
        }

        /**
         * Shows the dialog on the activity, replacing the one that it shows.
         */
        public final void show() {
            activity.showProgressDialog(this);
        }

        /**
         * A transformer that shows this dialog while the observable is subscribed and dismisses it when it ends.
         */
        @SuppressWarnings("unchecked")
        public final <T> Observable.Transformer<T, T> transformer() {
            return new ProgressDialogTransformer(this);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Weak references, so the list itself never keeps an activity alive. Added here and
        // removed in onDestroy.
        synchronized (liveActivities) {
            liveActivities.add(new WeakReference<>(this));
        }
        user = flipboardManager.getUser();
        isActive = true;
        // A missing intent or extra means the activity was started from outside the app.
        openedInApp = getIntent() != null && getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false);
        launchedFromApp = openedInApp;
        launchedExternally = !openedInApp;
        applyOrientation();
        // Paired with removeSectionsObserver in onDestroy.
        FlipboardManager.addSectionsObserver(signOutObserver);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        resumed = true;
        paused = false;
        // resumeTime and viewStartTime take the same timestamp, so both measure the same spell in
        // front.
        resumeTime = System.currentTimeMillis();
        user = flipboardManager.getUser();
        viewStartTime = resumeTime;
        if (networkObserver != null) {
            NetworkManager.instance.addObserver(networkObserver);
        }
        // Posted, so the pages are activated on a later pass of the main loop rather than during
        // onResume.
        getWindow().getDecorView().post(new ActivateFlipViewsRunnable(this));
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // PAUSE is published before the flags change and before super.onPause, so subscribers
        // still see resumed as true.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        resumed = false;
        paused = true;
        // Nothing is added when resumeTime is already 0. Resetting it keeps a second onPause from
        // counting the same time twice.
        if (resumeTime > 0) {
            timeSpent += System.currentTimeMillis() - resumeTime;
            resumeTime = 0;
        }
        viewStartTime = 0;
        if (networkObserver != null) {
            NetworkManager.instance.removeObserver(networkObserver);
        }
        FlipUtil.update(getContentView(), false);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After the state is saved, no fragment or dialog may be shown. isActive guards showDialog
        // and the issue dialogs.
        isActive = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        isActive = false;
        FlipboardManager.removeSectionsObserver(signOutObserver);
        // Drops this activity and any entries whose activity has already been collected.
        synchronized (liveActivities) {
            Iterator<WeakReference<FlipboardActivity>> it = liveActivities.iterator();
            while (it.hasNext()) {
                FlipboardActivity activity = it.next().get();
                if (activity == null || activity == this) {
                    it.remove();
                }
            }
        }
        // Cancels the toast so it does not stay on screen after the activity is gone.
        if (toast != null) {
            toast.cancel();
        }
        super.onDestroy();
    }

    @Override
    public Observable<ActivityEvent> observeActivityLifecycle() {
        return lifecycleSubject.asObservable();
    }

    /**
     * Called when the network connection comes back: brings the content back to life if the activity is in front.
     */
    protected void onStateActivated() {
        if (resumed) {
            FlipboardManager.INSTANCE.runOnMainThread(new ActivateFlipViewsRunnable(this));
        }
    }

    /**
     * The user signed out: closes the activity if it {@link #shouldFinishOnLogout}, and if it was the last one,
     * starts the app again for the signed-out user.
     */
    protected void onSignedOut() {
        if (!shouldFinishOnLogout || isFinishing()) {
            return;
        }
        // As the task root, closing would leave the task with no screen, so the main screen is
        // started before finishing.
        if (isTaskRoot()) {
            startActivity(ActivityUtil.buildMainIntent(this));
        }
        finish();
    }

    /**
     * Calls {@code callback} with each live activity of the given class (or a subclass of it).
     */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, Callback<T> callback) {
        // Matches are copied under the lock and the callback runs outside it, so a callback may
        // itself walk or change the list.
        List<FlipboardActivity> activities = new ArrayList<>();
        synchronized (liveActivities) {
            for (WeakReference<FlipboardActivity> reference : liveActivities) {
                FlipboardActivity activity = reference.get();
                if (activity != null && type.isInstance(activity)) {
                    activities.add(activity);
                }
            }
        }
        for (FlipboardActivity activity : activities) {
            callback.onResult(type.cast(activity));
        }
    }

    /**
     * The remote id of the section that the screen shows, if it shows one.
     */
    protected String getRemoteId() {
        return null;
    }

    /**
     * The name of this screen in usage events.
     */
    public String getPageName() {
        return getClass().getSimpleName();
    }

    /**
     * Applies the user's orientation preference: a phone stays in portrait unless the user allowed rotation.
     */
    public void applyOrientation() {
        // While isTablet2 is false and always_allow_rotation is unset, the screen is held in
        // portrait. Otherwise the user's rotation applies.
        if (!FlipboardApplication.instance.isTablet2()
                && !FlipboardManager.getSharedPrefs().getBoolean("always_allow_rotation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent so the view can be wrapped in the bottom sheet layout. Layout
        // params on the layout's root tag are dropped.
        setContentView(getLayoutInflater().inflate(layoutResID, null, false));
    }

    /**
     * Shows the view inside a {@link BottomSheetLayout}, which sheets slide up in.
     */
    @Override
    public void setContentView(View view) {
        // mIsHardwareAccelerated must be set before setContentView for it to take effect.
        if (!mIsHardwareAccelerated) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Each call makes a new bottom sheet layout, so a second setContentView replaces both it
        // and the content.
        bottomSheetLayout = new BottomSheetLayout(this);
        bottomSheetLayout.addView(view);
        super.setContentView(bottomSheetLayout);
    }

    /**
     * The view that holds the activity's content view: its bottom sheet layout, or else the window's content frame.
     */
    public ViewGroup findContentRoot() {
        // Falls back to the window's content frame when no bottom sheet layout was made.
        return bottomSheetLayout != null ? bottomSheetLayout : (ViewGroup) findViewById(android.R.id.content);
    }

    /**
     * Whether sheets (like the one that flips an item into a magazine) slide up over the activity's content.
     */
    public boolean getUseBottomSheet() {
        return bottomSheetLayout != null;
    }

    /**
     * The view that the flip of an item into a magazine starts from: what the activity shows.
     */
    public View getFlipAnchorView() {
        return getContentView();
    }

    /**
     * Gets the screen ready to hand over to a share app: the keyboard goes down and a sheet that is up goes away.
     */
    /**
     * Where a share made on this screen comes from, as usage events name it.
     */
    public String getShareSource() {
        return getPageName();
    }

    public void prepareShare() {
        AndroidUtil.hideSoftKeyboard(this);
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        }
    }

    /**
     * A sheet came up over the content: the content's pages count as hidden until the sheet goes away.
     */
    public void onBottomSheetShown() {
        // content is captured now. Its pages are turned back on only if the activity is still
        // resumed when the sheet goes away.
        final View content = getContentView();
        FlipUtil.update(content, false);
        if (bottomSheetLayout != null) {
            bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout layout) {
                    // The listener removes itself, so each shown sheet turns the pages back on
                    // once.
                    layout.removeOnSheetDismissedListener(this);
                    if (resumed) {
                        FlipUtil.update(content, true);
                    }
                }
            });
        }
    }

    /**
     * The view that the activity shows (inside its bottom sheet layout).
     */
    public View getContentView() {
        // Null before any content view has been set.
        ViewGroup content = findContentRoot();
        if (content == null || content.getChildCount() == 0) {
            return null;
        }
        return content.getChildAt(0);
    }

    /**
     * Makes {@code views} the pages that the activity flips through: they take the focus, and the page and arrow keys
     * flip them.
     */
    public void registerView(FlipTransitionViews views) {
        flipViews = views;
        views.setFocusableInTouchMode(true);
        views.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys flip only when pages are registered and there is at least one; otherwise the
        // default key handling runs.
        if (flipViews != null && flipViews.getNumberOfPages() > 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    flipViews.flipNext();
                    return true;
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    flipViews.flipPrevious();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The user started flipping pages: the swipe under way flips, it does not close the activity.
     */
    public void onFlippingStarted() {
        flipping = true;
        // Clearing the down point cancels a close swipe that is already under way.
        swipeDownX = -1;
    }

    /**
     * The user stopped flipping pages.
     */
    public void onFlippingStopped() {
        flipping = false;
    }

    /**
     * Closes the activity on a swipe from the left edge to the right, when {@link #swipeToCloseEnabled}.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipeToCloseEnabled && !flipping) {
            // On a 1080 px wide screen, a touch must go down within 54 px of the left edge. It
            // must then lift more than 432 px to the right, moving up or down less than a third of
            // that distance.
            float width = getResources().getDisplayMetrics().widthPixels;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeDownX = event.getX() < width * 0.05f ? event.getX() : -1;
                    // swipeDownY is recorded on every down but only used when swipeDownX is 0 or
                    // more.
                    swipeDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeDownX >= 0) {
                        float dx = event.getX() - swipeDownX;
                        float dy = Math.abs(event.getY() - swipeDownY);
                        swipeDownX = -1;
                        if (dx > width * 0.4f && dy < dx / 3) {
                            // The close goes through onBackPressed, so back listeners can still
                            // stop it. The up event is consumed and not dispatched further.
                            onBackPressed();
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeDownX = -1;
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // toolbar and navigation

    public FLToolbar getToolbar() {
        if (toolbar == null) {
            // Looked up once and cached; setToolbar replaces it.
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    /**
     * Builds the activity again (after a setting that changes how it looks, like the font size, was changed).
     */
    public void restartActivity() {
        recreate();
    }

    /**
     * Goes back as the user asked with the toolbar's up button: to the parent screen, or home when this is the root.
     */
    public void navigateBack() {
        // A task root other than TOCActivity starts the main screen before closing, so going up
        // does not leave the app.
        if (isTaskRoot() && !(this instanceof TOCActivity)) {
            startActivity(ActivityUtil.buildMainIntent(this));
        }
        finish();
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // the listener added last gets the first say
        for (int i = onBackPressedListeners.size() - 1; i >= 0; i--) {
            if (onBackPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // the fragment manager can't pop after the state was saved
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // starting activities

    /**
     * Marks the Intent as started from within the app.
     */
    @Override
    public void startActivity(Intent intent) {
        // An extra that is already set, true or false, is kept as it is.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true);
        }
        super.startActivity(intent);
        if (defaultTransitionsEnabled) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Only activities started from within the app slide out to the right. One opened from
        // outside closes with the system animation.
        if (defaultTransitionsEnabled && openedInApp) {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Marks the intent the same way as startActivity, but applies no slide transition.
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the activity and hands its result to {@code listener}.
     */
    public void startActivityForResult(Intent intent, int requestCode, ActivityResultListener listener) {
        // The listener is stored before starting, so the result finds it. It is removed after the
        // first result for that code.
        activityResultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = activityResultListeners.get(requestCode);
        if (listener != null) {
            // Removed before it is called, so a listener that starts a new request with the same
            // code keeps the new listener.
            activityResultListeners.remove(requestCode);
            listener.onActivityResult(resultCode, data);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // permissions

    /**
     * Asks for a runtime permission. The observable emits whether it is granted.
     */
    public Observable<Boolean> requestPermission(String permission) {
        // Already granted: emits true at once, and no permission dialog is shown.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        final PublishSubject<Boolean> result = PublishSubject.create();
        permissionResult = result;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CODE_PERMISSION);
        return result.asObservable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers for other request codes, or with no request waiting, are left to super.
        if (requestCode == REQUEST_CODE_PERMISSION && permissionResult != null) {
            PublishSubject<Boolean> result = permissionResult;
            permissionResult = null;
            // An empty result, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            result.onNext(granted);
            result.onCompleted();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // toasts and dialogs

    /**
     * The activity's toast, made once and reused so that a new message replaces the one shown.
     */
    public FLToast getToast() {
        if (toast == null) {
            toast = new FLToast(this);
        }
        return toast;
    }

    public ProgressDialogParams createProgressDialogParams() {
        return new ProgressDialogParams(this);
    }

    /**
     * The screen's loading indicator: a progress dialog that {@link ProgressDialogParams#show()} brings up and
     * {@link #hideLoadingIndicator()} takes down.
     */
    public ProgressDialogParams getLoadingIndicator() {
        // Each call makes new params. The dialog that is actually showing is the one in
        // progressDialog.
        return createProgressDialogParams();
    }

    public void hideLoadingIndicator() {
        dismissProgressDialog();
    }

    /**
     * Shows a progress dialog as the params say, replacing the one that is shown.
     */
    void showProgressDialog(ProgressDialogParams params) {
        // At most one progress dialog: the old one is dismissed first.
        dismissProgressDialog();
        FLProgressDialogFragment dialog = new FLProgressDialogFragment();
        // the progress dialog shows one line: the message, or else the title
        if (params.message != 0) {
            dialog.setMessage(params.message);
        } else if (params.title != 0) {
            dialog.setMessage(params.title);
        }
        dialog.setCancelable(params.cancelable);
        dialog.showCloseButton = params.cancelable;
        dialog.cancelableOnTouchOutside = params.cancelable;
        progressDialog = dialog;
        // shown once the activity is in front
        FlipboardManager.INSTANCE.runOnMainThread(new ShowProgressDialogRunnable(this));
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss also works after the state has been saved.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Shows an alert dialog that the builder describes, if the activity can show one.
     */
    public FLAlertDialog showDialog(FLAlertDialog.Builder builder) {
        // Returns null when the activity can't show a dialog, so callers must check the result.
        if (!isActive || isFinishing()) {
            return null;
        }
        return builder.show();
    }

    public void dismissDialog(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the dialog's window is already gone
                log.warn("dialog was already gone: %s", e, null, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // issue reporting (debug builds)

    /**
     * Reports an issue about what the screen shows. When an issue was reported before, asks whether to add to that one.
     */
    public void sendFeedback(Uri screenshotUri, Section section) {
        List<String> resources = new ArrayList<>();
        // The last URL the app requested is attached to the report as a resource, when there is
        // one.
        String lastUrl = NetworkManager.instance.getLastUrlRequested();
        if (lastUrl != null) {
            resources.add(lastUrl);
        }
        String lastIssueKey = FlipboardManager.getSharedPrefs().getString(PREF_LAST_ISSUE_KEY, null);
        // With no saved issue key, a new issue is filed straight away. Otherwise the user chooses
        // between adding to that issue and starting a new one.
        if (lastIssueKey == null) {
            createIssue(this, screenshotUri, section, resources, null);
            return;
        }
        // Only the key is set; createIssue and updateIssue use nothing else of the issue.
        JiraClient.Issue lastIssue = new JiraClient.Issue();
        lastIssue.key = lastIssueKey;
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle("Report an issue");
        dialog.setMessage("Add to " + lastIssueKey + " or report a new issue?");
        dialog.setPositiveText(R.string.add_to_issue);
        dialog.setNegativeText(R.string.new_issue);
        dialog.setDialogResponse(new ReportIssueChoiceHandler(this, lastIssue, screenshotUri, section, resources));
        dialog.show(getSupportFragmentManager(), "report_issue");
    }

    /**
     * Lets the user describe a new issue and files it with the issue tracker.
     */
    static void createIssue(final FlipboardActivity activity, final Uri screenshotUri, final Section section, final List resources, JiraClient.Issue previous) {
        // Nothing happens when there is no activity or its state has been saved.
        if (activity == null || !activity.isActive) {
            return;
        }
        final ReportIssueView view = (ReportIssueView) View.inflate(activity, R.layout.report_issue_view, null);
        if (previous != null && previous.key != null) {
            // A new issue that follows an earlier one starts its description with a pointer to
            // that issue.
            view.description.setText("See also " + previous.key + "\n");
        }
        new FLAlertDialog.Builder(activity)
                .setTitle("Report an issue")
                .setCustomView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String summary = String.valueOf(view.summary.getText());
                        StringBuilder description = new StringBuilder(String.valueOf(view.description.getText()));
                        description.append("\n\nType: ").append(view.selectedType.value);
                        description.append("\nArea: ").append(view.selectedArea);
                        description.append("\nRepro: ").append(view.selectedRepro);
                        appendContext(description, section, resources);
                        // Every value the user typed goes through quote before it is put into the
                        // JSON body.
                        String json = "{\"fields\":{\"summary\":" + quote(summary) + ",\"description\":" + quote(description.toString())
                                + ",\"issuetype\":{\"name\":" + quote(view.selectedType.value) + "},\"reporter\":{\"name\":"
                                + quote(String.valueOf(view.reporter.getText())) + "}}}";
                        postToTracker("rest/api/2/issue", json, new IssueCallback() {
                            @Override
                            public void onIssue(String key) {
                                // Saved as the last issue key, which the next sendFeedback offers
                                // to add to.
                                FlipboardManager.getSharedPrefs().edit().putString(PREF_LAST_ISSUE_KEY, key).apply();
                                activity.showIssueFiled(key, summary, screenshotUri);
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Adds what the screen shows to an issue that was filed before.
     */
    final void updateIssue(final JiraClient.Issue issue, final Uri screenshotUri, Section section, List resources) {
        StringBuilder body = new StringBuilder("More on this issue");
        appendContext(body, section, resources);
        postToTracker("rest/api/2/issue/" + issue.key + "/comment", "{\"body\":" + quote(body.toString()) + "}", new IssueCallback() {
            @Override
            public void onIssue(String key) {
                // The dialog is titled with the existing issue's key. The key in the tracker's
                // answer is not used.
                showIssueFiled(issue.key, "Comment added", screenshotUri);
            }
        });
    }

    /**
     * Offers to copy the link of the filed issue or to send it by email.
     */
    private void showIssueFiled(String issueKey, String issueTitle, Uri screenshotUri) {
        if (!isActive) {
            return;
        }
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(issueKey);
        dialog.setItems(new String[]{"Copy link", "Send by email"}, -1);
        dialog.setDialogResponse(new FiledIssueShareHandler(this, issueKey, issueTitle, screenshotUri));
        dialog.show(getSupportFragmentManager(), "issue_filed");
    }

    private interface IssueCallback {
        void onIssue(String key);
    }

    private static void appendContext(StringBuilder text, Section section, List resources) {
        if (section != null) {
            text.append("\nSection: ").append(section.getRemoteId());
        }
        text.append("\nApp version: ").append(FlipboardApplication.getVersionName());
        text.append("\nDevice: ").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                .append(", Android ").append(android.os.Build.VERSION.RELEASE);
        if (resources != null) {
            for (Object resource : resources) {
                text.append("\n").append(resource);
            }
        }
    }

    private static String quote(String text) {
        return flipboard.json.JsonSerializationWrapper.toJson(text);
    }

    private static void postToTracker(final String path, final String json, final IssueCallback callback) {
        // The request runs on the IO thread. The callback runs on the main thread, and only after
        // a success.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                // jira_baseurl overrides the tracker's base URL. A missing trailing slash is
                // added, so "x/jira" and "rest/api/2/issue" join as "x/jira/rest/api/2/issue".
                String baseUrl = FlipboardManager.getSharedPrefs().getString("jira_baseurl", FlapClient.getBaseUrl() + "jira/");
                if (!baseUrl.endsWith("/")) {
                    baseUrl = baseUrl + "/";
                }
                Request request = new Request.Builder()
                        .url(baseUrl + path)
                        .post(RequestBody.create(MediaType.parse("application/json"), json))
                        .build();
                // try-with-resources closes the response and its body on every path.
                try (Response response = NetworkManager.instance.getHttpClient().newCall(request).execute()) {
                    // A failed status is only logged. The callback is not called, so the user sees
                    // nothing more.
                    if (!response.isSuccessful()) {
                        log.warn("issue tracker answered %s for %s", response.code(), path, null);
                        return;
                    }
                    JiraClient.Issue issue = flipboard.json.JsonSerializationWrapper.fromJson(response.body().string(), JiraClient.Issue.class);
                    // When the body gives no issue, the callback still runs, with a null key.
                    final String key = issue != null ? issue.key : null;
                    FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onIssue(key);
                        }
                    });
                } catch (Exception e) {
                    // Network and parsing errors are logged and go no further.
                    log.warn("could not reach the issue tracker: %s", e, null, null);
                }
            }
        });
    }
}

/*
 * Hosts the first-launch flip pager, with a tablet or phone cover layout appended as the first
 * flippable view. On tablets a delayed task makes the cover hop on its own until the user touches
 * the view, leaves page 0, pauses it or detaches it. touchStarted is the shared flag that stops
 * further hops. When the flip state settles on a different page type, it submits exit and enter
 * usage events and counts cover entries in shared preferences. While attached it watches a remote
 * config file and shows the terms and privacy text again on each update.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunchHelper;

public class FirstRunView extends FlipTransitionViews {
    public View rootView;
    public Button nextButton;
    /** The last page of categories, the one that holds the next button. */
    public View lastPage;
    /**
     * Read by the hop task before it schedules another hop; this class only ever sets it to true.
     */
    volatile boolean touchStarted = false;
    private final HopTask hopTask;
    private RemoteWatchedFile configWatchedFile;
    private RemoteWatchedFile.Observer configObserver;
    /**
     * The page type last reported; resetFlipState compares it with the current one to detect a
     * page change.
     */
    private PageType pageType;

    public FirstRunView(Context context) {
        super(context, FlipboardApplication.instance.createFlipParams());
        shouldHaveFlipToRefresh = false;
        View rootView;

        if (FlipboardApplication.instance.isTablet2()) {
            rootView = inflate(context, R.layout.first_run_cover_tablet, null);
            FLTextView promptTextView = (FLTextView) rootView.findViewById(R.id.already_have_an_account);
            if (promptTextView != null) {
                // ORs the underline flag into the existing paint flags, so the prompt is
                // underlined and the other flags are kept.
                promptTextView.setPaintFlags(promptTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            rootView = inflate(context, R.layout.first_run_cover, null);
            FLTextView signInView = (FLTextView) rootView.findViewById(R.id.first_run_cover_sign_in);
            FirstLaunchHelper.setClickableLink(signInView, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FirstLaunchCategoryPickerActivity) context).onSignInClicked(v);
                }
            });
            ItemDisplayUtil.showTermsAndPrivacy(((TextView) rootView.findViewById(R.id.first_run_cover_privacy_tos)));
        }
        appendFlippableView(rootView).isCoverPage = true;

        // Each run asks createHopTask for one hop on the main thread and keeps it in nextHop, so
        // cancel stops that hop along with this task.
        hopTask = new HopTask() {
            HopTask nextHop;

            // schedules another hop unless the user has touched the view
            @Override
            public void run() {
                if (!touchStarted) {
                    FlipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the latest hop is kept; a new one replaces the previous
                            // reference.
                            nextHop = createHopTask(65.0f, 1500);
                        }
                    });
                }
            }

            @Override
            public final void cancel() {
                if (nextHop != null) {
                    nextHop.cancel();
                }
                super.cancel();
            }
        };

        // Only tablets post the first hop, 1000 ms after construction; on phones the task is never
        // posted, and the cancel calls elsewhere then have nothing pending to stop.
        if (FlipboardApplication.instance.isTablet2()) {
            // trigger first hop
            FlipboardManager.postDelayedRunnable(hopTask, 1000);
        }

        pageType = getCurrentPageType();
    }

    @Override
    public void setCurrentViewIndex(int index) {
        super.setCurrentViewIndex(index);

        // once the user sets any page, we stop hopping
        if (touchStarted || index != 0) {
            // Setting index 0 before any touch keeps the hopping going; any other index, or any
            // index after a touch, stops it.
            hopTask.cancel();
        }
        // pageType is updated here without submitting events, so a jump made through this method
        // is not reported by resetFlipState.
        pageType = getCurrentPageType();
    }

    @Override
    public final void resetFlipState() {
        super.resetFlipState();
        PageType currentPageType = getCurrentPageType();
        // Events fire only on a change of type, so a flip between two pages past the cover (both
        // category_selector) sends nothing.
        if (pageType != currentPageType) {
            UsageEvent pageExitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            pageExitEvent.set(UsageEvent.CommonEventData.type, pageType);

            // Leaving the category selector is recorded with success 0, and leaving the cover with
            // success 1.
            if (pageType == PageType.category_selector) {
                pageExitEvent.set(UsageEvent.CommonEventData.success, 0);
            } else if (pageType == PageType.cover) {
                pageExitEvent.set(UsageEvent.CommonEventData.success, 1);
            }
            UsageEvent enterUsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            enterUsageEvent.set(UsageEvent.CommonEventData.type, currentPageType);
            if (PageType.cover == getCurrentPageType()) {
                // The count starts from 0 when the key is absent and grows on each flip back to
                // the cover; on the third such entry, 3 is stored and sent.
                int viewCount = FlipboardManager.instance.getSharedPrefs().getInt("app_view_count", 0) + 1;
                FlipboardManager.instance.getSharedPrefs().edit().putInt("app_view_count", viewCount).apply();
                enterUsageEvent.set(UsageEvent.CommonEventData.view_count, viewCount);
            }

            boolean isNew = !FlipboardManager.instance.getUser().isExistingUser();
            if (isNew) {
                pageExitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                enterUsageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                pageExitEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                enterUsageEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }
            pageExitEvent.submit();
            enterUsageEvent.submit();

            pageType = currentPageType;
        }
    }

    /**
     * Stops hopping on the first touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the first intercepted touch presets the flip; later events go straight to the
        // superclass.
        if (!touchStarted) {
            touchStarted = true;
            hopTask.cancel();
            // preset flipOffset and flipRemainder from the touch position
            float screenSize;
            float touchPosition;
            if (isVertical()) {
                // screenSize is half the length of the flip axis, so total is the touch distance
                // from the centre, clamped to plus or minus that half.
                screenSize = height / 2;
                touchPosition = ev.getY();
            } else {
                screenSize = width / 2;
                touchPosition = ev.getX();
            }
            float total = JavaUtil.clampFloat(touchPosition - screenSize, -screenSize, screenSize);

            if (total >= 0.0f) {
                // The offset is at least a quarter of the axis, and the remainder keeps offset
                // plus remainder equal to total. With width 1000 and x 600: total 100, offset 250,
                // remainder -150. With x 900: total 400, offset 400, remainder 0.
                flipOffset = Math.max(total, screenSize / 2);
            } else {
                flipOffset = Math.min(total, screenSize / -2);
            }
            flipRemainder = total - flipOffset;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hopTask.cancel();
        // The hop task checks this flag, so no later hop is scheduled after detach.
        touchStarted = true; // stops further hops

        // The observer and the watched file are set together on attach and cleared together here,
        // so checking one covers both.
        if (configObserver != null) {
            configWatchedFile.removeObserver(configObserver);
            configObserver = null;
            configWatchedFile = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only updates do anything; maintenance and error notices are ignored. The work moves to
        // the main thread before it touches views.
        configObserver = new RemoteWatchedFile.Observer() {
            @Override
            public final void onMaintenance(String subjectId) {

            }

            @Override
            public final void onError(String subjectId) {

            }

            @Override
            public final void onUpdate(String subjectId, byte[] jsonResult, boolean showImages) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showTitleView();
                    }
                });
            }
        };
        configWatchedFile = FlipboardManager.instance.watchRemoteFile("config.json", configObserver);
    }

    @Override
    public final void pause() {
        super.pause();
        // Cancels pending hops but, unlike detach, leaves touchStarted as it is.
        hopTask.cancel();
    }

    public final void setNextButtonEnabled(boolean enabled) {
        // nextButton must be assigned by the caller first; this class never sets it.
        nextButton.setEnabled(enabled);
    }

    public final void showTitleView() {
        // Does nothing while the rootView field is null; otherwise it makes the terms and privacy
        // view visible and fills it again.
        if (rootView != null) {
            FLTextView title = (FLTextView) rootView.findViewById(R.id.first_run_cover_privacy_tos);
            title.setVisibility(VISIBLE);
            ItemDisplayUtil.showTermsAndPrivacy(title);
        }
    }

    public final PageType getCurrentPageType() {
        // Index 0 is the cover; every other index, including negative ones, counts as the category
        // selector.
        switch (currentIndex) {
            case 0:
                return PageType.cover;
            case 1:
            default:
                return PageType.category_selector;
        }
    }

    public enum PageType {
        cover, category_selector
    }
}

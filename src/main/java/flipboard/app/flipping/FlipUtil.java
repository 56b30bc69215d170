package flipboard.app.flipping;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.rx.RxBusOld;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared state and events of page flipping: the app-wide flip event bus, the count of tile flips in progress, and
 * telling the views of a page ({@link FLViewIntf}) whether their page is the one on screen.
 */
public final class FlipUtil {

    /** Which way a flip goes */
    public enum Direction {
        NEXT, PREVIOUS
    }

    /** Flip events posted on {@link #events} and on each {@link FlipTransitionViews#eventBus} */
    public enum Message {
        /** A flip started */
        FLIP_STARTED,
        /** A flip has passed the point of no return and will land on a new page */
        FLIP_WILL_COMPLETE,
        /** A flip finished its animation */
        FLIP_FINISHED,
        /** All flips are done and the current page is settled */
        FLIPS_IDLE,
        /** The user flipped past the last page to ask for more */
        FLIP_NEXT_TO_LOAD_MORE
    }

    /** Messages for the {@link Observer}s added with {@link #addObserver(Observer)} */
    public enum FlippingMessages {
        flipStarted
    }

    public static class FlipEvent extends RxBusOld.Event<Message> {
        /** The transition that flipped */
        public final FlipTransitionViews transition;
        /** The container that is current when the event is posted */
        public final FlippingContainer container;
        /** The direction of the flip, null for events not tied to a flip */
        public final Direction direction;

        private FlipEvent(FlipTransitionViews transition, Message message, Direction direction) {
            super(message);
            this.transition = transition;
            this.direction = direction;
            this.container = transition != null ? transition.getCurrentView() : null;
        }

        public static FlipEvent create(FlipTransitionViews transition, Message message, Direction direction) {
            return new FlipEvent(transition, message, direction);
        }
    }

    /** Flip events of every transition in the app */
    public static final RxBusOld<FlipEvent, Message> events = new RxBusOld<FlipEvent, Message>();

    private static final Observable<Object, FlippingMessages, Object> flippingObservable = new Observable<Object, FlippingMessages, Object>();
    /** Tiles (single tile flips) being animated */
    private static final AtomicInteger busyCount = new AtomicInteger();
    /** Views that asked not to follow the flipping state of their page */
    private static final Map<View, Boolean> unflippableViews = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());
    private static boolean initialized;

    private FlipUtil() {
    }

    /**
     * Prepares the shared flipping state; called by every new transition, only the first call does anything.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            busyCount.set(0);
        }
    }

    /**
     * @return the flip events of the given types, from every transition
     */
    public static rx.Observable<FlipEvent> observe(Message... messages) {
        return events.eventsOfType(messages);
    }

    public static void addObserver(Observer<Object, FlippingMessages, Object> observer) {
        flippingObservable.addObserver(observer);
    }

    public static void removeObserver(Observer<Object, FlippingMessages, Object> observer) {
        flippingObservable.removeObserver(observer);
    }

    static void onFlipStarted(FlipTransitionViews transition, Direction direction) {
        flippingObservable.notifyObservers(FlippingMessages.flipStarted, direction);
        events.post(FlipEvent.create(transition, Message.FLIP_STARTED, direction));
    }

    static void notifyFlipWillComplete(FlipTransitionViews transition, Direction direction) {
        events.post(FlipEvent.create(transition, Message.FLIP_WILL_COMPLETE, direction));
    }

    static void onAllFlipsDone(FlipTransitionViews transition) {
        events.post(FlipEvent.create(transition, Message.FLIPS_IDLE, null));
    }

    /**
     * The transition jumped to another page without flipping.
     */
    static void notifyCurrentViewChanged(FlipTransitionViews transition) {
        events.post(FlipEvent.create(transition, Message.FLIPS_IDLE, null));
    }

    static void onTileAdded() {
        busyCount.incrementAndGet();
    }

    static void onTileRemoved() {
        onTilesRemoved(1);
    }

    static void onTilesRemoved(int count) {
        int value;
        do {
            value = busyCount.get();
        } while (!busyCount.compareAndSet(value, Math.max(0, value - count)));
    }

    /**
     * @return the number of tile flips being animated
     */
    public static int getBusyCount() {
        return busyCount.get();
    }

    /**
     * Makes {@code container} the active page or not, and tells its views.
     */
    public static void setContainerActive(FlippingContainer container, boolean active) {
        if (container != null && container.active != active) {
            container.active = active;
            setPageActive(container.getChild(), active);
        }
    }

    /**
     * Tells every {@link FLViewIntf} in {@code page} whether the page is the one on screen.
     */
    public static void setPageActive(View page, boolean active) {
        if (page == null) {
            return;
        }
        setFlipping(page, active);
        if (page instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) page;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!(child instanceof FlipTransitionViews)) {
                    setPageActive(child, active);
                }
            }
        }
    }

    /**
     * Same as {@link #setPageActive(View, boolean)}, for pages shown outside of a flip transition (fragments).
     */
    public static void setPageVisibility(View page, boolean visible) {
        setPageActive(page, visible);
    }

    /**
     * Tells a single view whether its page is on screen, if it is an {@link FLViewIntf} that follows its page.
     */
    public static void setFlipping(View view, boolean flipping) {
        if (view instanceof FLViewIntf && !unflippableViews.containsKey(view)) {
            ((FLViewIntf) view).setFlipping(flipping);
        }
    }

    /**
     * Makes {@code view} follow (or stop following) the flipping state of its page; a view that starts following is
     * told the state of its page at once.
     */
    public static void setFlippable(View view, boolean flippable) {
        if (view == null) {
            return;
        }
        if (flippable) {
            unflippableViews.remove(view);
            setFlipping(view, isPageActive(view));
        } else {
            setFlipping(view, false);
            unflippableViews.put(view, Boolean.TRUE);
        }
    }

    /**
     * Brings the views under {@code root} up to date: transitions tell their pages which one is current, and views
     * outside of a transition are told {@code active}.
     */
    public static void update(View root, boolean active) {
        if (root == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FlipUtil.update must run on the main thread");
        }
        if (root instanceof FlipTransitionViews) {
            ((FlipTransitionViews) root).updateContainerVisibility();
            return;
        }
        setFlipping(root, active);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                update(group.getChildAt(i), active);
            }
        }
    }

    /**
     * @return whether the page holding {@code view} is the active page of its transition (true outside transitions)
     */
    private static boolean isPageActive(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof FlippingContainer) {
                return ((FlippingContainer) parent).active;
            }
            parent = parent.getParent();
        }
        return true;
    }
}

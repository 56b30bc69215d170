/*
 * Wraps MediaPlayer so that every call that changes its life stage also sets the state field, and,
 * apart from release and errors, posts the new state to the observers of observableProxy. The
 * prepared and error listeners are wrapped so the state is set before the caller's listener runs.
 * dataSource follows setDataSource and is cleared by reset, resetPlayer and release.
 */
package flipboard.service.audio;

import android.media.MediaPlayer;

import java.io.IOException;

import flipboard.toolbox.Observable;

/**
 * A {@link MediaPlayer} that knows which state of its life it is in (MediaPlayer itself doesn't say), remembers its
 * data source, and tells its observers ({@link #observableProxy}) whenever the state changes.
 */
public class FLMediaPlayer extends MediaPlayer {

    public enum PlayerState {
        EMPTY,      // idle: no data source yet
        PREPARING,  // preparing (buffering) the data source
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        ERROR
    }

    /**
     * Volatile because other classes, such as the audio manager, read it while callbacks change
     * it.
     */
    public volatile PlayerState state = PlayerState.EMPTY;
    /**
     * Set only after super.setDataSource succeeds, so a failing call leaves the previous value.
     */
    public String dataSource;
    public final Observable.Proxy<FLMediaPlayer, PlayerState, Object> observableProxy = new Observable.Proxy<>(this);

    public FLMediaPlayer() {
        super();
        // Installs the wrapper even when no caller sets an error listener, so an error always
        // moves the state to ERROR; onError then returns false.
        setOnErrorListener(null);
    }

    /** Sets the state and, if asked, tells the observers. */
    public final void setState(PlayerState state, boolean notify) {
        // The field is set before observers are told, so an observer that reads state sees the new
        // value.
        this.state = state;
        if (notify) {
            observableProxy.notifyObservers(state, null);
        }
    }

    public final boolean isPrepared() {
        return state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED;
    }

    public final boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /** Makes the player idle again; with {@code notify} the observers hear of it. */
    public final void resetPlayer(boolean notify) {
        // Does what reset does, but lets the caller keep the observers from hearing of it.
        super.reset();
        dataSource = null;
        setState(PlayerState.EMPTY, notify);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        dataSource = path;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Observers hear PREPARING before the asynchronous prepare is started.
        setState(PlayerState.PREPARING, true);
        super.prepareAsync();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // PREPARED is set and posted before the caller's listener runs, so isPrepared is
                // already true inside it.
                setState(PlayerState.PREPARED, true);
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Sets ERROR without posting it to observers; the caller's listener decides the
                // returned value.
                setState(PlayerState.ERROR, false);
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void start() throws IllegalStateException {
        // The state changes only after super.start returns, so an IllegalStateException leaves it
        // as it was; pause and stop follow the same order.
        super.start();
        setState(PlayerState.STARTED, true);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        setState(PlayerState.PAUSED, true);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        setState(PlayerState.STOPPED, true);
    }

    @Override
    public void reset() {
        super.reset();
        dataSource = null;
        setState(PlayerState.EMPTY, true);
    }

    @Override
    public void release() {
        super.release();
        dataSource = null;
        // Unlike reset, release sets the field directly and posts nothing to observers.
        state = PlayerState.EMPTY;
    }
}

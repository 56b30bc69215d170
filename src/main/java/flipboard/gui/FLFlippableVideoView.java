/*
 * Plays a video from a URL through a MediaPlayer drawing into a TextureView, and scales the
 * picture to fit or to crop. The TextureView's surface callbacks create or attach the player and
 * release it when the surface goes away. The player's callbacks move playbackState and post a
 * matching Message on stateBus for observers. setFlipping ties playback to the view being shown:
 * with autoPlay it plays while flipping and pauses otherwise, and looping restarts only happen
 * while flipping.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.rx.RxBusOld;

import io.sweers.barber.Barber;

import java.io.IOException;

import rx.Observable;

public class FLFlippableVideoView extends FrameLayout implements FLViewIntf {
    private int videoWidth;
    private int videoHeight;
    /**
     * Codes set here are -1 on error, 0 with no player, 1 while preparing, 2 when prepared, 3
     * playing, 4 paused and 6 completed.
     */
    int playbackState;
    private String videoUrl;
    private TextureView textureView;
    boolean isFlipping;
    RxBusOld<VideoStateEvent, Message> stateBus = new RxBusOld<VideoStateEvent, Message>();
    boolean cropToFit = false;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;
    Surface surface = null;
    private boolean shouldTransform = true;
    private Matrix transformMatrix = new Matrix();
    MediaPlayer mediaPlayer = null;
    /**
     * The first player's audio session id is kept and given to each later player, so all of them
     * share one session.
     */
    private int audioSessionId = 0;
    public int loopCount = 0;

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            if (videoUrl != null) {
                if (mediaPlayer == null) {
                    prepare(true);
                } else {
                    mediaPlayer.setSurface(surface);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surface = null;
            // Returning true lets the TextureView release the SurfaceTexture itself; the player
            // goes with it and a new surface starts over.
            releasePlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Auto-play only starts if the view is flipping when preparation ends; otherwise
            // setFlipping starts it later.
            playbackState = 2;
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            if (shouldTransform) {
                applyTransform();
            }

            stateBus.post(new VideoStateEvent(Message.Prepared));
            if (isFlipping && autoPlay && hasVideoUrl()) {
                play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
            setVideoSize(videoWidth, videoHeight);
            if (shouldTransform) {
                applyTransform();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The player is restarted by hand rather than through its own looping, which lets
            // loopCount count each restart. Once not flipping, the end of the video counts as
            // completion.
            if (isFlipping && isFlipping && looping) {
                loopCount++;
                FLFlippableVideoView.this.mediaPlayer.start();
            } else {
                playbackState = 6;
                stateBus.post(new VideoStateEvent(Message.Completed));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            playbackState = -1;
            stateBus.post(new VideoStateEvent(Message.Error));
            // Returning true marks the error handled, so the player does not go on to call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    stateBus.post(new VideoStateEvent(Message.Buffering));
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    stateBus.post(new VideoStateEvent(Message.Buffered));
                    break;
            }
            return false;
        }
    };

    public enum Message {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered
    }

    public static class VideoStateEvent extends RxBusOld.Event<Message> {
        public VideoStateEvent(Message message) {
            super(message);
        }
    }

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs the generated Barbershop, which sets cropToFit, autoPlay, looping and muted from
        // XML before the texture view is built.
        Barber.style(this, attrs, flipboard.app.R.styleable.FLFlippableVideoView, defStyle);

        setBackgroundColor(Color.BLACK);
        playbackState = 0;
        videoWidth = 0;
        videoHeight = 0;

        textureView = new TextureView(getContext());
        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        addView(textureView);
    }

    public Observable<VideoStateEvent> getVideoStateObservable() {
        return stateBus.events();
    }

    /**
     * Volume is zeroed on each play while muted. The transform is reapplied since the texture view
     * may have been resized since preparation.
     */
    public final void play() {
        if (canPlay()) {
            if (muted) {
                mediaPlayer.setVolume(0.0f, 0.0f);
            }

            if (shouldTransform) {
                applyTransform();
            }

            mediaPlayer.start();
            playbackState = 3;
            stateBus.post(new VideoStateEvent(Message.Playing));
        }
    }

    public final void pause() {
        // Pauses only a player that is really playing, so calling this while prepared or completed
        // changes neither state nor events.
        if (canPlay() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackState = 4;
            stateBus.post(new VideoStateEvent(Message.Paused));
        }
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
        // Prepares without a surface; the texture view's listener attaches one when it becomes
        // available.
        prepare(false);
    }

    public void setShouldTransform(boolean should) {
        shouldTransform = should;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public final void resetLoopCount() {
        loopCount = 0;
    }

    @Override
    public void setForeground(Drawable drawable) {
        super.setForeground(drawable);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public final void setFlipping(final boolean flipping) {
        isFlipping = flipping;

        if (autoPlay && isFlipping) {
            play();
        } else {
            pause();
        }
    }

    /**
     * The texture view stretches the video to its own size, and this matrix rescales about the
     * centre to the right aspect. For a 1000x500 texture and a 1920x1080 video (aspect 1.78), fit
     * gives 888x500 with side bars, and crop gives 1000x562 with top and bottom cut off.
     */
    final synchronized void applyTransform() {
        int textureWidth = textureView.getWidth();
        int textureHeight = textureView.getHeight();
        float videoAspect = videoWidth / (float) videoHeight;
        int newWidth;
        int newHeight;
        // Matching the height is right when fitting a narrower video or cropping a wider one; in
        // the other two cases the width is matched.
        if (cropToFit == (videoAspect > (textureWidth / (float) textureHeight))) {
            newWidth = (int) (textureHeight * videoAspect);
            newHeight = textureHeight;
        } else {
            newWidth = textureWidth;
            newHeight = (int) (textureWidth / videoAspect);
        }

        transformMatrix.reset();
        transformMatrix.setScale(newWidth / (float) textureWidth, newHeight / (float) textureHeight, textureWidth / 2, textureHeight / 2);
        textureView.setTransform(transformMatrix);
    }

    final synchronized void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * With hasSurface true it needs a live surface and attaches it; with false it prepares without
     * one. Both paths first release any old player.
     */
    private void prepare(final boolean hasSurface) {
        if (!hasSurface || surface != null) {
            if (hasVideoUrl()) {
                releasePlayer();
                try {
                    mediaPlayer = new MediaPlayer();
                    if (audioSessionId != 0) {
                        mediaPlayer.setAudioSessionId(audioSessionId);
                    } else {
                        audioSessionId = mediaPlayer.getAudioSessionId();
                    }
                    mediaPlayer.setOnPreparedListener(preparedListener);
                    mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnErrorListener(errorListener);
                    if (hasSurface) {
                        mediaPlayer.setSurface(surface);
                    }
                    // The info listener is set only along with a data source, so buffering events
                    // come only from a player given a URL.
                    if (videoUrl != null) {
                        mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                        mediaPlayer.setOnInfoListener(infoListener);
                    }
                    mediaPlayer.prepareAsync();
                    playbackState = 1;

                    stateBus.post(new VideoStateEvent(Message.Preparing));
                } catch (IOException e) {
                    // On an IOException the player is kept but the error state stops canPlay from
                    // allowing play or pause.
                    playbackState = -1;
                }
            }
        }
    }

    private boolean canPlay() {
        // Needs a player in a state that has finished preparing, so play and pause do nothing
        // while idle, preparing or after an error.
        return mediaPlayer != null ? playbackState != -1 && playbackState != 0 && playbackState != 1 && playbackState != 5 : false;
    }

    final void releasePlayer() {
        if (mediaPlayer != null) {
            // Reset comes before release and the state goes back to 0, so canPlay refuses until
            // the next prepare.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playbackState = 0;
        }
    }

    final boolean hasVideoUrl() {
        return videoUrl != null;
    }
}

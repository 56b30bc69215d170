// Stand-in for the YouTube Android Player API (no registry here serves it). The player service is the YouTube
// app: without it, initialize() reports the failure (SERVICE_MISSING) as the real library does; with it, the
// fragment plays the video in YouTube's embedded web player.
package com.google.android.youtube.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private WebView webView;
    private WebPlayer player;
    private YouTubePlayer.OnInitializedListener pendingListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * The developer key is ignored and only whether the YouTube app is installed and enabled is
     * checked, whereas the real library hands the key to the YouTube service.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                YouTubeInitializationResult result = getContext() == null
                        ? YouTubeInitializationResult.INTERNAL_ERROR
                        : YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
                if (result != YouTubeInitializationResult.SUCCESS) {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this, result);
                } else if (webView == null) {
                    pendingListener = listener;
                } else {
                    deliver(listener);
                }
            }
        });
    }

    private void deliver(YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null;
        if (player == null) {
            player = new WebPlayer(webView);
        }
        listener.onInitializationSuccess(this, player, restored);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            deliver(listener);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
            player = null;
        }
        webView = null;
        super.onDestroyView();
    }

    /** Plays videos in YouTube's embedded web player. */
    private static final class WebPlayer implements YouTubePlayer {
        private final WebView webView;
        private OnFullscreenListener fullscreenListener;
        private PlaybackEventListener playbackListener;
        private boolean fullscreen;
        private int controlFlags;

        WebPlayer(WebView webView) {
            this.webView = webView;
        }

        private void load(String videoId, boolean autoplay) {
            webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?playsinline=1&autoplay=" + (autoplay ? 1 : 0));
            // onPlaying is reported as soon as the URL is requested, not when the page actually
            // starts the video as in the real player.
            if (autoplay && playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void loadVideo(String videoId) {
            load(videoId, true);
        }

        @Override
        public void cueVideo(String videoId) {
            load(videoId, false);
        }

        @Override
        public void play() {
            // Playback is not driven through the page: only WebView.onResume or onPause runs, and
            // the listener hears of the change at once.
            webView.onResume();
            if (playbackListener != null) {
                playbackListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            webView.onPause();
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }

        @Override
        public void release() {
            webView.loadUrl("about:blank");
            if (playbackListener != null) {
                playbackListener.onStopped();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            // Only a flag flips and the listener is told; no fullscreen layout is shown, unlike
            // the real player.
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            // These flags are stored, but nothing in this stub acts on them.
            controlFlags |= controlFlag;
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
            this.controlFlags = controlFlags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            this.fullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            this.playbackListener = listener;
        }
    }
}

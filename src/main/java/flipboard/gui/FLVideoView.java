/*
 * Plays a video sized from the device screen and reports playback back to the caller. Touches are
 * forwarded to a touch callback. When a progress callback is supplied, start() records the
 * duration, starts a 400 ms polling loop that reports percent played, and starts a watch-time
 * clock. pause() and seek-bar drags stop that clock and add the elapsed time to a running total.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.app.FlipboardApplication;

public class FLVideoView extends VideoView {

	public interface TouchEventCallback {
		void onVideoTouched();
	}

	public interface DurationCallback {
		void onProgressUpdate(int percent);
	}

	public TouchEventCallback touchCallback;
	public DurationCallback durationCallback;

	/**
	 * Fallback size reported by onMeasure until setVideoSize succeeds.
	 */
	int videoWidth = 480;
	int videoHeight = 360;
	private int duration = -1;
	/**
	 * Zero means no interval is being timed; otherwise the elapsedRealtime at which the current
	 * interval began.
	 */
	long playStartTime;
	private long totalWatched;
	private final Handler handler = new Handler();
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	public FLVideoView(Context context, TouchEventCallback callback) {
		this(context, callback, null);
	}

	/**
	 * @param context Context of the view.
	 * @param touchCallback Callback for touch events.
	 * @param durationCallback Callback for playback progress in percent.
	 */
	public FLVideoView(Context context, TouchEventCallback touchCallback, DurationCallback durationCallback) {
		super(context);
		this.touchCallback = touchCallback;
		this.durationCallback = durationCallback;
	}

	/**
	 * Set the video size.
	 * @param ratio Orientation; 2 fits the video to the landscape screen, anything else to the screen width.
	 */
	public final void setVideoSize(int videoW, int videoH, int ratio) {
		// A zero side would divide by zero below, so the previous size is kept.
		if (videoW == 0 || videoH == 0) {
			return;
		}
		if (ratio == 2) { // this video is landscape, align it to be one
			int x1 = Math.min(FlipboardApplication.instance.screenWidth, FlipboardApplication.instance.screenHeight);
			int x2 = Math.max(FlipboardApplication.instance.screenWidth, FlipboardApplication.instance.screenHeight);
			// Fits the video inside the long-by-short screen box. For a 1080x1920 screen and a
			// 640x480 video, 640*1080 is not greater than 480*1920, so the size becomes 1440x1080.
			if (videoW * x1 > videoH * x2) {
				videoWidth = x2;
				videoHeight = videoH * x2 / videoW;
			} else {
				videoWidth = x1 * videoW / videoH;
				videoHeight = x1;
			}
		} else {
			// Width takes the short screen side and height keeps the aspect ratio, so 640x480 on a
			// 1080-wide side gives 1080x810.
			videoWidth = Math.min(FlipboardApplication.instance.screenWidth, FlipboardApplication.instance.screenHeight);
			videoHeight = videoWidth * videoH / videoW;
		}
		getHolder().setFixedSize(videoWidth, videoHeight);
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchCallback.onVideoTouched();
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightSpec) {
		// Ignores the parent's specs, so the view is always exactly the computed size.
		setMeasuredDimension(videoWidth, videoHeight);
	}


	@Override
	public void start() {
		if (!isPlaying()) {
			super.start();
			// Duration, progress polling and the watch clock are only set up when a progress
			// callback exists.
			if (durationCallback != null) {
				duration = getDuration();
				updateProgress();
				playStartTime = SystemClock.elapsedRealtime();
			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		accumulateWatchTime();
	}

	final void accumulateWatchTime() {
		if (playStartTime != 0) {
			totalWatched += SystemClock.elapsedRealtime() - playStartTime;
		}
		playStartTime = 0;
	}

	public long getTotalWatchedTime() {
		accumulateWatchTime();
		// Also closes the running interval. The total is capped at the duration, which stays -1 if
		// start never captured it.
		return Math.min(duration, totalWatched);
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		SeekBar mediaControllerProgress = (SeekBar) controller.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
		mediaControllerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Casts to long so the product cannot overflow int. For example, progress 500
					// of max 1000 on a 600000 ms video seeks to 300000.
					seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				accumulateWatchTime();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				playStartTime = SystemClock.elapsedRealtime();
			}

		});
	}

	final void updateProgress() {
		if (isPlaying() && durationCallback != null && duration > 0) {
			int currentPosition = getCurrentPosition();
			durationCallback.onProgressUpdate(currentPosition * 100 / duration);
			// Re-posts itself, so polling stops once playback is no longer running.
			handler.postDelayed(progressRunnable, 400L);
		}
	}
}

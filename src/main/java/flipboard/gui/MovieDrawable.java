/*
 * Each draw computes a playback time from the uptime clock, then schedules itself so that run
 * invalidates it and draw runs again for as long as running is true. stop saves the current offset
 * in pausedAt, and start moves startTime back by it, so playback resumes on the same frame; hiding
 * the drawable stops it.
 */
package flipboard.gui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Plays an animated GIF, decoded as a {@link Movie}, as a {@link Drawable}.
 */
public class MovieDrawable extends Drawable implements Animatable, Runnable {

    /**
     * Milliseconds between redraws, about 62 frames per second.
     */
    private static final long FRAME_DELAY = 16;

    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running;
    private long startTime;
    private int pausedAt;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
    }

    @Override
    public void draw(Canvas canvas) {
        int duration = movie.duration();
        int time;
        if (running && duration > 0) {
            // Elapsed uptime modulo the duration makes the animation loop: a 1000 ms movie with
            // 2350 ms elapsed shows frame 350. A zero duration uses pausedAt instead, which avoids
            // dividing by zero.
            time = (int) ((SystemClock.uptimeMillis() - startTime) % duration);
        } else {
            time = pausedAt;
        }
        movie.setTime(time);

        Rect bounds = getBounds();
        int width = movie.width();
        int height = movie.height();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (width > 0 && height > 0 && !bounds.isEmpty()) {
            // Each axis is scaled separately to fill the bounds, so the aspect ratio is not kept:
            // a 100x50 movie in 200x200 bounds is scaled by 2 and 4.
            canvas.scale((float) bounds.width() / width, (float) bounds.height() / height);
        }
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);

        if (running) {
            // Each frame schedules the next one, so the loop continues only while the drawable
            // keeps being drawn.
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis() - pausedAt;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (running) {
            int duration = movie.duration();
            pausedAt = duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0;
            running = false;
            unscheduleSelf(this);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Becoming visible again does not restart playback; start has to be called.
        if (!visible) {
            stop();
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

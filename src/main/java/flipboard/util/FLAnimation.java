/*
 * Runs simple time-based animations on one shared AnimatorThread. Each subclass constructor calls
 * start, which runs onStart and queues the animation. While work is queued the thread wakes about
 * 30 times a second and posts a UI-thread task. That task turns each animation's elapsed time into
 * a fraction of its duration, calls applyFraction and drops the animations that reach the end.
 * Starting an animation first removes any queued one of the same class on the same target. Move
 * snaps a view to its end bounds, lets a platform TranslateAnimation do the sliding and only
 * invalidates the parent; Scale interpolates a Scaleable's scale.
 */
package flipboard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;

public abstract class FLAnimation {
	/**
	 * Shared zero padding for Move when no dirty rectangle is given. All such moves share it, so
	 * it must not be modified.
	 */
	final static Rect emptyRect = new Rect();

	public interface Scaleable {
		public float getScale();

		public void setScale(float scale);
	}

	static class AnimatorThread extends Thread {
		final ArrayList<FLAnimation> animations = new ArrayList<FLAnimation>();

		/**
		 * The thread starts itself in its constructor, so creating the static instance below
		 * launches it.
		 */
		AnimatorThread() {
			super("FLAnimatorThread");
			start();
		}

		/**
		 * Walks backwards so removals keep the remaining indices valid. It drops every queued
		 * animation with the same target, compared by reference, and the same runtime class.
		 */
		synchronized final void cancel(FLAnimation animator) {
			for (int i = animations.size(); --i >= 0;) {
				FLAnimation active = animations.get(i);
				if (active.target == animator.target && active.getClass() == animator.getClass()) {
					animations.remove(i);
				}
			}
		}

		/**
		 * Marks the animation running, stamps its start time, queues it and wakes the loop if it
		 * is waiting on an empty list. running is never cleared in this class, so each instance
		 * can be scheduled only once.
		 */
		synchronized final void schedule(FLAnimation animator) {
			if (animator.running) {
				throw new IllegalStateException("animation " + animator + " already running");
			} else {
				animator.running = true;
				animator.startTime = System.currentTimeMillis();
				animations.add(animator);
				notify();
			}
		}

		@Override
		public void run() {
			long frameTime = System.currentTimeMillis();
			try {
				while (true) {
					// The posted task captures a final copy of the frame time, so all animations
					// in one frame use the same timestamp.
					final long frameTime2 = frameTime;
					FlipboardManager flipboardManager = FlipboardManager.instance;
					FlipboardManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = animations.size(); --i >= 0;) {
								FLAnimation animation = animations.get(i);
								float fraction;
								if (animation.duration == 0) {
									fraction = 1;
								} else {
									// A 200 ms animation started 150 ms before the frame gets
									// 0.75. Elapsed time past the duration gives values above 1,
									// which end the animation below.
									fraction = (float) (frameTime2 - animation.startTime) / animation.duration;
								}
								// For a 1000 ms animation, any frame from 980 ms on finishes it.
								if (fraction > 0.98f) {
									// snap to the end when nearly finished
									fraction = 1;
								}

								try {
									animation.applyFraction(fraction);
								} catch (Throwable t) {
									Log.main.error("error in animation: %-E", t);
									// A failing animation is logged and treated as finished, so it
									// is removed instead of throwing on every frame.
									fraction = 1;
								}

								if (fraction >= 1) {
									animations.remove(i);
								}
							}
						}
					});
					try {
						synchronized (this) {
							// With nothing queued the thread sleeps until schedule notifies, then
							// restarts frame timing from the current time.
							if (animations.size() == 0) {
								wait();
								frameTime = System.currentTimeMillis();
							} else {
								// 1000 / 30 is 33 in integer math, so frames aim for 33 ms
								// spacing. If the last frame already took longer, the loop goes on
								// without waiting.
								long nextFrame = frameTime + 1000 / 30;
								frameTime = System.currentTimeMillis();
								if (nextFrame > frameTime) {
									wait(nextFrame - frameTime);
								}
							}
						}
					} catch (InterruptedException e) {
						// An interrupt breaks the loop, and the finally block logs before the
						// thread ends.
						break;
					}
				}
			} finally {
				Log.main.debug("animator thread exiting!");
			}
		}
	}

	/**
	 * The one thread shared by every animation, created and started when the class is loaded.
	 */
	static AnimatorThread animatorThread = new AnimatorThread();

	public static class Move extends FLAnimation {
		final int width, height;
		final Rect endRect, startRect, padding;
		final View view;
		final Runnable endAction;

		/**
		 * to is the final layout rectangle, and dirties optionally widens the invalidated area on
		 * each side. The fields are assigned before start() because onStart and applyFraction read
		 * them.
		 */
		public Move(View view, int duration, Rect to, Rect dirties, Runnable endAction) {
			super(view, duration);

			this.view = view;
			padding = dirties == null ? emptyRect : dirties;
			this.endAction = endAction;
			endRect = to;

			startRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			// Width and height are recorded only for Scaleable views. Zero turns off the
			// scale-aware invalidation in applyFraction.
			if (view instanceof Scaleable) {
				width = startRect.right - startRect.left;
				height = startRect.bottom - startRect.top;
			} else {
				width = height = 0;
			}

			start();
		}

		@Override
		protected final void onStart() {
			super.onStart();

			// The view is laid out at its final bounds at once, and the translation below draws it
			// offset back toward where it started.
			view.layout(endRect.left, endRect.top, endRect.right, endRect.bottom);

			// Moving from left 100 to left 300 gives fromXDelta -200, so the view first draws at
			// its old spot and slides to zero offset.
			final TranslateAnimation animation = new TranslateAnimation(startRect.left - endRect.left, 0, startRect.top - endRect.top, 0);
			animation.setDuration(duration);

			view.startAnimation(animation);
			FlipboardManager flipboardManager = FlipboardManager.instance;
			// Runs on its own timer, apart from the animator thread: after the duration it clears
			// this animation and runs endAction.
			FlipboardManager.postDelayed(duration, new Runnable() {
				@Override
				public void run() {
					// view may have been changed to another animation
					if (view.getAnimation() == animation) {
						view.clearAnimation();
					}
					if (endAction != null) {
						endAction.run();
					}
				}
			});
		}

		@Override
		protected final void applyFraction(float fraction) {
			// Interpolated top-left corner, truncated to int. Left 100 to 300 at fraction 0.5
			// gives 200.
			int left = startRect.left + (int) ((endRect.left - startRect.left) * fraction);
			int top = startRect.top + (int) ((endRect.top - startRect.top) * fraction);
			View parent = (View) view.getParent();
			if (parent != null) {
				if (width > 0) {
					float scale = ((Scaleable) view).getScale();
					// When a Scaleable view is enlarged, the invalidated region grows by the
					// scaled size on each side. Width 100 at scale 1.5 adds (int)(150 + 0.5) = 150
					// px.
					if (scale > 1) {
						int w = (int) (width * scale + 0.5f);
						int h = (int) (height * scale + 0.5f);
						parent.invalidate(left - padding.left - w, top - padding.top - h, left + width + padding.right + w, top + height + padding.bottom
								+ h);
						return;
					}
				}
				// Otherwise invalidates the view's current size at the interpolated position,
				// widened by the padding.
				parent.invalidate(left - padding.left, top - padding.top, left + view.getWidth() + padding.right, top + view.getHeight() + padding.bottom);
			}
		}
	}

	public static class Scale extends FLAnimation {
		final float startScale, endScale;
		final Scaleable scaleable;

		/**
		 * The start scale is read from the target before start() cancels any earlier Scale on it,
		 * so an interrupted scale carries on from its current value.
		 */
		public Scale(Scaleable target, float end, int duration) {
			super(target, duration);

			scaleable = target;
			startScale = scaleable.getScale();
			endScale = end;

			start();
		}

		@Override
		protected final void applyFraction(float fraction) {
			// Linear interpolation: 1.0 to 2.0 at fraction 0.25 gives 1.25.
			float scale = startScale + (endScale - startScale) * fraction;
			scaleable.setScale(scale);
		}
	}

	FLAnimation(Object target, int duration) {
		this.target = target;
		this.duration = duration;
	}

	/**
	 * onStart runs before scheduling. Subclasses set up their state and the base version cancels
	 * conflicting animations before the thread can apply a frame.
	 */
	public final void start() {
		onStart();
		animatorThread.schedule(this);
	}

	protected void onStart() {
		animatorThread.cancel(this);
	}

	abstract void applyFraction(float fraction);

	/**
	 * startTime is set by schedule in wall-clock ms. running marks an instance that has already
	 * been scheduled.
	 */
	long startTime;
	boolean running;
	/**
	 * Compared by reference in cancel to find animations on the same object.
	 */
	Object target;
	/**
	 * Duration in ms. Zero makes the first frame jump straight to fraction 1.
	 */
	final int duration;

}

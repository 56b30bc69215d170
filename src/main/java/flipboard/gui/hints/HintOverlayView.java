/*
 * Full-screen layer that draws a dot and moves it over the view a hint points at. setHintType
 * picks an animator for the hint id, and each layout pass centres the dot, records the content
 * bounds, then has the animator read the dot's centre and translate the dot toward the target view
 * given by targetSelector. With no selector or no target the dot stays centred. The animator is
 * rebuilt only when the id changes, and null clears both the id and the animator.
 */
package flipboard.gui.hints;

import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLViewGroup;
import flipboard.gui.PopoverWindow;
import flipboard.model.HintType;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

/**
 * Full-screen overlay view to show hints.
 */
public class HintOverlayView extends FLViewGroup {
	@HintType.Id private String hintType;
	public interface HintTargetSelector {
		View getTargetForHint(@HintType.Id String hintType);
	}
	HintAnimator animator;
	HintTargetSelector targetSelector;
	View dotView;
	int contentTop;
	int contentHeight;

	public void setHintType(@HintType.Id String hintType) {
		if (hintType == null) {
			this.hintType = null;
			this.animator = null;
		} else if (!hintType.equals(this.hintType)) {
			HintAnimator animator = null;
			// Ids other than the two listed leave animator null, so layout then only centres the
			// dot; the id is still stored.
			switch (hintType) {
				case "hint_nyt_sections":
					String text = FlipboardManager.INSTANCE.getStringForKey("Hint-nyt");
					animator = new PopoverHintAnimator(hintType, text, PopoverWindow.Orientation.VERTICAL);
					break;
				case "hint_item_flips":
					text = getContext().getString(R.string.hint_default_text);
					animator = new PopoverHintAnimator(hintType, text, PopoverWindow.Orientation.HORIZONTAL);
					break;
			}
			this.hintType = hintType;
			this.animator = animator;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The full offered size is taken whatever the spec mode, so the overlay fills its parent;
		// only the dot is measured.
		measureChildView(dotView, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x1 = getPaddingLeft();
		int x2 = right - left - getPaddingRight();
		int y1 = getPaddingTop();
		int y2 = bottom - top - getPaddingBottom();
		layoutInCenter(dotView, x1, y1, x2, y2);
		if (animator != null) {
			contentTop = y1;
			// Records y2, the bottom content edge in this view's coordinates.
			contentHeight = y2;
			// Order matters: the anchor centre must be read from the freshly laid-out dot before
			// animateIn computes translations relative to it.
			animator.captureAnchor(dotView);
			animator.animateIn();
		}
	}

	protected HintOverlayView() {
		super(null);
	}

	/**
	 * Calling contract: captureAnchor is called first with the laid-out dot, then animateIn.
	 */
	static abstract class HintAnimator {
		abstract void captureAnchor(View anchor);
		abstract void animateIn();
	}

	/**
	 * A non-static inner class, so it can read targetSelector and move dotView of the enclosing
	 * overlay.
	 */
	class PopoverHintAnimator extends HintAnimator {
		final @HintType.Id String hintType;
		final CharSequence text;
		final PopoverWindow.Orientation orientation;
		PopoverHintAnimator(@HintType.Id String hintType, CharSequence text, PopoverWindow.Orientation orientation) {
			this.hintType = hintType;
			this.text = text;
			this.orientation = orientation;
		}
		private int centerX;
		private int centerY;
		private int[] targetLocation = new int[2];
		View targetView;

		@Override
		final void captureAnchor(View anchor) {
			// The centre comes from layout bounds and ignores any translation, e.g. left 100 and
			// right 140 give 120.
			centerX = anchor.getLeft() + (anchor.getRight() - anchor.getLeft()) / 2;
			centerY = anchor.getTop() + (anchor.getBottom() - anchor.getTop()) / 2;
		}

		@Override
		final void animateIn() {
			int translateX = centerX;
			int translateY = centerY;
			if (targetSelector != null) {
				targetView = targetSelector.getTargetForHint(hintType);
				if (targetView != null) {
					// The target's position is converted into this overlay's coordinates to match
					// the dot's layout space; a target at (40, 300) sized 100 by 50 gives a centre
					// of (90, 325).
					AndroidUtil.getLocationInAncestor(targetView, HintOverlayView.this, targetLocation);
					translateX = targetLocation[0] + targetView.getWidth() / 2;
					translateY = targetLocation[1] + targetView.getHeight() / 2;
				}
			}
			// Translation is the offset from the dot's laid-out centre, so with no target it is
			// zero.
			dotView.setTranslationX(translateX - centerX);
			dotView.setTranslationY(translateY - centerY);
			dotView.setScaleX(1f);
			dotView.setScaleY(1f);
			// The dot ends at full scale but with alpha 0, so it is invisible at the target
			// position.
			dotView.setAlpha(0f);
		}
	}
}

package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for custom layouts whose children carry MarginLayoutParams. The static helpers below cast
 * to that type, so any view passed to them needs margin layout params, even when its parent is
 * another class.
 */
public abstract class FLViewGroup extends ViewGroup {
	public FLViewGroup(Context context) {
		super(context);
	}

	public FLViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FLViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Rejecting other params makes addView convert them through generateLayoutParams, which keeps
	 * the casts in the helpers valid.
	 */
	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateDefaultLayoutParams() {
		// Children added without params fill the parent by default.
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	// make sure the child is not null
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// Null and GONE children are skipped and keep their previous measured size. The outer-size
		// helpers report 0 for them, so callers need no checks.
		if (child != null && child.getVisibility() != GONE) {
			super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
		}
	}

	// make sure the child is not null
	protected final void measureChildView(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
	}

	// make sure the view is not null
	public static int getOuterWidth(View view) {
		if (view != null && view.getVisibility() != GONE) {
			MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
		} else {
			return 0;
		}
	}

	// make sure the view is not null
	public static int getOuterHeight(View view) {
		if (view != null && view.getVisibility() != GONE) {
			MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
		} else {
			return 0;
		}
	}

	// make sure the views are not null
	public static int getTotalOuterHeight(View... views) {
		// Nulls and GONE views add 0, and an empty argument list gives 0.
		int totalOuterHeight = 0;
		for (View view : views) {
			totalOuterHeight += getOuterHeight(view);
		}
		return totalOuterHeight;
	}

	// make sure the view is not null
	public static void layoutInCenter(View view, int l, int t, int r, int b) {
		if (view != null && view.getVisibility() != GONE) {
			final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();

			// Centers the measured size in l..r, then shifts it by only the leading margin. For
			// example, l=0, r=100, width 40 and leftMargin 10 give childLeft 40.
			int childLeft = l + lp.leftMargin + (r - l - width) / 2;
			int childTop = t + lp.topMargin + (b - t - height) / 2;
			view.layout(childLeft, childTop, childLeft + width, childTop + height);
		}
	}

	/**
	 * Lays out the view starting at the left position l, placed vertically between t and b according to gravity.
	 * Returns the width the view takes up including its margins.
	 * Returns 0 for a null or gone view.
	 */
	public static int layoutHorizontal(View view, int l, int t, int b, int gravity) {
		if (view != null && view.getVisibility() != GONE) {
			final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();

			int childTop = computeVerticalPosition(lp, height, t, b, gravity);
			int childLeft = l + lp.leftMargin;
			view.layout(childLeft, childTop, childLeft + width, childTop + height);
			// Includes both margins so a caller can add it to l to place the next view in a row.
			return lp.leftMargin + width + lp.rightMargin;
		} else {
			return 0;
		}
	}

	/**
	 * Lays out the view ending at the right position r, placed vertically between t and b according to gravity.
	 * Returns the width the view takes up including its margins.
	 * Returns 0 for a null or gone view.
	 */
	public static int layoutHorizontalEnd(View view, int r, int t, int b, int gravity) {
		if (view != null && view.getVisibility() != GONE) {
			final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();

			int childTop = computeVerticalPosition(lp, height, t, b, gravity);
			int childRight = r - lp.rightMargin;
			view.layout(childRight - width, childTop, childRight, childTop + height);
			// Includes both margins so a caller can subtract it from r to place the next view to
			// the left.
			return lp.leftMargin + width + lp.rightMargin;
		} else {
			return 0;
		}
	}

	private static int computeVerticalPosition(MarginLayoutParams lp, int childHeight, int t, int b, int gravity) {
		// Only the vertical bits of gravity matter. FILL_VERTICAL and no vertical gravity both
		// center the view without stretching it.
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				return t + lp.topMargin;
			case Gravity.BOTTOM:
				return b - lp.bottomMargin - childHeight;
			case Gravity.FILL_VERTICAL:
			case Gravity.CENTER_VERTICAL:
			default:
				// Centers inside the space left after both margins. With t=0, b=100, top 10,
				// bottom 20 and height 30: (100-10-30-20)/2 + 10 = 30.
				return t + (b - t - lp.topMargin - childHeight - lp.bottomMargin) / 2 + lp.topMargin;
		}
	}

	/**
	 * Lays out the view starting at the top position t, placed horizontally between l and r according to gravity.
	 * Returns the height the view takes up including its margins.
	 * Returns 0 for a null or gone view.
	 */
	public static int layoutVertical(View view, int t, int l, int r, int gravity) {
		if (view != null && view.getVisibility() != GONE) {
			final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();

			int childLeft = computeHorizontalPosition(lp, width, l, r, gravity);
			int childTop = t + lp.topMargin;
			view.layout(childLeft, childTop, childLeft + width, childTop + height);
			return lp.topMargin + height + lp.bottomMargin;
		} else {
			return 0;
		}
	}

	/**
	 * Lays out the view ending at the bottom position b, placed horizontally between l and r according to gravity.
	 * Returns the height the view takes up including its margins.
	 * Returns 0 for a null or gone view.
	 */
	public static int layoutVerticalEnd(View view, int b, int l, int r, int gravity) {
		if (view != null && view.getVisibility() != GONE) {
			final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
			final int width = view.getMeasuredWidth();
			final int height = view.getMeasuredHeight();

			int childLeft = computeHorizontalPosition(lp, width, l, r, gravity);
			int childBottom = b - lp.bottomMargin;
			view.layout(childLeft, childBottom - height, childLeft + width, childBottom);
			// Includes both margins so a caller can subtract it from b to stack the next view
			// above.
			return lp.topMargin + height + lp.bottomMargin;
		} else {
			return 0;
		}
	}

	private static int computeHorizontalPosition(MarginLayoutParams lp, int childWidth, int l, int r, int gravity) {
		// The mask drops the layout-direction bit, so START acts as LEFT and END as RIGHT even in
		// right-to-left layouts. FILL_HORIZONTAL and no gravity center the view.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				return l + lp.leftMargin;
			case Gravity.RIGHT:
				return r - lp.rightMargin - childWidth;
			case Gravity.CENTER_HORIZONTAL:
			default:
				return l + (r - l - lp.leftMargin - childWidth - lp.rightMargin) / 2 + lp.leftMargin;
		}
	}
}

/*
 * Lays out a hint pop-up's body: a directions text centred across the top and two buttons pinned
 * to the bottom corners, dismiss on the left and try-now on the right. onMeasure sizes the text
 * first, then sizes both buttons twice so they end up equally wide, and onLayout places the three
 * children inside the padding using those measured sizes. The setters only forward text and click
 * listeners to the children, so each child field must be non-null before any of them is called.
 */
package flipboard.gui.hints;

import android.view.Gravity;
import android.widget.TextView;

import flipboard.gui.FLViewGroup;
import flipboard.gui.IconButton;

/**
 * Content for hint pop-ups.
 */
public class HintContentView extends FLViewGroup {
	int backgroundColor;

	TextView directionsTextView;
	IconButton dismissButton;
	IconButton tryNowButton;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildView(directionsTextView, widthMeasureSpec, heightMeasureSpec);
		// The first pass caps each button at half the offered width, so the two can sit side by
		// side.
		int widthMatch = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, MeasureSpec.AT_MOST);
		measureChildView(dismissButton, widthMatch, heightMeasureSpec);
		measureChildView(tryNowButton, widthMatch, heightMeasureSpec);
		// Both buttons are measured again with the same exact width
		int evenChildMinWidth = Math.max(getOuterWidth(directionsTextView) / 2, Math.max(getOuterWidth(dismissButton), getOuterWidth(tryNowButton)));
		// Worked example: text 300 px wide and buttons of 80 and 120 px give max(150, 120) = 150,
		// so each button becomes exactly 150 and together they match the text width.
		widthMatch = MeasureSpec.makeMeasureSpec(evenChildMinWidth, MeasureSpec.EXACTLY);
		measureChildView(dismissButton, widthMatch, heightMeasureSpec);
		measureChildView(tryNowButton, widthMatch, heightMeasureSpec);
		// Width is whichever is wider, the text or the two buttons side by side; height stacks the
		// text above the taller button.
		int width = Math.max(getOuterWidth(directionsTextView), getOuterWidth(dismissButton) + getOuterWidth(tryNowButton));
		int height = getOuterHeight(directionsTextView) + Math.max(getOuterHeight(dismissButton), getOuterHeight(tryNowButton));
		// resolveSize lets an EXACTLY spec override the content size and an AT_MOST spec cap it.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		// The bounds passed in are in parent coordinates, so subtracting left and top gives edges
		// relative to this view.
		int contentRight = right - left - getPaddingRight();
		int contentBottom = bottom - top - getPaddingBottom();
		layoutVertical(directionsTextView, paddingTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL);
		layoutVerticalEnd(dismissButton, contentBottom, paddingLeft, contentRight, Gravity.LEFT);
		layoutVerticalEnd(tryNowButton, contentBottom, paddingLeft, contentRight, Gravity.RIGHT);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setDirectionsText(CharSequence text) {
		directionsTextView.setText(text);
	}

	public void setOnDismissClickListener(OnClickListener listener) {
		dismissButton.setOnClickListener(listener);
	}

	public void setOnTryNowClickListener(OnClickListener listener) {
		tryNowButton.setOnClickListener(listener);
	}

	protected HintContentView() {
		super(null);
	}
}

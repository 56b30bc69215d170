/*
 * An EditText for search fields that sets its typeface by name, shows an icon at the right end
 * while it holds text (only when the showClearButton attribute is true), and empties itself when
 * that icon is touched. A TextWatcher calls updateClearButton on every change, and
 * updateClearButton adds or removes the right compound drawable. The view registers itself as its
 * own touch listener. Any listener a caller sets is kept in userTouchListener and receives every
 * event after the icon hit test.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLSearchEditText extends EditText implements View.OnTouchListener, FLTextIntf {
	private OnKeyBoardCloseListener keyBoardCloseListener;
	private Drawable searchDrawable;
	private Drawable clearDrawable;
	private boolean altIcons;
	private boolean showClearButton;
	/**
	 * Eleven dp in pixels. It is used both as the compound drawable padding and to widen the
	 * vertical touch band of the icon.
	 */
	final int iconPadding = AndroidUtil.dpToPx(11f, getContext());
	/**
	 * Receives every touch after this class's own handling. When it is null, onTouch returns
	 * false.
	 */
	private OnTouchListener userTouchListener;

	public interface OnKeyBoardCloseListener {
	}

	public FLSearchEditText(Context context) {
		super(context, null);
		initAttributes(context,null);
	}

	public FLSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context,attrs);
	}

	public FLSearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context,attrs);
	}

	public void setKeyBoardCloseListener(OnKeyBoardCloseListener keyBoardCloseListener) {
		this.keyBoardCloseListener = keyBoardCloseListener;
	}

	/**
	 * Shared by all three constructors. With null attrs, the typeface is left unset and altIcons
	 * and showClearButton stay false, so no icon ever appears.
	 */
	private void initAttributes (Context context, AttributeSet attrs) {
		AndroidUtil.applyPaintSettings(getPaint());
		if (attrs != null) {
			String typeface = null;
			TypedArray typedArray = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLTextView);
			// Index 0 of the FLTextView styleable is a typeface name. When it is absent, a raw
			// android:textStyle of "0x1" (bold) or "0x3" (bold|italic) maps to "bold", and
			// anything else maps to "normal".
			typeface = typedArray.getString(0);
			if (typeface == null) {
				typeface = "normal";
				if (attrs != null) {
					// try textStyle attribute in the xml and convert to FL style name
					String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
					if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
						typeface = "bold";
					}
				}
			}
			// Skipped in the layout editor preview, where FlipboardManager is not used.
			if (!isInEditMode()) {
				setTypeface(FlipboardManager.INSTANCE.getTypefaceByName(typeface));
			}
			typedArray.recycle();
			typedArray = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLEditText);
			altIcons = typedArray.getBoolean(0, false);
			showClearButton = typedArray.getBoolean(1, false);
			typedArray.recycle();
		}
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Calls super because this class's own setOnTouchListener only stores the listener and
		// would never register this view.
		super.setOnTouchListener(this);
		// Sets the starting icon state for text that is already present.
		updateClearButton();
		// Only when the XML gave no IME action id, this sets the search label with
		// IME_ACTION_SEARCH.
		if (getImeActionId() == 0) {
			setImeActionLabel(getResources().getString(R.string.action_search), EditorInfo.IME_ACTION_SEARCH);
		}
	}

	@Override
	public final void setTextSize2(int unit, int size) {
		// Converts to pixels first. For example, 16 with COMPLEX_UNIT_DIP at density 2.0 becomes
		// 32 px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size,
				this.getContext().getResources().getDisplayMetrics()));
	}

	/**
	 * Both drawables are loaded on the first call and sized as squares using searchDrawable's
	 * intrinsic height. Only the right compound drawable is replaced. The left, top and bottom
	 * drawables are kept as they are.
	 */
	private void showIcon(boolean showClear) {
		if (searchDrawable == null) {
			searchDrawable = ResourcesCompat.getDrawable(getResources(), altIcons ? R.drawable.search_icon_alt : R.drawable.edit_text_clear, null);
			int minSide = searchDrawable.getIntrinsicHeight();
			searchDrawable.setBounds(0, 0, minSide, minSide);
			clearDrawable = ResourcesCompat.getDrawable(getResources(), altIcons ? R.drawable.edit_text_clear_alt : R.drawable.edit_text_clear_pressed, null);
			clearDrawable.setBounds(0, 0, minSide, minSide);
		}
		setCompoundDrawablePadding(iconPadding);
		Drawable[] compoundDrawables = getCompoundDrawables();
		setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], showClear ? clearDrawable : searchDrawable, compoundDrawables[3]);
	}

	final void updateClearButton() {
		if (showClearButton) {
			// An empty text removes the right drawable. Any other text shows searchDrawable
			// through showIcon(false).
			if (getText().toString().equals("")) { // remove clear button
				Drawable[] compoundDrawables = getCompoundDrawables();
				setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3]);
			} else {
				showIcon(false);
			}
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getAction();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		userTouchListener = l;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final Drawable[] compoundDrawables = getCompoundDrawables();
		// A hit needs a right drawable, an x inside the rightmost icon-wide strip within the right
		// padding, and a y inside a band centred vertically. For example, with height 100, icon 40
		// and padding 22, y must fall strictly between 19 and 81.
		boolean isClearTouched = compoundDrawables[2] != null &&
				event.getX() > getWidth() - getPaddingRight() - searchDrawable.getIntrinsicWidth() &&
				event.getY() > (getHeight() - searchDrawable.getIntrinsicHeight() - iconPadding) / 2 &&
				event.getY() < (getHeight() + searchDrawable.getIntrinsicHeight() + iconPadding) / 2;
		if (isClearTouched) {
			// ACTION_DOWN swaps in clearDrawable. Any other action on the icon clears the text,
			// and the TextWatcher then removes the icon.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showIcon(true);
			} else {
				setText("");
			}
		}
		// The result comes only from the caller's listener. False lets EditText handle the touch
		// as usual.
		return userTouchListener != null ? userTouchListener.onTouch(v, event) : false;
	}

}

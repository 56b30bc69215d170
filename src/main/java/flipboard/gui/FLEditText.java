/*
 * Extends a material-style edit text with a typeface chosen from XML, an optional clear button
 * drawn at its right edge, and a soft keyboard that opens when the field gains focus. Setup
 * happens once in initAttributes. A text watcher and a touch listener on the view itself keep the
 * clear button in step with the text and clear the text when the button is touched. Focus handling
 * is split between an internal listener, which opens the keyboard, and a caller's listener that it
 * forwards to.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLEditText extends MaterialEditText implements View.OnTouchListener, FLTextIntf {
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private boolean clearIconEnabled;
    /**
     * Used both as the gap between text and clear icon and to widen the vertical band that counts
     * as a touch on the icon.
     */
    final int touchPadding = AndroidUtil.dpToPx(11.0F, getContext());
    private OnFocusChangeListener focusChangeListener;
    private boolean showKeyboardOnWindowFocus = false;

    public FLEditText(Context context) {
        super(context, null);
        initAttributes(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FLEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(final Context context, final AttributeSet attrs) {
        // The layout editor preview skips all setup, so none of the listeners below exist there.
        if (isInEditMode()) {
            return;
        }

        Paint paint = getPaint();
        AndroidUtil.setupPaint(paint);

        if (attrs != null) {
            // Custom typeface name string based on weight and style
            String typefaceName = null;
            final TypedArray attr = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLTextView);

            // A typeface name given in XML wins. Otherwise the raw android:textStyle value is
            // checked.
            typefaceName = attr.getString(0);
            if (typefaceName == null) {
                typefaceName = "normal";

                final String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyle != null) {
                    // The textStyle flag values are 0x1 for bold and 0x3 for bold plus italic, so
                    // both pick the bold face; italic alone stays normal.
                    if (textStyle.equals("0x1") || textStyle.equals("0x3")) { // "bold"
                        typefaceName = "bold";
                    }
                }
            }

            setTypeface(FlipboardManager.getTypefaceByName(typefaceName));

            attr.recycle();

            final TypedArray customAttrs = context.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLEditText);
            // Index 1 of this styleable enables the clear icon and index 2 is read as the
            // underline flag.
            clearIconEnabled = customAttrs.getBoolean(1, false);
            boolean hideUnderline = customAttrs.getBoolean(2, false);
            customAttrs.recycle();
            setHideUnderline(!hideUnderline);
        }

        // Goes to super directly, because this class's own setOnFocusChangeListener only stores
        // the caller's listener. The internal listener therefore stays in place and forwards each
        // focus change.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (hasWindowFocus()) {
                        AndroidUtil.showSoftKeyboard(view.getContext(), view, 1);
                    } else {
                        // The keyboard cannot be shown while the window lacks focus, so the
                        // request waits for onWindowFocusChanged.
                        showKeyboardOnWindowFocus = true;
                    }
                }
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(view, hasFocus);
                }
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The view listens to its own touches for the clear icon, so a caller's setOnTouchListener
        // would replace that handling.
        setOnTouchListener(this);

        updateClearIcon();

        // Apply the default accented typeface
        setAccentTypeface(FlipboardManager.getNormalTypeface());
    }


    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (showKeyboardOnWindowFocus && hasFocus) {
            AndroidUtil.showSoftKeyboard(getContext(), this, 1);
            showKeyboardOnWindowFocus = false;
        }
    }

    /**
     * Loads both icons once and gives both square bounds sized by the normal icon's intrinsic
     * height, so swapping them never moves the text. Only the right drawable is replaced; the
     * other three are kept.
     */
    private void setClearIconActive(boolean active) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_clear, null);
            int height = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, height, height);

            clearIconPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_clear_pressed, null);
            clearIconPressed.setBounds(0, 0, height, height);
        }

        setCompoundDrawablePadding(touchPadding);
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], active ? clearIconPressed : clearIcon, getCompoundDrawables()[3]);
    }

    final void updateClearIcon() {
        if (clearIconEnabled) {
            // An empty field shows no clear icon; any text shows the unpressed one.
            if (getText().toString().equals("")) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            } else {
                setClearIconActive(false);
            }
        }
    }

    @Override
    public void setTextSize2(int unit, int value) {
        // Converts the value in the given unit to pixels using the display metrics, then sets the
        // size in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, value, getContext().getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A hit needs an x inside the icon's width at the right padding and a y inside a band
        // centred on the view. For example, with height 100, icon 48 and touchPadding 33, integer
        // division gives the band 9 to 90.
        if ((getCompoundDrawables()[2] != null) && (motionEvent.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) &&
                (motionEvent.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - touchPadding) / 2) &&
                (motionEvent.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + touchPadding) / 2)) {
            // The pressed icon shows on ACTION_DOWN, and any later event inside the area (a move
            // or ACTION_UP) clears the text.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setClearIconActive(true);
            } else {
                setText("");
            }
        }

        // Returning false lets the edit text go on handling every touch normally, such as moving
        // the cursor.
        return false;
    }

    /**
     * True when there are no validators. Otherwise it stops at the first validator that rejects
     * the text, passing each one whether the text is empty.
     */
    public boolean isValid() {
        if (getValidators() == null || getValidators().isEmpty()) {
            return true;
        }
        boolean isValid = true;

        CharSequence text = getText();
        boolean isEmpty = text.length() == 0;

        for (METValidator validator : getValidators()) {
            if (!validator.isValid(text, isEmpty)) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }
}

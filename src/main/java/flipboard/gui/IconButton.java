/*
 * Lays out an optional icon and a label inside one button, with a loading group that can replace
 * both. Constructors inflate the layout and bind the children; when an AttributeSet is given,
 * Barber copies styled values into the fields and useStyledAttributes pushes them onto the
 * children. Any background that is set is kept untinted in background and drawn through
 * applyBackgroundDrawable, which tints it and adds a pressed-state filter. centerIconAndText picks
 * between two arrangements that onMeasure and onLayout must agree on.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;

import io.sweers.barber.Barber;

/**
 * Button control that displays an icon and text.
 * Includes a spinner to show loading state
 */
public class IconButton extends FLViewGroup {

    ImageView iconView;

    TextView textView;

    View loadingViewGroup;

    ProgressBar loadingIndicatorView;

    TextView loadingTextView;

    int textColor;

    boolean textAllCaps;

    /**
     * When false the text is centred in the whole button with the icon at the left edge; when true
     * the icon and text form one centred group.
     */
    boolean centerIconAndText = false;

    /**
     * -1 means no size was styled, so the text view keeps its own size.
     */
    int textSize = -1;

    String fontName = "normal";

    int backgroundTint;

    /**
     * icon and text hold styled values only until useStyledAttributes hands them to the views and
     * clears them.
     */
    Drawable icon;

    String text;

    /**
     * The untinted drawable; getBackground returns it rather than the tinted one actually set on
     * the view.
     */
    Drawable background;

    int filterColor;

    /**
     * No AttributeSet here, so the styled fields are never pushed to the children.
     */
    public IconButton(Context context) {
        super(context);
        initViews(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        applyAttributes(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        applyAttributes(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
        applyAttributes(attrs);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this);
        ButterKnife.bind(this);

        // Tints the spinner white, whatever color its drawable carries.
        loadingIndicatorView.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.white),
                PorterDuff.Mode.SRC_IN);
    }

    private void applyAttributes(AttributeSet attrs) {
        Barber.style(this, attrs, flipboard.app.R.styleable.IconButton);
        useStyledAttributes();
    }

    /**
     * Applies the styled attribute values to the views.
     */
    private void useStyledAttributes() {
        applyBackgroundDrawable();
        setIcon(icon);
        icon = null;
        setText(text);
        text = null;
        setTextColor(textColor);
        if (textSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        textView.setAllCaps(textAllCaps);
        if (!isInEditMode()) {
            textView.setTypeface(FlipboardManager.INSTANCE.getTypefaceByName(fontName));
        }
    }

    private void applyBackgroundDrawable() {
        Drawable shapeDrawable = background;
        // A tint of 0 skips tinting, and 0 is the transparent fallback that attribute styling uses
        // when no tint is given.
        shapeDrawable = backgroundTint != 0 ? ColorFilterUtil.tintDrawable(shapeDrawable, backgroundTint) : shapeDrawable;
        shapeDrawable = ColorFilterUtil.applyPressedState(shapeDrawable, filterColor);
        // Before Lollipop, setting a background can replace the view's padding with the
        // drawable's, so the current padding is saved and put back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int l = getPaddingLeft();
            int t = getPaddingTop();
            int r = getPaddingRight();
            int b = getPaddingBottom();
            // Calls the superclass so that the override below does not store the tinted drawable
            // as background.
            super.setBackgroundDrawable(shapeDrawable);
            setPadding(l, t, r, b);
        } else {
            super.setBackgroundDrawable(shapeDrawable);
        }
    }

    public void setCenterIconAndTextTogether(boolean centerIconAndText) {
        if (this.centerIconAndText != centerIconAndText) {
            this.centerIconAndText = centerIconAndText;
            requestLayout();
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The identity check stops repeated calls with the same drawable from wrapping and tinting
        // it again.
        if (this.background != background) {
            this.background = background;
            applyBackgroundDrawable();
        }
    }

    @Override
    public Drawable getBackground() {
        return this.background;
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildView(iconView, widthMeasureSpec, heightMeasureSpec);

        // For example, an icon 24px wide with its margins gives widthLimit 48, or 24 when centred
        // together; that amount is treated as already used when the text is measured, and it is
        // added to the total width.
        int widthLimit = getOuterWidth(iconView);
        if(!centerIconAndText) {
            widthLimit *= 2; // reserve the icon's width on both sides of the text
        }
        measureChildWithMargins(textView, widthMeasureSpec, widthLimit, heightMeasureSpec, 0);
        measureChildView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec);
        int totalWidth = getOuterWidth(textView) + widthLimit;
        totalWidth += getPaddingLeft() + getPaddingRight();
        // Height ignores the loading group, so loading text taller than the icon and label does
        // not grow the button.
        int maxHeight = Math.max(getOuterHeight(iconView), getOuterHeight(textView));
        maxHeight += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentLeft = getPaddingLeft();
        int width = r - l - getPaddingRight();
        int parentTop = getPaddingTop();
        int height = b - t - getPaddingBottom();
        if(centerIconAndText) {
            int totalWidth = getOuterWidth(iconView) + getOuterWidth(textView);

            // Center the icon and text horizontally
            int left = parentLeft + (width - parentLeft - totalWidth) / 2;

            // Layout icon
            left += layoutHorizontal(iconView, left, parentTop, height, Gravity.CENTER_VERTICAL);

            // Layout text
            layoutHorizontal(textView, left, parentTop, height, Gravity.CENTER_VERTICAL);
        } else {
            layoutHorizontal(iconView, parentLeft, parentTop, height, Gravity.CENTER_VERTICAL);
            layoutInCenter(textView, parentLeft, parentTop, width, height);
        }
        layoutInCenter(loadingViewGroup, parentLeft, parentTop, width, height);
    }

    public final void showLoading(CharSequence message)  {
        // Clicks stay off while loading and are turned back on by hideLoading.
        setClickable(false);
        iconView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        loadingViewGroup.setVisibility(View.VISIBLE);
        AndroidUtil.setText(loadingTextView, message);
    }

    public final void hideLoading() {
        loadingViewGroup.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        setClickable(true);
    }
}

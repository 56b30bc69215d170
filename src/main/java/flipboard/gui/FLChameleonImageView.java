/*
 * Tints an image through a color filter chosen from the view's pressed, checked and enabled
 * states, and lets the view be checked like a checkbox. Colors come from XML attributes or the
 * setters, and each path ends in updateColors, which either clears the filter, fixes one filter,
 * or builds a ColorStateList. In the last case the filter is applied later, whenever
 * drawableStateChanged runs, so every state change (press, setChecked, enable) re-picks the color
 * from that list.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.toolbox.ColorFilterUtil;

/**
 * A subclass of {@link android.widget.ImageView} that changes color based on the pressed and checked states.
 */
public class FLChameleonImageView extends ImageView implements Checkable {

    /**
     * Spliced into the drawable state by onCreateDrawableState while checked, so the
     * ColorStateList entries that require state_checked can match.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    public int defaultColor = Color.GRAY;
    int pressedColor = Color.DKGRAY;
    /**
     * Field initializers run in order, so this copies GRAY from defaultColor; the next line
     * likewise copies DKGRAY.
     */
    public int checkedColor = defaultColor;
    int checkedPressedColor = pressedColor;
    /**
     * The has* flags tell updateColors whether a color was set on purpose; an unset pressed color
     * is derived from its unpressed color.
     */
    public boolean hasDefaultColor = false;
    public boolean hasPressedColor = false;
    public boolean hasCheckedPressedColor = false;
    /** Whether the icon is tinted at all ({@link #updateTint()} applies it). */
    public boolean tintDefault = false;
    /** Whether a pressed icon takes a color of its own; else it keeps its unpressed color. */
    public boolean tintPressed = true;
    /** Whether a checked icon takes a color of its own; else it keeps its unchecked color. */
    public boolean tintChecked = true;
    /** The color of a disabled icon (0: a disabled icon keeps its other colors). */
    public int disabledColor = 0;
    /**
     * Non-null only after updateColors has taken the multi-state branch; drawableStateChanged does
     * nothing while it is null.
     */
    private ColorStateList colorStateList;
    private boolean singleState = false;
    private boolean checked = false;

    public FLChameleonImageView(Context context) {
        super(context);
        updateColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        updateColors();
    }

    public FLChameleonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        updateColors();
    }

    /**
     * checkedColor is read after defaultColor so that an absent checkedColor falls back to the
     * default color just read.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView);

            singleState = attr.getBoolean(R.styleable.FLChameleonImageView_singleState, false);
            if (attr.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = attr.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor);
                hasDefaultColor = true;
            }
            if (attr.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = attr.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor);
                hasPressedColor = true;
            }
            checkedColor = attr.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor);
            if (attr.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = attr.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor);
                hasCheckedPressedColor = true;
            }
            attr.recycle();
        }
    }

    /**
     * Without a default color every tint is dropped. Single-state views get one fixed filter.
     * Otherwise missing pressed colors are derived and a state list is built.
     */
    public final void updateColors() {
        if (!hasDefaultColor) {
            colorStateList = null;
            hasDefaultColor = false;
            hasPressedColor = false;
            hasCheckedPressedColor = false;
            clearColorFilter();
        } else if (singleState) {
            setColorFilter(ColorFilterUtil.getColorFilter(defaultColor));
        } else {
            if (!hasPressedColor) {
                pressedColor = ColorFilterUtil.toPressedColor(defaultColor);
                hasPressedColor = true;
            }
            if (!hasCheckedPressedColor) {
                checkedPressedColor = ColorFilterUtil.toPressedColor(checkedColor);
                hasCheckedPressedColor = true;
            }
            // ColorStateList returns the first entry whose states all match, so the most specific
            // entries come first and the empty set catches everything left. A view both checked
            // and pressed matches the first row, not the second or third.
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_checked, android.R.attr.state_pressed},
                    new int[] {android.R.attr.state_checked},
                    new int[] {android.R.attr.state_pressed},
                    new int[] {}
            };
            int[] colors = new int[] {checkedPressedColor, checkedColor, pressedColor, defaultColor};
            if (disabledColor != 0) {
                int[][] withDisabled = new int[states.length + 1][];
                int[] colorsWithDisabled = new int[colors.length + 1];
                // A negated state matches when that state is absent, so this first entry wins for
                // any disabled view. A disabled checked view gets disabledColor, not checkedColor.
                withDisabled[0] = new int[] {-android.R.attr.state_enabled};
                colorsWithDisabled[0] = disabledColor;
                System.arraycopy(states, 0, withDisabled, 1, states.length);
                System.arraycopy(colors, 0, colorsWithDisabled, 1, colors.length);
                states = withDisabled;
                colors = colorsWithDisabled;
            }
            colorStateList = new ColorStateList(states, colors);
            // Rebuilds the drawable state, which ends in drawableStateChanged and applies the new
            // list's color at once.
            refreshDrawableState();
        }
    }

    /**
     * Applies {@link #tintDefault}, {@link #tintPressed}, {@link #tintChecked} and {@link #disabledColor} to the
     * icon's colors, starting from {@link #defaultColor}.
     */
    public final void updateTint() {
        // With tintDefault false, updateColors clears the filter and every other setting here has
        // no visible effect.
        hasDefaultColor = tintDefault;
        if (!tintChecked) {
            checkedColor = defaultColor;
        }
        // Clearing the flags makes updateColors derive pressed colors. Otherwise pressed colors
        // copy the unpressed ones, so a press shows no change.
        if (tintPressed) {
            hasPressedColor = false;
            hasCheckedPressedColor = false;
        } else {
            pressedColor = defaultColor;
            checkedPressedColor = checkedColor;
            hasPressedColor = true;
            hasCheckedPressedColor = true;
        }
        updateColors();
    }

    public void setDefaultColorResource(int colorRes) {
        setDefaultColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Also sets the checked color and clears the pressed flags, so all four colors follow this one
     * color and the pressed ones are derived.
     */
    public void setDefaultColor(int color) {
        defaultColor = color;
        hasDefaultColor = true;
        checkedColor = color;
        hasPressedColor = hasCheckedPressedColor = false;
        updateColors();
    }

    /**
     * All four colors count as explicit, so none are derived.
     */
    public final void setColors(int defaultColor, int checkedColor, int pressedColor, int checkedPressedColor) {
        this.defaultColor = defaultColor;
        hasDefaultColor = true;
        this.checkedColor = checkedColor;
        this.pressedColor = pressedColor;
        hasPressedColor = true;
        this.checkedPressedColor = checkedPressedColor;
        hasCheckedPressedColor = true;
        updateColors();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!singleState && colorStateList != null) {
            // Looks up the current drawable state in the list, falling back to defaultColor if no
            // entry matches.
            setColorFilter(ColorFilterUtil.getColorFilter(colorStateList.getColorForState(getDrawableState(), defaultColor)));
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Triggers onCreateDrawableState and then drawableStateChanged, so the tint follows the
        // new checked value.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}

/*
 * An ImageButton that holds a checked flag and exposes it as android's state_checked drawable
 * state, so state-list drawables can show a checked look. setChecked and toggle store the flag and
 * call refreshDrawableState. That call rebuilds the state through onCreateDrawableState, which
 * appends state_checked when the flag is set.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

public class FLToggleImageButton extends ImageButton implements Checkable {
    private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};
    boolean checked;

    public FLToggleImageButton(Context context) {
        super(context);
    }

    public FLToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw so the new drawable state shows.
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable dr) {
        super.setImageDrawable(dr);
        // A newly set drawable picks up the current checked state at once.
        refreshDrawableState();
    }
}

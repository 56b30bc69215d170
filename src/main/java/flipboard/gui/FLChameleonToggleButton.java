/*
 * Makes the chameleon image view act as a toggle button: every click flips its checked state, and
 * that change re-tints it through its state list.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link FLChameleonImageView} that toggles its checked state when clicked.
 */
public class FLChameleonToggleButton extends FLChameleonImageView {
    public FLChameleonToggleButton(Context context) {
        super(context);
        setupClickListener();
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs) {
        // Delegates with a defStyle of 0, so both XML paths share the setup below.
        this(context, attrs, 0);
    }

    public FLChameleonToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupClickListener();
    }

    /**
     * Installs the click listener, so any listener set later through setOnClickListener replaces
     * it and clicks no longer toggle.
     */
    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }
}

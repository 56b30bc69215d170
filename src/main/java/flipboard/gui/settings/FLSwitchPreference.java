/*
 * A check-box preference shown with the preference_switch widget layout. It keeps
 * FLCheckBoxPreference's help button and helpUrl styling. Every constructor swaps the widget
 * layout right after the parent constructor.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import flipboard.app.R;

public class FLSwitchPreference extends FLCheckBoxPreference {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Set after super, so Barber has already applied helpUrl by the time the widget layout
        // changes.
        setWidgetLayoutResource(R.layout.preference_switch);
    }

    public FLSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // FLCheckBoxPreference's three-argument constructor passes defStyleAttr on to Barber as
        // its defStyle.
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_switch);
    }

    public FLSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_switch);
    }

    public FLSwitchPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_switch);
    }
}

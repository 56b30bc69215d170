/*
 * A preference category header that applies the app typeface to its title. Below API 21 it also
 * forces the title to black, mixed-case text; from API 21 on, the theme's color and caps are left
 * as they are.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class FLPreferenceCategory extends PreferenceCategory {
    /**
     * This constructor relies on the four-argument super constructor, which exists only from API
     * 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLPreferenceCategory(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTypeface(FlipboardManager.getDefaultTypeface());
        // SDK_INT 21 is Lollipop, so a device on API 19 gets black, non-capitalized titles while
        // API 21+ keeps the theme styling.
        if (Build.VERSION.SDK_INT < 21) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            titleView.setAllCaps(false);
        }
    }
}

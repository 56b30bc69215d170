/*
 * A plain preference that can show a help button beside its title and can recolor the title.
 * Barber fills helpUrl and titleColor from XML. onCreateView then inserts the help_button layout
 * next to the title. On each bind, onBindView applies the typeface, an optional title color and
 * the button's visibility and click handler.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.util.HelpshiftHelper;

import io.sweers.barber.Barber;

public class FLPreference extends Preference {
    /**
     * Without attributes Barber is not called, so helpUrl stays null and titleColor stays -1.
     */
    public FLPreference(Context context) {
        super(context);
    }

    public FLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Barber.style(this, attrs, R.styleable.FLPreference);
    }

    public FLPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Barber.style(this, attrs, R.styleable.FLPreference, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Barber.style(this, attrs, R.styleable.FLPreference, defStyleAttr, defStyleRes);
    }

    protected String helpUrl;
    /**
     * -1 means "leave the theme's title color". Since -1 is also opaque white as an ARGB int, a
     * titleColor of opaque white is treated as unset.
     */
    protected int titleColor = -1;

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        View title = v.findViewById(android.R.id.title);
        ViewParent layout = title.getParent();
        // The button is inflated straight into the title's RelativeLayout parent; any other parent
        // type gets no button, and onBindView's null check covers that.
        if (layout instanceof RelativeLayout) {
            LayoutInflater.from(parent.getContext()).inflate(R.layout.help_button, (ViewGroup) layout);
        }
        return v;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(FlipboardManager.getDefaultTypeface());
        title.setSingleLine(false);
        title.setMaxLines(2);
        // Only a color read from XML overrides the title color; otherwise the theme color set by
        // super.onBindView stays.
        if (titleColor != -1) {
            title.setTextColor(titleColor);
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(FlipboardManager.getDefaultTypeface());
        View helpButton = view.findViewById(R.id.help_button);

        if (helpButton != null) {
            // null and "" both hide the button. The listener is cleared so a reused view cannot
            // open a previous section.
            if (TextUtils.isEmpty(helpUrl)) {
                helpButton.setVisibility(View.GONE);
                helpButton.setOnClickListener(null);
            } else {
                helpButton.setVisibility(View.VISIBLE);
                helpButton.setOnClickListener(helpClickListener);
            }
        }
    }

    /**
     * The cast requires the preference's context to be an Activity when the button is clicked.
     */
    final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpshiftHelper.showSection((Activity) getContext(), helpUrl);
        }
    };
}

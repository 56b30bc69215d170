/*
 * A check-box preference that can show a help button beside its title. Constructors that receive
 * attributes pass them to Barber, which fills helpUrl. onCreateView adds the help_button layout to
 * the title's RelativeLayout parent. onBindView styles the title and summary text, and it shows
 * that button only when helpUrl is non-empty. Tapping the button opens that section through
 * HelpshiftHelper.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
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

public class FLCheckBoxPreference extends CheckBoxPreference {
    protected String helpUrl;

    /**
     * The listener casts getContext() to Activity, so a click needs the preference to live in an
     * Activity context or it throws ClassCastException.
     */
    final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelpshiftHelper.showSection((Activity) getContext(), helpUrl);
        }
    };

    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Barber reads helpUrl from the styleable here, after super has built the base preference.
        Barber.style(this, attrs, R.styleable.FLCheckBoxPreference, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Barber.style(this, attrs, R.styleable.FLCheckBoxPreference, defStyleAttr, defStyleRes);
    }

    public FLCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Barber.style(this, attrs, R.styleable.FLCheckBoxPreference);
    }

    /**
     * No attributes means Barber is not called, so helpUrl stays null and onBindView hides the
     * help button.
     */
    public FLCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);
        View title = v.findViewById(android.R.id.title);
        // The button is only added when the title sits in a RelativeLayout; otherwise
        // findViewById(R.id.help_button) later returns null and onBindView skips it.
        ViewParent layout = title.getParent();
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
        // Together with setMaxLines(2), long titles wrap to a second line instead of being cut to
        // one.
        title.setSingleLine(false);
        title.setMaxLines(2);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(FlipboardManager.getDefaultTypeface());
        View helpButton = view.findViewById(R.id.help_button);

        if (helpButton != null) {
            // TextUtils.isEmpty treats null and "" alike. Clearing the listener stops a reused row
            // from opening the section of a previous binding.
            if (TextUtils.isEmpty(helpUrl)) {
                helpButton.setVisibility(View.GONE);
                helpButton.setOnClickListener(null);
            } else {
                helpButton.setVisibility(View.VISIBLE);
                helpButton.setOnClickListener(helpClickListener);
            }
        }
    }
}

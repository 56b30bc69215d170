package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;

/**
 * Asks for a numeric PIN and hands it back to the hosting activity as its result
 * ({@link #EXTRA_PIN}); a PIN shorter than {@link #PIN_LENGTH} digits is refused.
 */
public class PinFragment extends Fragment {

    public static final String EXTRA_PIN = "extra_pin";
    static final int PIN_LENGTH = 4;

    private EditText pinField;

    public static PinFragment newInstance() {
        return new PinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(getActivity());
        prompt.setText(R.string.pin_prompt);
        root.addView(prompt);

        pinField = new EditText(getActivity());
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        pinField.setGravity(Gravity.CENTER);
        pinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return submit();
            }
        });
        root.addView(pinField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** Returns the entered PIN to the activity, if it is complete. */
    boolean submit() {
        String pin = pinField.getText().toString();
        if (pin.length() < PIN_LENGTH) {
            pinField.setError(getString(R.string.pin_too_short));
            return true;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PIN, pin));
            activity.finish();
        }
        return true;
    }
}

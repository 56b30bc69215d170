/*
 * Builds a small PIN form in code and, when the keyboard's action key is pressed, compares the
 * trimmed text with the config's PIN list and shows the matching result string under the field.
 * The check is static and reads the config from FlipboardManager on each call, so a config change
 * between checks takes effect without rebuilding the view.
 */
package flipboard.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigSetting;
import flipboard.model.PinWrapper;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * The "pin validator" page (generic fragment type 18): checks a PIN typed by the user against the PINs that the
 * remote config lists ({@link ConfigSetting#Pins}) and tells whether it is one of them.
 */
public class PinFragment extends Fragment {

    private EditText pinField;
    private TextView resultView;

    public static PinFragment newInstance() {
        return new PinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is 24 density-independent pixels turned into pixels; at density 2.0 that is 48,
        // and the int cast drops any fraction, so density 1.33 gives 31.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(getActivity());
        prompt.setText(R.string.pin_prompt);
        root.addView(prompt);

        pinField = new EditText(getActivity());
        // The digits are masked, and the check runs only from the editor action below, never while
        // typing.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                showResult(isValidPin(pinField.getText().toString().trim()));
                // Returning true consumes every editor action, so the default handling of the done
                // action, which would close the keyboard, is skipped.
                return true;
            }
        });
        root.addView(pinField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        resultView = new TextView(getActivity());
        root.addView(resultView);
        return root;
    }

    /** Whether the PIN is one of the config's PINs. */
    static boolean isValidPin(String pin) {
        ConfigSetting config = FlipboardManager.INSTANCE.getConfigSetting();
        List<PinWrapper> pins = config != null ? config.Pins : null;
        // An empty PIN, a missing config or a missing list all give false; the caller passes
        // trimmed text, so pin is never null here. Matching is exact string equality, and null
        // entries are skipped.
        if (pins != null && pin.length() > 0) {
            for (PinWrapper wrapper : pins) {
                if (wrapper != null && pin.equals(wrapper.pin)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showResult(boolean valid) {
        resultView.setText(valid ? R.string.pin_valid : R.string.pin_invalid);
    }
}

/*
 * Shows an alert dialog whose body is a single text field, set up through setters before the
 * dialog is built. onCreateDialog inflates the field's layout into the inherited view slot, lets
 * the base class build the dialog around it, then applies each stored setting to the field.
 * Settings live in fields, so a dialog rebuilt from the same fragment gets them again.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.app.R;
import flipboard.gui.FLEditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextDialogFragment extends FLAlertDialogFragment {
    /**
     * Null until onCreateDialog and again after onDestroyView, so getEditText returns null outside
     * the dialog's view lifetime.
     */
    private FLEditText editText = null;
    /**
     * Here and for maxCharacters and maxLines, -1 means leave the field's own default.
     */
    private int inputType = -1;
    private int maxCharacters = -1;
    private boolean singleLine = false;
    private CharSequence defaultText = null;
    private CharSequence hint = null;
    private List<METValidator> validators = new ArrayList<>();
    private int maxLines = -1;

    public final FLEditText getEditText() {
        return this.editText;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before super.onCreateDialog, which adds this.view as the dialog's custom view
        // when no layout resource is set.
        this.view = View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        this.editText = (FLEditText) this.view.findViewById(R.id.editText);
        FLAlertDialog dialog = (FLAlertDialog) super.onCreateDialog(savedInstanceState);
        if (this.inputType != -1) {
            this.editText.setRawInputType(this.inputType);
        }
        if (this.maxCharacters != -1) {
            this.editText.setMaxCharacters(this.maxCharacters);
        }
        this.editText.setSingleLine(this.singleLine);
        if (this.hint != null) {
            this.editText.setHint(this.hint);
        }
        if (this.defaultText != null) {
            this.editText.setText(this.defaultText);
            // The cursor goes after the default text, e.g. "abc" puts it at 3.
            this.editText.setSelection(this.defaultText.length());
        }
        if (!this.validators.isEmpty()) {
            for (METValidator validator : this.validators) {
                this.editText.addValidator(validator);
            }
        }
        if (this.maxLines != -1) {
            this.editText.setMaxLines(this.maxLines);
        }
        return dialog;
    }

    public final void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public final void limitTo140Characters() {
        this.maxCharacters = 140;
    }

    public final void enableSingleLine() {
        this.singleLine = true;
    }

    public final void setDefaultText(CharSequence defaultText) {
        this.defaultText = defaultText;
    }

    public final void addValidator(METValidator validator) {
        this.validators.add(validator);
    }

    public final void limitToEightLines() {
        this.maxLines = 8;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.editText = null;
    }
}

/*
 * Gives empty bodies for both item-selection callbacks, so a subclass overrides only the one it
 * needs.
 */
package flipboard.gui;

import android.view.View;
import android.widget.AdapterView;

public abstract class AdapterViewOnItemSelectedListenerAdapter implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

/*
 * Builds the empty-magazine screen in code rather than from a layout: a vertical, centred column
 * that holds an icon, a title and a message, padded on all sides by the item_space dimension. Each
 * child is sized to its content, so the column's gravity is what centres them on the screen.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;

/**
 * Shown in place of a magazine that has no items yet: an empty magazine icon and a line telling how to fill it.
 */
public class EmptyMagazineFragment extends FlipboardFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // getDimensionPixelSize turns the dimension into whole pixels for the current density, and
        // the same value pads all four sides.
        int padding = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        layout.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(inflater.getContext());
        icon.setImageResource(R.drawable.ic_empty_magazine);
        layout.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(inflater.getContext());
        // The text view's own gravity centres its lines inside it, while the layout's gravity only
        // centres the view's box, so a title that wraps onto several lines needs both.
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.empty_magazine_title);
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(inflater.getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.empty_magazine_message);
        layout.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}

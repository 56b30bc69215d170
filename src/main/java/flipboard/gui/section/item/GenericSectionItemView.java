/*
 * Wraps a view inflated from any layout id so it can act as a section view holder that carries no
 * item data. Every holder method is either empty or returns a fixed default.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Generic view, can be used for any layout
 */
public class GenericSectionItemView implements SectionViewHolder {
    final View view;

    public GenericSectionItemView(Context context, ViewGroup parent, int layoutId) {
        // With attachToRoot false, the parent supplies layout params during inflation but the view
        // is not added to it.
        this.view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public final void bind(Section s, FeedItem item) {

    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int id, View.OnClickListener clickListener) {

    }

    @Override
    public final boolean setContentTopPadding(int padding) {
        return false;
    }

    @Override
    public final boolean isSticky() {
        // Reports false, unlike AudioView, which reports true.
        return false;
    }
}

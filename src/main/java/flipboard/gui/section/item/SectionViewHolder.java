package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * Contract for views shown as items in a section; getView returns the view to attach.
 */
public interface SectionViewHolder {
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    boolean isSticky();

    View getView();

    /**
     * Returns null when no view matches actionTag.
     */
    View getActionView(int actionTag);

    /**
     * @param actionTag A unique int identifier specified by subclasses to specify the type
     *                  of view to retrieve.
     */
    void setActionClickListener(int actionTag, View.OnClickListener listener);

    /**
     * Gives the held view an opportunity to apply a top padding.
     *
     * @return true if the view was able to incorporate topPadding, false if view did not support it.
     */
    boolean setContentTopPadding(int topPadding);
}

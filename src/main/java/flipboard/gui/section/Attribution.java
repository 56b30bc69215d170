/*
 * Contract for an author-attribution view: it can be measured, laid out, shown or hidden like a
 * view, bound to a section and feed item, and recolored for inverted backgrounds.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface Attribution {

    void setId(int sectionsAttributionElement);

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    int getMeasuredWidth();

    int getMeasuredHeight();

    void setVisibility(int visibility);

    void layout(int left, int top, int right, int bottom);

    void bind(Section section, FeedItem feedItem);

    void setInverted(boolean contrastedAttributionColor);
}

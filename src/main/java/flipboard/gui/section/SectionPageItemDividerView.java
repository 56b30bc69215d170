/*
 * Draws thin divider lines between the item views of one section page. setPageData stores the
 * template, feed items and view holders, then invalidates the view. onDraw pairs each view holder
 * with the template area at the same index and draws a right or bottom line only where that area
 * stops short of the page's far edge. setSubViewsOrientation chooses which orientation's areas and
 * coordinates are read, so it needs to be set before drawing.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;

import java.util.List;

public class SectionPageItemDividerView extends View {
    private SectionPageTemplate template;
    private boolean horizontal;
    private List<SectionViewHolder> viewHolders;
    private boolean skipAllItems;
    private List<FeedItem> feedItems;
    /**
     * A stroke width of 0 draws hairlines that are one pixel wide whatever the canvas scale.
     */
    private Paint paint = new Paint();

    public SectionPageItemDividerView(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.divider_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0f);
    }

    protected void setSubViewsOrientation(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        // Holder i is paired with template area i, so the template needs at least as many areas as
        // there are view holders.
        for (int i = 0; i < viewHolders.size(); i++) {
            SectionPageTemplate.Area area = template.getAreas(horizontal).get(i);
            View view = viewHolders.get(i).getView();

            // On phones with more than one feed item, every area is skipped when skipAllItems is
            // set or the first feed item is an image or video.
            if (feedItems != null && feedItems.size() > 1) {
                FeedItem feedItem = this.feedItems.get(0);
                if (FlipboardApplication.instance.isPhone() && (skipAllItems || feedItem.isImage() || feedItem.isVideo())) {
                    continue;
                }
            }

            float y = area.getY(horizontal);
            float x = area.getX(horizontal);
            float right = roundValue(x + area.getWidth(horizontal));
            int left = view.getLeft();
            int right2 = view.getRight();
            int top = view.getTop();
            float bottom = roundValue(y + area.getHeight(horizontal));
            int bottom2 = view.getBottom();
            // Area coordinates are page fractions, so a rounded right edge below 1 means another
            // area lies to the right. For example, x 0.5 plus width 0.5 gives 1.0 and no vertical
            // line.
            if (right < 1.0f) {
                canvas.drawLine(right2, top, right2, bottom2, paint);
            }
            if (bottom < 1.0f) {
                // The line is inset by padding on the left only when the area starts at x 0, and
                // on the right only when the area reaches the right edge.
                canvas.drawLine((x > 0.0f ? 0 : padding) + left, bottom2, right2 - (right < 1.0f ? 0 : padding), bottom2, paint);
            }
        }
    }

    /**
     * Rounds to three decimals so that float sums land on exact edges; for example, 0.9999 becomes
     * 999.9, which rounds to 1000, then divides back to 1.0.
     */
    private static float roundValue(float value) {
        int r = (int) Math.pow(10.0d, 3.0d);
        return ((float) Math.round(r * value)) / r;
    }

    public final void setPageData(SectionPageTemplate template, List<FeedItem> feedItems, List<SectionViewHolder> viewHolders, boolean skipAllItems) {
        this.template = template;
        this.feedItems = feedItems;
        this.viewHolders = viewHolders;
        this.skipAllItems = skipAllItems;
        invalidate();
    }
}

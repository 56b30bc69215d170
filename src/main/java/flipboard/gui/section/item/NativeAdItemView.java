/*
 * Wraps another SectionViewHolder below a sponsor line. setChildView adds the child's view to fill
 * the remaining height, and bind shows the sponsor text and hands the item the ad refers to on to
 * the child. Action view lookups and click listeners are forwarded to the child when one is set;
 * otherwise they return null or do nothing. setChildView must come before bind for the child to
 * receive the advertised item.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;

/**
 * A native ad: a "sponsored by" line above the view of the item the ad refers to.
 */
public class NativeAdItemView extends LinearLayout implements SectionViewHolder {
    private FeedItem item;
    private TextView sponsorView;
    private SectionViewHolder childViewHolder;

    public NativeAdItemView(Context context) {
        super(context);
    }

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(VERTICAL);
        sponsorView = (TextView) findViewById(R.id.native_ad_sponsor);
    }

    /**
     * Sets the view that shows the advertised item, below the sponsor line.
     */
    public void setChildView(SectionViewHolder childViewHolder) {
        this.childViewHolder = childViewHolder;
        // Height 0 with weight 1 in this vertical layout gives the child all the height left after
        // the sponsor line.
        addView(childViewHolder.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        FeedItem advertised = item.getRefersTo();
        // The sponsor name is the advertised item's author, else the ad item's own author; with
        // neither, null is passed on instead of a formatted string.
        String sponsor = advertised != null ? advertised.getAuthorDisplayName() : null;
        if (sponsor == null) {
            sponsor = item.getAuthorDisplayName();
        }
        AndroidUtil.setTextOrHide(sponsorView, sponsor != null ? getResources().getString(R.string.sponsored_by_format, sponsor) : null);
        // With no child yet, or no referred item, only the sponsor line is updated.
        if (childViewHolder != null && advertised != null) {
            childViewHolder.bind(section, advertised);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public View getActionView(int actionTag) {
        return childViewHolder != null ? childViewHolder.getActionView(actionTag) : null;
    }

    @Override
    public void setActionClickListener(int actionTag, OnClickListener listener) {
        if (childViewHolder != null) {
            childViewHolder.setActionClickListener(actionTag, listener);
        }
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}

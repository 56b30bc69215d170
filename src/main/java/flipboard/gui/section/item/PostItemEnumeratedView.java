/*
 * Shows one ranked post: setNumber writes its rank, and bind fills the title, excerpt, source
 * domain and image from the item's primary item. The five child views are found in
 * onFinishInflate, so both methods need the view inflated from a layout holding those ids. bind
 * leaves the rank untouched, so callers must set it separately for each position. Action lookups
 * return null and listeners are ignored.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

/**
 * A post in a numbered section (a ranked list): its rank, title, excerpt, source and image.
 */
public class PostItemEnumeratedView extends LinearLayout implements SectionViewHolder {
    private FeedItem item;
    private TextView numberView;
    private TextView titleView;
    private TextView excerptView;
    private TextView sourceView;
    private FLMediaView imageView;

    public PostItemEnumeratedView(Context context) {
        super(context);
    }

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        numberView = (TextView) findViewById(R.id.numbered_post_number);
        titleView = (TextView) findViewById(R.id.numbered_post_title);
        excerptView = (TextView) findViewById(R.id.numbered_post_excerpt);
        sourceView = (TextView) findViewById(R.id.numbered_post_source);
        imageView = (FLMediaView) findViewById(R.id.numbered_post_image);
    }

    /**
     * @param position the item's position in the section, starting at 0; shown counting from 1
     */
    public void setNumber(int position) {
        // Position 0 shows 1, position 9 shows 10.
        numberView.setText(String.valueOf(position + 1));
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        // Text and image come from the primary item, while getItem still returns the item passed
        // in.
        FeedItem post = item.getPrimaryItem();
        AndroidUtil.setTextOrHide(titleView, post.getTitle());
        AndroidUtil.setTextOrHide(excerptView, post.getStrippedExcerptText());
        AndroidUtil.setTextOrHide(sourceView, post.getSourceDomain());
        Image image = post.getAvailableImage();
        // Visibility is set on both branches, so a view reused for a post without a valid image
        // URL does not keep the previous visibility.
        if (image != null && image.hasValidUrl()) {
            imageView.setVisibility(VISIBLE);
            Load.createLoader(getContext()).loadImage(image).intoMediaView(imageView);
        } else {
            imageView.setVisibility(GONE);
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
        return null;
    }

    @Override
    public void setActionClickListener(int actionTag, OnClickListener listener) {
        // No action buttons on a numbered post
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        // Replaces only the top padding; the other three sides keep their current values.
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}

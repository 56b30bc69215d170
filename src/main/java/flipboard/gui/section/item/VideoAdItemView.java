package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.Load;

/**
 * A promoted video: its preview image with a play badge, its title and the sponsor. Shown on the ad's own background
 * colour unless it is blended into a page holding other items.
 */
public class VideoAdItemView extends FrameLayout implements SectionViewHolder {
    private FeedItem item;
    private FLMediaView previewView;
    private TextView titleView;
    private TextView sponsorView;
    private boolean blend;

    public VideoAdItemView(Context context) {
        super(context);
    }

    public VideoAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewView = (FLMediaView) findViewById(R.id.video_ad_preview);
        titleView = (TextView) findViewById(R.id.video_ad_title);
        sponsorView = (TextView) findViewById(R.id.video_ad_sponsor);
    }

    /**
     * @param blend true to drop the ad's own background colour, when it shares a page with other items
     */
    public void setBlend(boolean blend) {
        this.blend = blend;
        applyBackground();
    }

    /**
     * Shows the promoted video {@code item}, e.g. as a page inserted into an article.
     */
    public void setAdItem(Section section, FeedItem item) {
        bind(section, item);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        AndroidUtil.setTextOrHide(titleView, item.getTitle());
        AndroidUtil.setTextOrHide(sponsorView, item.getAuthorDisplayName());
        Image image = item.getAvailableImage();
        if (image != null && image.hasValidUrl()) {
            previewView.setVisibility(VISIBLE);
            Load.createLoader(getContext()).loadImage(image).intoMediaView(previewView);
        } else {
            previewView.setVisibility(GONE);
        }
        applyBackground();
    }

    private void applyBackground() {
        if (blend || item == null || item.getBackgroundColor() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(ColorFilterUtil.parseHexColor(item.getBackgroundColor()));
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
        // A video ad has no action buttons
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        return false;
    }
}

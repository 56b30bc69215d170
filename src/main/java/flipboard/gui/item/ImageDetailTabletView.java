/*
 * Tablet photo detail that shows an item's image, title, subtitle and, for videos, a play button,
 * and wires up the social bar. onFinishInflate looks up the child views, so setItem works only
 * after inflation; setItem then fills those views from the item.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLTextIntf;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.util.Load;

/**
 * Item detail view used for photo viewing in tablet mode.
 */
public class ImageDetailTabletView extends FLRelativeLayout implements DetailView {
    private FeedItem item;

    private FLMediaView imageView;
    private FLTextIntf titleView;
    private FLTextIntf subtitleView;
    private ImageButton videoButton;

    String itemTitle;

    public ImageDetailTabletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        this.item = item;

        String title = null;
        if (item != null && item.getTitle() != null) {
            title = item.getTitle();
        }
        this.itemTitle = title;

        // From here on item is dereferenced directly, so a non-null item is required.
        Load.createLoader(imageView.getContext()).load(item.getAvailableImage()).into(imageView);

        titleView.setText(itemTitle);

        // The item is stored as a tag on the image and on the video button, so code holding only
        // the view can get it back with getTag.
        imageView.setTag(item);
        subtitleView.setText(ItemDisplayUtil.getSubtitle(item));

        // Visibility is only ever set to VISIBLE here; for a non-video item the button keeps
        // whatever visibility it already had.
        if (item.isVideo()) {
            videoButton.setVisibility(VISIBLE);
            videoButton.setTag(item);
        }

        // The context is cast to DetailActivity, so any other context fails here.
        DetailActivity.setupSocialBar(this, item, (DetailActivity) getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = (FLMediaView) findViewById(R.id.image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        titleView = (FLTextIntf) findViewById(R.id.title);
        subtitleView = (FLTextIntf) findViewById(R.id.subtitleView_2);
        videoButton = (ImageButton) findViewById(R.id.videoButton);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}

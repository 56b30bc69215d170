/*
 * Shows a video item's preview image, title and source name, and sets up the social bar through
 * DetailActivity. Child views are looked up in onFinishInflate, so setItem works only on an
 * inflated instance. setItem tags the image and action views with the item.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLTextIntf;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.util.Load;

public class VideoDetailView extends FLRelativeLayout implements DetailView {
    private FLMediaView imageView;
    private View actionView;
    private FLTextIntf titleView;
    private FLTextIntf infoView;
    String title;
    private FeedItem item;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        this.item = item;
        this.title = (item != null && item.getTitle() != null) ? item.getTitle() : null;

        // The title line tolerates a null item, but this line and the ones below dereference it,
        // so setItem needs a non-null item.
        Load.with(getContext()).load(item.getAvailableImage()).into(imageView);

        titleView.setText(this.title);

        imageView.setTag(item);
        actionView.setTag(item);
        infoView.setText(ItemDisplayUtil.getSourceName(item));

        // The context must be a DetailActivity here; the cast throws ClassCastException otherwise.
        DetailActivity.setupSocialBar(this, item, (DetailActivity)getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The image is set to FIT_CENTER once here, so the whole preview shows without cropping
        // for every item bound later.
        imageView = (FLMediaView) findViewById(R.id.image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLTextIntf) findViewById(R.id.title);
        infoView = (FLTextIntf) findViewById(R.id.subtitleView_2);
        actionView = findViewById(R.id.videoButton);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

}

/*
 * Arranges image views in slots taken from an ImageGroup layout. Each slot's offsets and size are
 * fractions of the group's own width and height. setImages rebuilds all children from scratch,
 * keeps a prefix of the given images, and for each one either starts a load or sets the image's
 * own drawable. onMeasure sizes each child to its slot minus spacing, and onLayout places it at
 * the matching offset plus the same spacing, so the two must stay in step.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.app.flipping.FlipUtil;
import flipboard.model.Image;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class FLMediaViewGroup extends ViewGroup implements FLViewIntf {

    /**
     * Gap in pixels taken from the right and bottom slots. onLayout adds it back to their left and
     * top offsets.
     */
    private final int spacing;
    /**
     * Placeholder shared by every load started in setImages.
     */
    private final Drawable placeholder;
    /**
     * Children in the same order as imageGroup.images, so index i in each list refers to the same
     * image.
     */
    private final List<FLMediaView> mediaViews = new ArrayList<>();
    private final ImageGroup imageGroup = new ImageGroup();
    private OnClickListener clickListener;
    private OnLongClickListener longClickListener;
    /**
     * Flip state handed to children created by later setImages calls.
     */
    private boolean animating;

    public FLMediaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        spacing = res.getDimensionPixelSize(R.dimen.image_spacing);
        placeholder = ResourcesCompat.getDrawable(res, R.color.placeholder_gray, null);
    }

    public FLMediaViewGroup(final Context c, final FLMediaViewGroup source) {
        super(c);
        this.spacing = source.spacing;
        this.placeholder = source.placeholder;
        // The copy takes the source's spacing and placeholder and rebuilds its children from the
        // source's kept images and listeners.
        setImages(source.imageGroup.images, source.clickListener, source.longClickListener);
    }

    /**
     * Changes the given images.
     *
     * @param images
     * @param onClickListener
     */
    public final void setImages(final List<Image> images, final OnClickListener onClickListener, final OnLongClickListener onLongClickListener) {
        // clear out the existing views
        mediaViews.clear();
        clickListener = onClickListener;
        longClickListener = onLongClickListener;
        removeAllViews();

        // update the imageGroup
        imageGroup.images.clear();
        // Two images keep only the first. More than four keep the first four, so six become four.
        // One, three or four are kept as they are. A null or empty list leaves no children.
        if (images != null && !images.isEmpty()) {
            if (images.size() == 2) {
                // special-case for 2 images - just show the first one
                imageGroup.images.add(images.get(0));
            } else if (images.size() > 4) {
                // show at most 4 images
                imageGroup.images.addAll(images.subList(0, 4));
            } else {
                // add the images
                imageGroup.images.addAll(images);
            }
            // set the layout
            imageGroup.layout = ImageGroup.layoutFor(imageGroup.images.size(), imageGroup.images.get(0).isLandscape());
        }

        // One FLMediaView is made per kept image, with the caller's click and long-click listeners
        // on each.
        for (int i = 0, size = imageGroup.size(); i < size; i++) {
            FLMediaView mediaView = new FLMediaView(getContext());
            mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.image_foreground, null));
            mediaView.setOnClickListener(onClickListener);
            mediaView.setOnLongClickListener(onLongClickListener);
            addView(mediaView);
            mediaViews.add(mediaView);
            Image image = imageGroup.images.get(i);
            // Images marked noCrop are fitted whole instead of centre-cropped.
            if (image.noCrop()) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The original size feeds FLMediaView's aspect-ratio measure.
            mediaView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            FlipUtil.setFlipping(mediaView, animating);
            if (image.hasValidUrl()) {
                // Index i of the caller's list is the same image as kept entry i, because the kept
                // entries are always a prefix of that list.
                Load.createLoader(getContext()).placeholder(placeholder).loadImage(images.get(i)).intoMediaView(mediaView);
            } else {
                mediaView.setDrawable(image.getDrawable());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int numImages = imageGroup.size();
        // With one image, the child gets the group's own specs so it keeps its aspect ratio, and
        // the group takes the child's size.
        if (numImages == 1) {
            View child = mediaViews.get(0);
            child.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        } else {
            for (int i = 0; i < numImages; i++) {
                // size each view to its share of the group, leaving spacing on sides that don't touch the top or left edge
                ImageGroup.ImageLayout layout = imageGroup.getImageLayout(i);
                // Each slot's size is its fraction of the spec size, clipped to the space left
                // after its offset, then reduced by spacing if it is not at the left or top edge.
                // For example, width 1000, left 0.5, width 0.5 and spacing 8 give 500 - 8 = 492.
                int specWidth = (int) (layout.width * widthSize);
                int specHeight = (int) (layout.height * heightSize);

                int currentXSize = (int) (layout.left * widthSize);
                int currentYSize = (int) (layout.top * heightSize);

                specWidth = Math.min(widthSize - currentXSize, specWidth);
                specHeight = Math.min(heightSize - currentYSize, specHeight);

                if (layout.left > 0) {
                    specWidth -= spacing;
                }
                if (layout.top > 0) {
                    specHeight -= spacing;
                }

                mediaViews.get(i).measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));

            }
            // With several images, the group takes the spec sizes as they are, whatever the mode.
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        for (int i = 0, size = imageGroup.size(); i < size; i++) {
            View child = mediaViews.get(i);
            ImageGroup.ImageLayout layout = imageGroup.getImageLayout(i);
            int childLeft = (int) (layout.left * width);
            // Adding spacing here matches the subtraction in onMeasure. In the example above the
            // child starts at 508 and ends at 1000.
            if (layout.left > 0) {
                childLeft += spacing;
            }

            int childTop = (int) (layout.top * height);
            if (layout.top > 0) {
                childTop += spacing;
            }

            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    @Override
    public final void setFlipping(final boolean animating) {
        // Existing children keep their flip state. Only children created by a later setImages get
        // the new value.
        this.animating = animating;
    }
}

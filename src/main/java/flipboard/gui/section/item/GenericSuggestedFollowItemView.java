/*
 * Shows a pagebox of follow suggestions, building one cell per suggestion in code. bind only keeps
 * the feed item for getItem; the content comes from setPagebox. setPagebox sets the title, removes
 * the cells from any earlier call, then adds an image and a name for each suggestion. It also adds
 * a FollowButton when the suggestion links to a section with a remote id. The two child views are
 * found in onFinishInflate, so the view must be inflated from a layout holding both ids before
 * setPagebox is called.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

import java.util.List;

/**
 * A pagebox suggesting sections or people to follow: its title, then a row of suggestions, each with its image, its
 * name and a follow button.
 */
public class GenericSuggestedFollowItemView extends LinearLayout implements PageboxView {
    private FeedItem item;
    private TextView titleView;
    private LinearLayout itemsView;

    public GenericSuggestedFollowItemView(Context context) {
        super(context);
    }

    public GenericSuggestedFollowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.suggested_follow_title);
        itemsView = (LinearLayout) findViewById(R.id.suggested_follow_items);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        AndroidUtil.setTextOrHide(titleView, pagebox.title);
        // Cleared before the null check, so a pagebox whose items list is null leaves no cells
        // rather than the previous suggestions.
        itemsView.removeAllViews();
        List<FeedItem> items = pagebox.items;
        if (items == null) {
            return;
        }
        // 64 dp in pixels, for example 192 at a density of 3.0; each name view is twice that wide,
        // 384 px.
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        int spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        for (FeedItem suggestion : items) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(spacing, spacing, spacing, spacing);
            // The cell carries its suggestion as tag, so the suggestion can be read back from the
            // cell view.
            cell.setTag(suggestion);

            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Image image = suggestion.getAvailableImage();
            // Without a valid image URL the ImageView is still added, empty, so every cell keeps
            // the same image-sized slot.
            if (image != null && image.hasValidUrl()) {
                Load.createLoader(getContext()).loadImage(image).intoImageView(imageView);
            }
            cell.addView(imageView, new LayoutParams(imageSize, imageSize));

            TextView nameView = new TextView(getContext());
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
            nameView.setMaxLines(2);
            nameView.setText(suggestion.getTitle());
            cell.addView(nameView, new LayoutParams(imageSize * 2, ViewGroup.LayoutParams.WRAP_CONTENT));

            FeedSectionLink link = sectionLinkOf(suggestion);
            // A suggestion without a section link, or whose link has no remote id, gets no follow
            // button.
            if (link != null && link.remoteid != null) {
                FollowButton followButton = new FollowButton(getContext());
                followButton.setFrom("pagebox");
                followButton.setSection(new Section(link));
                cell.addView(followButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            itemsView.addView(cell);
        }
    }

    /**
     * Takes the first of the item's section links, and falls back to the author's section link
     * when that list is null or empty; the caller checks the result for null.
     */
    private static FeedSectionLink sectionLinkOf(FeedItem suggestion) {
        List<FeedSectionLink> links = suggestion.getSectionLinks();
        if (links != null && !links.isEmpty()) {
            return links.get(0);
        }
        return suggestion.getAuthorSectionLink();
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
        // The suggestions carry their own follow buttons
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}

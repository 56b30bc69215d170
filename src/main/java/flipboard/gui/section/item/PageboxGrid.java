/*
 * Lays out a pagebox's child items as a grid of fixed-size tiles under an optional title and
 * description header. bind stores the feed item, and setPagebox inflates one tagged tile per child
 * and adds it as a child view. onMeasure fits as many whole rows and columns as the space allows
 * and hides the surplus tiles. onLayout then places the header and flows the visible tiles left to
 * right, wrapping by the column count from the last measure pass, so measure must run before
 * layout.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.app.R;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class PageboxGrid extends ViewGroup implements PageboxView {
    FeedItem item;
    FLTextView descriptionView;
    FLTextView titleView;
    View header;

    /**
     * Tiles in the order they were added; index order decides each tile's grid position and which
     * tiles are hidden when space runs out.
     */
    private List<View> tiles = new ArrayList<>(10);
    private final int tileWidth = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_tile_width);
    private int tileHeight = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_tile_height);
    private final int gap = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_gap);
    /**
     * Written by onMeasure and read by onLayout to decide where rows wrap.
     */
    private int columnCount;

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // ButterKnife binding fills the header, title and description fields, which onMeasure and
        // onLayout read without null checks.
        ButterKnife.bind(this);
    }

    @Override public final void bind(Section section, FeedItem pageboxSection) {
        this.item = pageboxSection;
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    @Override public final boolean setContentTopPadding(int contentTopPadding) {
        return false;
    }

    @Override public final View getActionView(int subview) {
        return null;
    }

    @Override public final void setActionClickListener(int subview, View.OnClickListener listener) {
        // Nothing, this grid doesn't have action views
    }

    @Override public final boolean isSticky() {
        return false;
    }

    /**
     * Each call appends new tiles to the existing list and child views; nothing is removed first.
     */
    @Override public void setPagebox(SidebarGroup item) {
        AndroidUtil.setTextOrHide(titleView, item.title);
        AndroidUtil.setTextOrHide(descriptionView, item.description);

        for (Object childObj : item.items) {
            FeedItem child = (FeedItem) childObj;
            child.setSidebarType("pageboxGrid");
            View tile = View.inflate(getContext(), R.layout.item_pagebox_grid_tile, null);
            FLTextView titleText = (FLTextView) tile.findViewById(R.id.title);
            FLMediaView imageView = (FLMediaView) tile.findViewById(R.id.image);

            titleText.setText(child.getTitle());

            Image image = child.getCoverImage();
            // Tiles whose cover image is missing or has no valid URL get no image load at all.
            if (image != null && image.hasValidUrl()) {
                Load.createLoader(getContext()).load(image).into(imageView);
            }

            // The child item is kept as the tile's tag, so code handling the tile can read its
            // FeedItem back from the view.
            tile.setTag(child);
            if (child.getSponsored()) {
                tile.findViewById(R.id.sponsored_label).setVisibility(VISIBLE);
            }

            tiles.add(tile);
            addView(tile);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid takes whatever size the parent offers, whatever the spec mode, and then splits
        // the padded interior between header and tiles.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        width -= getPaddingLeft() + getPaddingRight();
        height -= getPaddingTop() + getPaddingBottom();

        // Height left for the tiles once the header is accounted for
        int tilesHeight = height;
        // The header is measured at its natural height only when the title or description is
        // showing; otherwise the tiles get the full height.
        if (titleView.getVisibility() == VISIBLE || descriptionView.getVisibility() == VISIBLE) {
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            tilesHeight -= header.getMeasuredHeight();
        }

        // Whole tiles per row and column, at least one each. E.g. width 700, tile width 200 and
        // gap 20 give 700/220 = 3 columns, stretched to (700 - 40)/3 = 220. Height 500, tile
        // height 150 and gap 20 give 2 rows of (500 - 20)/2 = 240.
        columnCount = Math.max(1, width / (tileWidth + gap));
        int rowCount = Math.max(1, tilesHeight / (tileHeight + gap));
        int adjustedTileWidth = (width - ((columnCount - 1) * gap)) / columnCount;
        int adjustedTileHeight = (tilesHeight - ((rowCount - 1) * gap)) / rowCount;
        int tileWidthSpec = MeasureSpec.makeMeasureSpec(adjustedTileWidth, MeasureSpec.EXACTLY);
        int tileHeightSpec = MeasureSpec.makeMeasureSpec(adjustedTileHeight, MeasureSpec.EXACTLY);
        // Tiles beyond rows times columns are set GONE; 3 columns and 2 rows show the first 6 of
        // 10 tiles.
        int itemLimit = Math.min(columnCount * rowCount, tiles.size());

        for (int index = 0; index < tiles.size(); index++) {
            View subview = tiles.get(index);
            if (index < itemLimit) {
                subview.setVisibility(VISIBLE);
                subview.measure(tileWidthSpec, tileHeightSpec);
            } else {
                subview.setVisibility(GONE);
            }
        }

        // The header is remeasured to exactly the height the tile rows leave over, absorbing the
        // rounding remainder. With height 600 and two 240-pixel rows plus a 20-pixel gap, it gets
        // 100.
        if (header.getMeasuredHeight() > 0) {
            int usedTileHeight = rowCount * adjustedTileHeight + (rowCount - 1) * gap;
            int usedHeight = height - usedTileHeight;
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        left = getPaddingLeft();
        top = getPaddingTop();

        // A header measured at zero height is skipped, and the tiles start at the top padding.
        if (header.getMeasuredHeight() != 0) {
            header.layout(left, top, left + header.getMeasuredWidth(), top + header.getMeasuredHeight());
            top += header.getMeasuredHeight();
        }
        for (int index = 0; index < tiles.size(); index++) {
            View subview = tiles.get(index);
            if (subview.getVisibility() == VISIBLE) {
                subview.layout(left, top, left + subview.getMeasuredWidth(), top + subview.getMeasuredHeight());
                // Visible tiles are always the first itemLimit indices, so the raw index is the
                // grid position. After every columnCount-th tile the cursor returns to the left
                // padding and moves down one tile height plus the gap.
                if ((index + 1) % columnCount == 0) {
                    left = getPaddingLeft();
                    top += gap + subview.getMeasuredHeight();
                } else {
                    left += gap + subview.getMeasuredWidth();
                }
            }
        }
    }
}

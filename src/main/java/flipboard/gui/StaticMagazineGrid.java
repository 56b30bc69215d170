/*
 * Shows a non-scrolling grid of up to maxRows × 3 magazine tiles, laid out as squares in three
 * columns. Both setMagazines and setMaxRows go through bindTiles, which throws away every child
 * tile, builds new ones from the stored list and then asks for a new layout. onMeasure derives one
 * square tile size from the width it is given, and onLayout places the tiles row by row with that
 * size. Each tile carries its Magazine as its view tag, which onClick reads back to open the
 * matching section.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of magazine tiles that doesn't scroll: it shows as many magazines as fit in its rows.
 * Tapping a tile opens that magazine.
 */
public class StaticMagazineGrid extends ViewGroup implements View.OnClickListener {

    /**
     * Used by the tile cap in bindTiles, by the tile size and row count in onMeasure, and by the
     * column and row of each tile in onLayout.
     */
    private static final int COLUMNS = 3;

    /**
     * A list owned by this view, so later changes to the caller's list don't show until
     * setMagazines is called again.
     */
    private final List<Magazine> magazines = new ArrayList<>();
    /**
     * Integer.MAX_VALUE means no row limit; bindTiles multiplies it in long so the cap can't
     * overflow.
     */
    private int maxRows = Integer.MAX_VALUE;
    /**
     * The gap between columns and between rows, in pixels, worked out once in the constructor.
     */
    private final int spacing;

    public StaticMagazineGrid(Context context) {
        this(context, null);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp in pixels, truncated: at density 1.5 this is 6, at density 2.0 it is 8.
        spacing = (int) (4 * getResources().getDisplayMetrics().density);
    }

    /** The most rows of tiles shown; magazines beyond them are left out. */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        // The grid is rebuilt at once, so changing the limit adds or drops tiles immediately.
        bindTiles();
    }

    public void setMagazines(List<Magazine> magazines) {
        this.magazines.clear();
        // A null list leaves the grid empty.
        if (magazines != null) {
            this.magazines.addAll(magazines);
        }
        bindTiles();
    }

    private void bindTiles() {
        // Every rebuild creates new tiles and starts their image loads again.
        removeAllViews();
        // The product is done in long because MAX_VALUE × 3 would wrap to a negative int. For
        // example, 10 magazines with maxRows 2 gives min(10, 6) = 6 tiles; a maxRows of 0 or less
        // gives no tiles.
        int count = (int) Math.min((long) magazines.size(), (long) maxRows * COLUMNS);
        for (int i = 0; i < count; i++) {
            Magazine magazine = magazines.get(i);
            MagazineTileView tile = new MagazineTileView(getContext());
            tile.actionMenu.setVisibility(GONE);
            tile.titleTextView.setText(magazine.title);
            // Without an author name the subtitle keeps whatever text the new tile starts with.
            if (magazine.author != null && magazine.author.authorDisplayName != null) {
                tile.subtitleTextView.setText(Format.format(getResources().getString(R.string.magazine_author_attribution), magazine.author.authorDisplayName));
            }
            tile.privateIcon.setVisibility(magazine.isMagazineVisible() ? GONE : VISIBLE);
            // A magazine's image object wins over its URL; with neither, no image is loaded into
            // the background.
            if (magazine.image != null) {
                Load.INSTANCE.createLoader(getContext()).loadImage(magazine.image).intoMediaView(tile.backgroundImageView);
            } else if (magazine.imageURL != null) {
                Load.INSTANCE.createLoader(getContext()).loadUrl(magazine.imageURL).intoMediaView(tile.backgroundImageView);
            }
            // The tag is how onClick finds out which magazine was tapped.
            tile.setTag(magazine);
            tile.setOnClickListener(this);
            addView(tile);
        }
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        Magazine magazine = (Magazine) v.getTag();
        // The section comes from the current user, built from the magazine's own fields, and
        // "related_magazines" is passed along to openSection.
        Section section = FlipboardManager.INSTANCE.getUser().getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL);
        ActivityUtil.openSection(getContext(), section, "related_magazines");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Three tiles and two gaps share the inner width: width 300, no padding and spacing 6 give
        // (300 − 12) / 3 = 96. If the padding is wider than the view, the size is clamped to 0.
        int tileSize = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * spacing) / COLUMNS);
        int tileSpec = MeasureSpec.makeMeasureSpec(tileSize, MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(tileSpec, tileSpec);
        }
        // Rounds up, so 7 tiles make 3 rows.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        // Rows plus the gaps between them: 3 rows of 96 with 2 gaps of 6 is 300, plus the top and
        // bottom padding. With no tiles, both terms are 0.
        int height = getPaddingTop() + getPaddingBottom() + rows * tileSize + Math.max(0, rows - 1) * spacing;
        // The width is taken from the spec as given, whatever its mode; only the height is fitted
        // to the parent's limit.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int size = child.getMeasuredWidth();
            // Tiles go row by row: with size 96 and spacing 6, index 4 lands in column 1 of row 1,
            // at left = padding + 102 and top = padding + 102.
            int left = getPaddingLeft() + (i % COLUMNS) * (size + spacing);
            int top = getPaddingTop() + (i / COLUMNS) * (size + spacing);
            child.layout(left, top, left + size, top + size);
        }
    }
}

/*
 * Lays out a tablet table-of-contents page whose first section is cover stories, shown as a tile
 * two cells wide in the top-left corner of a grid of the remaining sections. onFinishInflate looks
 * up the child views and sizes the grid from resource counts, and setSections must run after it
 * because it adds the cover-story tile to the container found there. When cover-story items
 * arrive, a line of sharer names is built and posted to the main thread. onMeasure splits the page
 * into a sidebar (landscape) or header (portrait) plus the grid, and stores sizes that onLayout
 * reads to place every child and the section previews.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.SocialFormatter;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class TOCCoverStoryPageTablet extends TOCPage {
    private RelativeLayout coverStoryContainer;
    FLStaticTextView provenanceView;
    String provenanceText;
    private CoverStoryTileContainerTablet coverStoryTileContainer;
    private View bottomBar;
    /**
     * sidebarWidth and headerHeight are written only in onMeasure and read in onLayout, so layout
     * relies on a prior measure pass.
     */
    private int sidebarWidth;
    private int headerHeight;
    private boolean isLandscape;
    private View sectionHeaderView;
    private View sectionFooterView;
    private View toolbarView;
    /**
     * The defaults of 3 are replaced by resource values in onFinishInflate before any measuring.
     */
    int columnCount = 3;
    int rowCount = 3;

    public TOCCoverStoryPageTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Orientation is captured once here, and both onMeasure and onLayout branch on this stored
        // value.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        coverStoryContainer = (RelativeLayout) findViewById(R.id.cover_story_container);
        super.gridLayout = (DynamicGridLayout) findViewById(R.id.toc_grid);
        columnCount = getResources().getInteger(R.integer.grid_columns);
        rowCount = getResources().getInteger(R.integer.grid_rows);
        // The two counts are passed to setGridSize in swapped order between orientations, so the
        // portrait grid is the landscape grid transposed; onMeasure swaps them the same way when
        // dividing space.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.gridLayout.setGridSize(rowCount, columnCount);
        } else {
            super.gridLayout.setGridSize(columnCount, rowCount);
        }

        super.gridLayout.setIsCoverStoryPage(true);
        bottomBar = findViewById(R.id.toc_bottom_bar);
        toolbarView = findViewById(R.id.toolbar);

        super.searchBoxContainer = (TOCSearchBoxContainer) findViewById(R.id.search_box_container);
        super.searchBoxContainer.setClipChildren(false);
        super.searchBoxContainer.setClipToPadding(false);
        setClipChildren(false);
        setClipToPadding(false);

        super.searchBoxContainer.setOnClickListener(new SearchBoxOnClickListener());

        sectionHeaderView = findViewById(R.id.section_header);
        sectionFooterView = findViewById(R.id.section_footer);
        // The superclass call comes after gridLayout and searchBoxContainer have been assigned.
        super.onFinishInflate();
    }


    @Override
    final void setSections(List<Section> sections, Map<Section, TileContainer> lastKnownTiles) {
        // Requires a non-empty list whose first entry is the cover-stories section: an empty list
        // fails in get(0), and any other first section throws.
        final Section coverStories = sections.get(0);
        if (!coverStories.isCoverStories()) {
            throw new RuntimeException("Not cover stories: " + coverStories);
        }
        // The tile container and its items subscription are created only on the first call, so
        // later calls keep showing the first cover-stories section and add no second subscriber.
        if (coverStoryTileContainer == null) {
            coverStoryTileContainer = new CoverStoryTileContainerTablet(getContext(), coverStories);
            coverStoryTileContainer.setSPenHoverListener(this);
            coverStories.getItemsObservable().subscribe(new Action1<List<FeedItem>>() {
                @Override
                public void call(List<FeedItem> items) {
                    updateProvenance(items);
                }
            });
            coverStoryContainer.addView(coverStoryTileContainer);
        }
        // The superclass handles only the remaining sections, then the cover-stories section is
        // put back at index 0 of the inherited list so it stays first.
        super.setSections(sections.subList(1, sections.size()), lastKnownTiles);
        super.sections.add(0, coverStories); // always keep cover story section at top
    }


    protected final void updateProvenance(List<FeedItem> items) {
        // An empty item list leaves the current provenance text unchanged.
        if (!items.isEmpty()) {
            setProvenance(items);
        }
    }

    private void setProvenance(List<FeedItem> items) {
        SocialFormatter socialFormatter = new SocialFormatter(getContext());

        // The provenance view is fetched lazily from the tile container; if the container has none
        // yet, the method returns without setting text and tries again on the next item update.
        if (provenanceView == null) {
            FLStaticTextView coverStoryProvenanceView = coverStoryTileContainer.getCoverStoryProvenanceView();
            if (coverStoryProvenanceView != null) {
                setCoverStoryProvenanceView(coverStoryProvenanceView);
            }
        }

        if (provenanceView == null || items == null) {
            return;
        }


        int width = provenanceView.getMeasuredWidth();

        width -= provenanceView.getPaddingLeft() + provenanceView.getPaddingRight();

        int maxLines = provenanceView.getMaxLines();
        Paint textPaint = provenanceView.getPaint();

        // gather names of sharers (not including the logged-in user)
        List<String> sharerNameCandidates = new ArrayList<String>();
        for (FeedItem item : items) {
            String attribution = SocialFormatter.getAttribution(item);
            // Skips the user's own items, items without an attribution and repeated names, so
            // items shared by A, A, the user and B give candidates [A, B].
            if (FlipboardManager.INSTANCE.getUser().isOwnItem(item) || attribution == null || sharerNameCandidates.contains(attribution)) {
                continue;
            }

            sharerNameCandidates.add(attribution);
        }

        // choose a provenance line that fits
        List<String> shortListOfSharerNames = new ArrayList<String>();
        // Names are added one at a time until the formatted line exceeds 70 characters; the name
        // that crossed the limit stays in the list. With candidates A, B, C, if adding B gives 75
        // characters the loop stops with [A, B], still formatted against the full count of 3. No
        // candidates give an empty list formatted with a count of 0.
        for (String sharerName : sharerNameCandidates) {
            shortListOfSharerNames.add(sharerName);
            String sharerNamesLine1 = socialFormatter.formatSharerNames(shortListOfSharerNames, sharerNameCandidates.size());
            // assume that anything longer than 70 characters won't fit.
            if (sharerNamesLine1.length() > 70) {
                break;
            }
        }
        provenanceText = socialFormatter.formatSharerNames(shortListOfSharerNames, sharerNameCandidates.size());
        // The text is set on the main thread, and the runnable reads the provenanceText field when
        // it runs, so a later call can replace the text before an earlier runnable executes.
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                provenanceView.setText(provenanceText);
            }
        });
    }


    protected void setCoverStoryProvenanceView(FLStaticTextView provenanceView) {
        this.provenanceView = provenanceView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The page takes the full size from both specs whatever their modes.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int margin = getResources().getDimensionPixelSize(R.dimen.toc_grid_margin_tablet);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.toc_grid_bottom_margin_tablet);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        toolbarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        super.searchBoxContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // The toolbar and search box widths plus 10% give a minimum sidebar width in landscape;
        // for example 300 + 200 becomes 550.
        int toolBarWidth = (int) ((toolbarView.getMeasuredWidth() + super.searchBoxContainer.getMeasuredWidth()) * 1.10);

        int gridBottomPos = height;
        // Landscape puts a full-height sidebar of at least a quarter of the width beside the grid,
        // so 2000 wide gives 500, raised to 550 by the toolbar minimum, leaving 1450 for the grid.
        // Portrait reserves the top 20% as header, takes the bottom margin off the grid height and
        // lets the sidebar span the full width.
        if (isLandscape) {
            sidebarWidth = (int) (0.25 * width);
            if (sidebarWidth < toolBarWidth) {
                sidebarWidth = toolBarWidth;
            }
            headerHeight = height;
            gridBottomPos = height;
            width -= sidebarWidth;
        } else {
            headerHeight = (int) (0.20 * height);
            gridBottomPos = height - headerHeight;
            sidebarWidth = width;
            gridBottomPos -= bottomMargin;
        }

        bottomBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // The bottom bar's measured height is taken off the grid height in both orientations.
        gridBottomPos = gridBottomPos - bottomBar.getMeasuredHeight();

        int itemHeight;
        int itemWidth;
        // Cell size divides the grid by the counts after removing the gaps between cells, for
        // example (1000 - 2 * 20) / 3 = 320 for three rows in 1000 pixels with a 20-pixel margin.
        if (isLandscape) {
            itemHeight = (gridBottomPos - (rowCount - 1) * margin) / rowCount;
            itemWidth = (width - (columnCount - 1) * margin) / columnCount;
        } else {
            itemHeight = (gridBottomPos - (columnCount - 1) * margin) / columnCount;
            itemWidth = (width - (rowCount - 1) * margin) / rowCount;
        }
        // The cover story spans two cells and the gap between them, so cells 400 wide with a
        // 20-pixel margin give 820.
        int coverStoryWidth = itemWidth * 2 + margin;

        coverStoryContainer.measure(MeasureSpec.makeMeasureSpec(coverStoryWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        super.gridLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(gridBottomPos, MeasureSpec.EXACTLY));

        sectionHeaderView.measure(MeasureSpec.makeMeasureSpec(sidebarWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        sectionFooterView.measure(MeasureSpec.makeMeasureSpec(sidebarWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // Each preview is 1.5 times its anchor's current size plus its own padding, using the
        // anchor size from its last layout.
        for (TOCSectionPreview sectionPreview : sectionPreviews) {
            int sectionWidth = MeasureSpec.makeMeasureSpec(sectionPreview.getPaddingLeft() + sectionPreview.getPaddingRight() +
                    sectionPreview.getAnchor().getWidth() * 3 / 2, MeasureSpec.EXACTLY);
            int sectionHeight = MeasureSpec.makeMeasureSpec(sectionPreview.getAnchor().getHeight() * 3 / 2 + sectionPreview.getPaddingTop() + sectionPreview.getPaddingBottom(),
                    MeasureSpec.EXACTLY);
            sectionPreview.measure(sectionWidth, sectionHeight);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Here margin is the bottom-margin dimension, not the grid margin that onMeasure used.
        int margin = getResources().getDimensionPixelSize(R.dimen.toc_grid_bottom_margin_tablet);
        int padding = getResources().getDimensionPixelSize(R.dimen.toc_bottom_nav_padding);

        int gridTop = 0;
        if (isLandscape) {
            // In landscape the footer is centered within the sidebar at the right edge and sits
            // just above the bottom bar, with the header above it; with r 2000, sidebar 550 and
            // footer 300 wide, the footer starts at 2000 - 125 - 300 = 1575.
            int sectionFooterLeft = r - (sidebarWidth - sectionFooterView.getMeasuredWidth()) / 2 - sectionFooterView.getMeasuredWidth();
            int sectionFooterTop = b - bottomBar.getMeasuredHeight() - sectionFooterView.getMeasuredHeight();

            sectionFooterView.layout(sectionFooterLeft - padding,
                    sectionFooterTop,
                    sectionFooterLeft + sectionFooterView.getMeasuredWidth(),
                    sectionFooterTop + sectionFooterView.getMeasuredHeight());
            sectionHeaderView.layout(sectionFooterLeft - padding, sectionFooterTop - sectionHeaderView.getMeasuredHeight() - margin, r, sectionFooterTop);
        } else {
            // In portrait the footer sits at the top-left margin, the header's bottom is aligned
            // to headerHeight, and the grid starts below the header plus one margin.
            int sectionFooterLeft = margin;
            int sectionFooterTop = margin;
            int sectionHeaderTop = headerHeight;
            sectionFooterView.layout(sectionFooterLeft,
                    sectionFooterTop,
                    sectionFooterLeft + sectionFooterView.getMeasuredWidth(),
                    sectionFooterTop + sectionFooterView.getMeasuredHeight());
            sectionHeaderView.layout(sectionFooterLeft, sectionHeaderTop - sectionHeaderView.getMeasuredHeight(), sectionFooterLeft + sectionHeaderView.getMeasuredWidth(), sectionHeaderTop);
            gridTop += headerHeight + margin;
        }

        // grid
        super.gridLayout.layout(0, gridTop, super.gridLayout.getMeasuredWidth(), gridTop + super.gridLayout.getMeasuredHeight());

        // The cover-story container shares the grid's top-left origin, so it covers the grid's
        // first cells.
        coverStoryContainer.layout(0, gridTop, coverStoryContainer.getMeasuredWidth(), gridTop + coverStoryContainer.getMeasuredHeight());

        // bottomBar
        int bottomBarTop = b - bottomBar.getMeasuredHeight();
        bottomBar.layout(0, bottomBarTop, bottomBar.getMeasuredWidth(), b);

        // The toolbar is pinned to the top-right corner with the search box directly to its left.
        toolbarView.layout(r - toolbarView.getMeasuredWidth(), t, r, t + toolbarView.getMeasuredHeight());
        super.searchBoxContainer.layout(r - toolbarView.getMeasuredWidth() - super.searchBoxContainer.getMeasuredWidth(),
                t + super.searchBoxContainer.getPaddingTop(),
                r - toolbarView.getMeasuredWidth() - super.searchBoxContainer.getPaddingRight(), t + super.searchBoxContainer.getPaddingTop() + super.searchBoxContainer.getMeasuredHeight());

        for (TOCSectionPreview sectionPreview : sectionPreviews) {
            // Each preview is centered on its anchor's screen position; if centering would push
            // its padded top above the grid top it aligns to the anchor's top, if its bottom would
            // pass the grid bottom it aligns to the anchor's bottom, and the horizontal check does
            // the same against the grid's left and right edges.
            int[] location = AndroidUtil.getLocationOnScreen(sectionPreview.getAnchor());
            int sectionTop;
            int sectionBottom = location[1] + sectionPreview.getAnchor().getHeight() / 2 + sectionPreview.getMeasuredHeight() / 2 - sectionPreview.getPaddingBottom();
            if (location[1] + sectionPreview.getAnchor().getHeight() / 2 - sectionPreview.getMeasuredHeight() / 2 + sectionPreview.getPaddingTop() < super.gridLayout.getTop() + t) {
                sectionTop = location[1] - sectionPreview.getPaddingTop();
            } else if (sectionBottom > super.gridLayout.getBottom() + t) {
                sectionTop = location[1] + sectionPreview.getAnchor().getHeight() - sectionPreview.getMeasuredHeight() + sectionPreview.getPaddingBottom();
            } else {
                sectionTop = location[1] + sectionPreview.getAnchor().getHeight() / 2 - (sectionPreview.getMeasuredHeight() - sectionPreview.getPaddingTop() - sectionPreview.getPaddingBottom()) / 2 - sectionPreview.getPaddingTop();
            }

            int sectionLeft;
            int sectionLeftPadded = location[0] + sectionPreview.getAnchor().getWidth() / 2 - sectionPreview.getMeasuredWidth() / 2 + sectionPreview.getPaddingLeft();
            int sectionRight = location[0] + sectionPreview.getAnchor().getWidth() / 2 + sectionPreview.getMeasuredWidth() / 2 - sectionPreview.getPaddingRight();
            if (sectionLeftPadded < super.gridLayout.getLeft()) {
                sectionLeft = location[0] - sectionPreview.getPaddingLeft();
            } else if (sectionRight > super.gridLayout.getRight()) {
                sectionLeft = location[0] + sectionPreview.getAnchor().getWidth() - sectionPreview.getMeasuredWidth() + sectionPreview.getPaddingRight();
            } else {
                sectionLeft = location[0] + sectionPreview.getAnchor().getWidth() / 2 - (sectionPreview.getMeasuredWidth() - sectionPreview.getPaddingLeft() - sectionPreview.getPaddingRight()) / 2 - sectionPreview.getPaddingLeft();
            }
            sectionPreview.layout(sectionLeft, sectionTop, sectionLeft + sectionPreview.getMeasuredWidth(), sectionTop + sectionPreview.getMeasuredHeight());
        }
    }
}

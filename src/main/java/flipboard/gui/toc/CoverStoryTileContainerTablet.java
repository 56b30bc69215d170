package flipboard.gui.toc;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;

/**
 * The cover stories tile of the tablet TOC's first page: a tile twice as wide as the others that stays in front of
 * the grid (it can't be dragged or removed), with a line under the story naming who shared the cover stories
 * (the page fills it in, see {@link TOCCoverStoryPageTablet}).
 */
public class CoverStoryTileContainerTablet extends TileContainer {

    private FLStaticTextView coverStoryProvenanceView;

    public CoverStoryTileContainerTablet(Context context, Section coverStories) {
        super(context, coverStories);
        coverStoryProvenanceView = new FLStaticTextView(context, null);
        coverStoryProvenanceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        coverStoryProvenanceView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toc_hero_provenance_text_size));
        coverStoryProvenanceView.setTextColor(0xffffffff);
        coverStoryProvenanceView.setMaxLines(2);
        int padding = AndroidUtil.dpToPx(12, context);
        coverStoryProvenanceView.setPadding(padding, 0, padding, padding);
        // drawn over the tiles, which are added (and replaced) after it
        coverStoryProvenanceView.setTranslationZ(1f);
        addView(coverStoryProvenanceView);
    }

    /** The line that names who shared the cover stories. */
    public FLStaticTextView getCoverStoryProvenanceView() {
        return coverStoryProvenanceView;
    }

    /** The cover stories keep their place at the top of the first page. */
    @Override
    public boolean canBeMoved() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (coverStoryProvenanceView != null) {
            coverStoryProvenanceView.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (coverStoryProvenanceView != null) {
            // along the bottom of the tile, above the story
            int height = b - t;
            coverStoryProvenanceView.layout(0, height - coverStoryProvenanceView.getMeasuredHeight(),
                    coverStoryProvenanceView.getMeasuredWidth(), height);
        }
    }
}

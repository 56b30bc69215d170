/*
 * Shows a table-of-contents preview of a section, with a title, an image and a row of item tiles,
 * and turns clicks and pen hover events into navigation and hover callbacks. onTouchEvent stores
 * the raw screen coordinates of each touch. onClick then tests that point against this view, the
 * item container and each child tile to decide whether to open one item or the whole section.
 * onHoverEvent tracks whether the pointer is inside the view and reports leaving to the listener
 * set with setSPenHoverListener. Views are looked up in onFinishInflate, so setIsCoverStories and
 * onClick depend on inflation and on setSection and setAnchor having been called.
 */
package flipboard.samsung.spen;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.toc.CoverStoryTileContainerTablet;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TOCSectionPreview extends FLRelativeLayout
        implements View.OnClickListener {
    private static Log log = Log.getLog("sectionpreview");
    public boolean isCoverStories;
    /**
     * True after a hover move inside the view; it is cleared on a real or computed exit only when
     * a hover listener is set.
     */
    public boolean hovering = false;
    /**
     * View the preview was opened for; setIsCoverStories copies provenance text from it when it is
     * a cover story tile container.
     */
    public View anchor;
    public View contentView;
    public View headerView;
    public Section section;
    public FLMediaView mediaView;
    public LinearLayout itemContainer;
    public FLStaticTextView titleView;
    public FLStaticTextView provenanceView;
    public View provenanceContainer;
    /**
     * Raw screen coordinates of the latest touch, both 0 until the first touch arrives;
     * isTouchInside compares against them.
     */
    private float rawX;
    private float rawY;

    public TOCSectionPreview(Context context) {
        super(context);
    }

    public TOCSectionPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        mediaView = findViewById(R.id.toc_section_preview_item_image);
        itemContainer = findViewById(R.id.toc_section_preview_item_container);
    }


    public TOCSectionPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public View getAnchor() {
        return anchor;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setSection(Section section) {
        this.section = section;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mediaView = findViewById(R.id.toc_section_preview_item_image);
        itemContainer = findViewById(R.id.toc_section_preview_item_container);
        // titleView is dereferenced just below, so the inflated layout must contain this id.
        titleView = findViewById(R.id.toc_section_preview_title);

        int fontSize = getResources().getDimensionPixelSize(R.dimen.toc_section_tile_title_text_size);
        // Compound assignment to an int truncates the product: a 21 px dimension becomes 31 px,
        // not 31.5.
        fontSize *= 1.5f;
        titleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, (int) fontSize);

        headerView = findViewById(R.id.toc_section_preview_header);
        contentView = findViewById(R.id.toc_section_preview_content);

        provenanceView = findViewById(R.id.toc_section_preview_provenance);
        provenanceContainer = findViewById(R.id.toc_section_preview_provenance_container);

        // Clicks are handled by this view itself; onClick picks the target from the stored touch
        // point rather than from v.
        setOnClickListener(this);
    }


    /**
     * Receives exit callbacks from onHoverEvent; while it is null, exits are not reported and
     * hovering is not cleared.
     */
    public OnSamsungViewListener sPenHoverListener;

    public void setSPenHoverListener(OnSamsungViewListener listener) {
        this.sPenHoverListener = listener;
    }


    /**
     * Taps outside this view do nothing, taps on the preview outside the item container open the
     * whole section, and taps on a tile open that tile's item. Tile i maps to section.items index
     * i, so child order must match item order, and a tile with no matching item is ignored.
     */
    public void onClick(View v) {
        if (isTouchInside(this)) {
            if (isTouchInside(itemContainer)) {
                final List<FeedItem> items = section.items;
                for (int i = 0; i < itemContainer.getChildCount(); i++) {
                    View container = itemContainer.getChildAt(i);
                    // The first child containing the touch wins, and the method returns after it
                    // whether or not anything was opened.
                    if (isTouchInside(container)) {
                        if (items != null && items.size() > i) {
                            if (FlipboardApplication.instance.isTablet2()) {
                                // Find article and list of articles so that we can apply navigation
                                FeedItem clickedFeedItem = items.get(i);
                                // An album opens at its first sub-item; an album with no sub-items
                                // leaves itemId null, and then nothing is opened.
                                String itemId = null;
                                if (clickedFeedItem.isAlbum()) {
                                    if (clickedFeedItem.getItems() != null && !clickedFeedItem.getItems().isEmpty()) {
                                        itemId = clickedFeedItem.getItems().get(0).getId();
                                    } else {
                                        log.error("Clicked a section preview item of type album but has no sub items");
                                    }
                                } else {
                                    itemId = clickedFeedItem.getId();
                                }
                                // The id list sent with the intent flattens albums into their
                                // sub-item ids: items [A, album(B1, B2), C] with tile 1 tapped
                                // open B1 with ids [A, B1, B2, C]. Albums without sub-items add
                                // nothing.
                                ArrayList<String> adjacentItemIds = new ArrayList<>();
                                for (FeedItem feedItem : items) {
                                    if (feedItem.isAlbum()) {
                                        if (feedItem.getItems() != null && !feedItem.getItems().isEmpty()) {
                                            for (FeedItem subFeedItem : feedItem.getItems()) {
                                                adjacentItemIds.add(subFeedItem.getId());
                                            }
                                        }
                                    } else {
                                        adjacentItemIds.add(feedItem.getId());
                                    }
                                }
                                if (!adjacentItemIds.isEmpty() && itemId != null) {
                                    Context context = getContext();
                                    Intent intent = ActivityUtil.getDetailIntent(context, itemId, section.tocSection.getRemoteid(), false,
                                            false, "toc");
                                    intent.putExtra("extra_item_ids", adjacentItemIds.toArray(new String[adjacentItemIds.size()]));
                                    context.startActivity(intent);
                                }
                            } else {
                                // Other devices open the section itself and pass the tapped item's
                                // id under "item".
                                Context context = getContext();
                                Intent intent = ActivityUtil.getSectionIntent(context, section.tocSection.getRemoteid(), "toc");
                                intent.putExtra("item", items.get(i).getId());
                                context.startActivity(intent);
                            }
                        }
                        return;
                    }
                }
            } else {
                ActivityUtil.openSection(getContext(), section, "toc");
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // remember where the touch happened, onClick uses it
        rawX = event.getRawX();
        rawY = event.getRawY();

        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Returns true for hover moves inside the view and for hover exits; returns false for
        // moves outside, for hover enter and for any other action.
        boolean isHover = false;

        if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
            // raw coordinates of (0, 0) are sometimes reported; such events count as inside
            if (event.getRawX() != 0 || event.getRawY() != 0) {

                // Bounds are inclusive screen coordinates: a view at x 100 with width 50 accepts
                // raw x from 100 to 150.
                int[] location = {0, 0};
                getLocationOnScreen(location);

                if (!(event.getRawX() >= (location[0])
                        && event.getRawX() <= (location[0] + getWidth())
                        && event.getRawY() >= (location[1])
                        && event.getRawY() <= (location[1] + getHeight()))) {
                    if (event.getRawX() == 0 && event.getRawY() == 0) {
                        log.debug("Something terribly wrong with (0, 0) event");
                    }

                    // A move outside the bounds is handled like a hover exit. The log call reads
                    // section, so section must be set whenever a listener is.
                    if (sPenHoverListener != null) {
                        log.debug(" Section Preview send calculated hover exit event at Section " + section.getDisplayTitle());
                        hovering = false;
                        sPenHoverListener.onHoverExit(this);
                    }
                    return isHover;
                }
            }
            log.debug("TOCSectionPreview.onHoverEvent hover inside TOCSectionPreview");
            hovering = true;
            isHover = true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            if (sPenHoverListener != null) {
                log.debug(" Section Preview send hover exit event at Section " + section.getDisplayTitle());
                hovering = false;
                sPenHoverListener.onHoverExit(this);
            }
            isHover = true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            // Hover enter is only logged; onHoverEnter is not called here and the event is not
            // consumed.
            log.debug(" Section Preview send hover enter event at SectionPreview");
        }

        return isHover;
    }

    /**
     * Tests the last stored touch point against v's current screen rectangle, edges included;
     * before any touch the point is (0, 0).
     */
    private boolean isTouchInside(View v) {
        int[] location = {0, 0};
        v.getLocationOnScreen(location);

        return rawX >= location[0] && rawX <= (location[0] + v.getWidth())
                && rawY >= location[1] && rawY <= (location[1] + v.getHeight());
    }


    /**
     * Fades v from transparent to opaque over 300 ms; fill-before applies the transparent start
     * value before the animation begins.
     */
    public static void fadeIn(final View v) {
        Animation fade = new AlphaAnimation(0, 1);
        fade.setDuration(300);

        fade.setFillBefore(true);

        v.startAnimation(fade);
    }

    /**
     * Fades v to transparent over duration ms; fill-after keeps it transparent after the end,
     * while its visibility stays unchanged.
     */
    public static void fadeOut(final View v, int duration) {
        Animation fade = new AlphaAnimation(1, 0);
        fade.setDuration(duration);

        fade.setFillAfter(true);

        v.startAnimation(fade);
    }


    /**
     * Needs onFinishInflate to have run and, for the provenance line, setAnchor to have been
     * called first. Passing false only stores the flag and leaves the current styling as it is.
     */
    public void setIsCoverStories(boolean isCoverStories) {
        this.isCoverStories = isCoverStories;
        if (isCoverStories) {
            int fontSize = getResources().getDimensionPixelSize(R.dimen.toc_hero_headline_text_size);
            fontSize *= 1.5f;
            titleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, (int) fontSize);
            // 15 dp converted to pixels for the current density, for example 30 px at density 2.
            int paddingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    getResources().getDisplayMetrics());
            titleView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

            if (anchor instanceof CoverStoryTileContainerTablet) {
                CoverStoryTileContainerTablet cover = (CoverStoryTileContainerTablet) anchor;
                // The text is copied once, at this call, and is not kept in sync with the anchor
                // afterwards.
                provenanceView.setText(cover.getCoverStoryProvenanceView().getText());

                provenanceView.setVisibility(VISIBLE);

                fontSize = getResources().getDimensionPixelSize(R.dimen.toc_hero_provenance_text_size);
                fontSize *= 1.5f;
                provenanceView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, (int) fontSize);
                provenanceContainer.setVisibility(VISIBLE);
            }
        }
    }


    /**
     * Snapshot of a feed item's display title, creation date and author.
     */
    public static class SectionPreviewItem {
        public String title;
        public long dateCreated;
        public String author;

        public SectionPreviewItem(FeedItem item) {
            this.title = ItemDisplayUtil.getDisplayTitle(item);
            this.dateCreated = item.getDateCreated();
            // Author falls back in order: the primary item's author, then the item's own author,
            // then the source name; it stays null only if all three are null.
            FeedItem primaryItem = item.getPrimaryItem();
            if (primaryItem != null) {
                this.author = primaryItem.getAuthorDisplayName();
            }
            if (this.author == null) {
                this.author = item.getAuthorDisplayName();
            }
            if (this.author == null) {
                this.author = ItemDisplayUtil.getSourceName(item);
            }
        }
    }
}

/*
 * Shows one table-of-contents section as a tile, holding a visible current TileView and an
 * invisible next TileView that replaces it, plus a delete badge and a busy spinner. While attached
 * under a TOCPage it observes its Section, and it posts each handled message to the UI thread to
 * refresh the spinner, the tile content or the tile itself. setNextTile builds a new tile, and
 * onTileReady either swaps it in at once or sets a pending flip. flipToNextTile animates that flip
 * through the TOCView only once the page is showing, editing is off and no other flips run.
 * MoreTileContainer is a fixed tile that shows a count and opens a content drawer.
 */
package flipboard.gui.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlippingContainer;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.OnSamsungViewListener;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.ActivityUtil;
import flipboard.util.Callback;
import flipboard.util.FLAnimation;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class TileContainer extends FrameLayout implements
        View.OnClickListener,
        DynamicGridLayout.DragCandidate,
        Observer<Section, Section.Message, Object>,
        FLViewIntf,
        FLAnimation.Scaleable {

    /**
     * Shares TOCPage's tile logger, and flipLog.enabled gates the info call in
     * processPendingTileFlip.
     */
    private static Log flipLog = TOCPage.tileLog;
    private static Log hoverLog = TOCPage.sectionPreviewLog;
    /**
     * A single listener is shared by every container. It only starts a drag when interaction and
     * dragging are not globally disabled. It returns true in every case, so the long press is
     * consumed and the normal click does not follow it.
     */
    private static View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(final View clickedView) {
            if (!FlipboardManager.isInteractionDisabled() && !FlipboardManager.isDragDisabled()) {
                FlipboardUtil.withParentOfType(clickedView, TOCView.class, new Callback() {
                    @Override
                    public final void onResult(Object result) {
                        TOCView view = (TOCView) result;
                        // A drag only starts when no tile flips are running in the enclosing
                        // TOCView.
                        if (view.getRunningFlips() == 0) {
                            View draggedView = clickedView;
                            if (view.dragManager != null) {
                                // Start dragging a copy of the tile above the grid
                                DynamicGridLayout.DragManager dragManager = view.dragManager;
                                dragManager.dragView = draggedView;
                                // The placeholder is a copy built with enableClick false, so taps
                                // on it do nothing.
                                dragManager.placeholderView = ((DynamicGridLayout.DragCandidate) draggedView).createDragView(false);
                                dragManager.dragViewWidth = draggedView.getMeasuredWidth();
                                dragManager.dragViewHeight = draggedView.getMeasuredHeight();
                                dragManager.beginDrag(true);
                                int left = draggedView.getLeft();
                                int top = draggedView.getTop();
                                // The placeholder takes the dragged tile's bounds shifted by the
                                // parent offset into the drag container's coordinates; a tile at
                                // left 100 with parentOffsetX 20 is placed at 120.
                                dragManager.placeholderView.layout(left + dragManager.parentOffsetX, top + dragManager.parentOffsetY,
                                        draggedView.getRight() + dragManager.parentOffsetX,
                                        draggedView.getBottom() + dragManager.parentOffsetY);
                                // The placeholder starts invisible when it is added to the drag
                                // container.
                                dragManager.placeholderView.setVisibility(View.INVISIBLE);
                                dragManager.container.addView(dragManager.placeholderView);
                                // The two runnables are scheduled 20 ms and 100 ms out, so the
                                // move step is queued to run before the start step.
                                FlipboardManager.scheduleDelayed(20L, new DragViewMoveRunnable(dragManager));
                                FlipboardManager.scheduleDelayed(100L, new DragStartRunnable(dragManager, draggedView));
                            }
                        }
                    }
                });
            }
            return true;
        }
    };
    /**
     * Created in initViews only when canBeMoved() returns true; onMeasure, onLayout and onClick
     * check it for null.
     */
    protected ImageView deleteImage;
    /**
     * currentTile is the tile on show. nextTile is the invisible replacement that is waiting, and
     * it is set back to null once swapped in.
     */
    protected TileView currentTile;
    protected TileView nextTile;
    protected FLBusyView busyView;
    TOCView tocView;
    /**
     * Set on attach when there is no TOCPage ancestor. Such containers never register as section
     * observers, so detach skips removeObserver to match.
     */
    boolean pageMissing;
    /**
     * Holds the last event dispatched here; onClick reads its coordinates to hit-test the delete
     * badge.
     */
    MotionEvent lastTouchEvent;
    private DynamicGridLayout.State state = DynamicGridLayout.State.normal;
    protected Section section;
    protected FeedItem tocItem;
    /**
     * Passed to createTile; setNextTile resets gridColumn to -1 after each tile is created, so
     * only the first tile gets a copied value.
     */
    private int gridColumn = -1;
    private int gridRow = -1;
    private float scale = 1f;
    /**
     * True while a ready next tile waits to be flipped in; the compareAndSet calls let one flip
     * consume it.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();
    /**
     * True while the page is flipped into view (set through setFlipping); it gates the busy
     * spinner.
     */
    boolean pageVisible = false;

    private OnSamsungViewListener sPenHoverListener;



    public TileContainer(Context context, Section section) {
        super(context);
        this.section = section;
        initViews();
    }

    /**
     * Builds a drag copy. It takes the source's section and item, and passes the current tile's
     * gradientIndex and backgroundResId as gridColumn and gridRow so its first tile matches.
     * Because tocItem is already set, initViews skips getCurrentTOCItem. setState then applies the
     * source's editing or dragging scale with no animation.
     */
    private TileContainer(Context context, TileContainer container) {
        super(context);
        section = container.section;
        gridColumn = container.currentTile.gradientIndex;
        gridRow = container.currentTile.backgroundResId;
        tocItem = container.currentTile.item;
        initViews();
        setState(container.state, false);
    }

    static User getUser() {
        return FlipboardManager.instance.getUser();
    }

    public Section getSection() {
        return section;
    }

    /**
     * Looks up the nearest TOCPage ancestor on every call; it returns null when the container is
     * not inside a page.
     */
    protected final TOCPage getTOCPage() {
        return AndroidUtil.findParentOfType(this, TOCPage.class);
    }

    /**
     * The lookup is cached once it finds a TOCView; a null result is looked up again on the next
     * call.
     */
    protected final TOCView getTOCView() {
        if (tocView == null) {
            tocView = AndroidUtil.findParentOfType(this, TOCView.class);
        }
        return tocView;
    }

    protected boolean shouldShowTile() {
        return true;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        // The parent is redrawn over the scaled bounds, extended up and left by the badge size
        // because the badge sits at the top-left corner. This is skipped while dragging unless the
        // parent is the TOCView.
        this.scale = scale;
        View parent = (View) getParent();
        if (parent != null && (state != DynamicGridLayout.State.dragging || parent instanceof TOCView)) {
            int width = getWidth();
            int height = getHeight();
            int centerX = getLeft() + width / 2;
            int centerY = getTop() + height / 2;
            // Adding 0.5 rounds to the nearest pixel: width 200 at scale 1.1 gives (int) 220.5 =
            // 220, so the invalidated left edge is centerX - 110 - badge width.
            int scaledWidth = (int) (width * this.scale + 0.5);
            int scaledHeight = (int) (height * this.scale + 0.5);
            parent.invalidate(centerX - scaledWidth / 2 - deleteImage.getWidth(), centerY - scaledHeight / 2 - deleteImage.getHeight(), scaledWidth / 2 + centerX, scaledHeight / 2 + centerY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scales the canvas about the center before drawing. setWillNotDraw(false) in initViews is
        // what makes onDraw run for this FrameLayout.
        if (scale != 1.0f) {
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    @Override
    public String toString() {
        return Format.format("%s[%s: state=%s, scale=%s, pendingFlip=%s]", getClass().getName(), section.getDisplayTitle(), state, scale, pendingFlip.get());
    }

    @Override
    public final View createDragView(boolean enableClick) {
        TileContainer tileContainer = new TileContainer(getContext(), this);
        // Clearing both listeners makes the copy ignore taps on the tile and on its badge.
        if (!enableClick) {
            tileContainer.setOnClickListener(null);
            tileContainer.deleteImage.setOnClickListener(null);
        }
        return tileContainer;
    }

    @Override
    public boolean canBeMoved() {
        return true;
    }

    @Override
    public final void setState(DynamicGridLayout.State newState, boolean animate) {
        // Does nothing when the state is unchanged, so repeated calls don't restart the animation.
        // With animate false the duration is 0, which applies the scale immediately.
        if (state != newState) {
            state = newState;
            int durationMillis = animate ? 350 : 0;
            state = newState;
            switch (newState) {
                case editing:
                    deleteImage.setVisibility(VISIBLE);
                    deleteImage.bringToFront();
                    // Editing shrinks the tile to 97% and dragging enlarges it to 110%;
                    // bringToFront keeps the badge above the tile views.
                    new FLAnimation.Scale(this, 0.97f, durationMillis);
                    break;
                case dragging:
                    deleteImage.setVisibility(VISIBLE);
                    deleteImage.bringToFront();
                    new FLAnimation.Scale(this, 1.1f, durationMillis);
                    break;
                default:
                    new FLAnimation.Scale(this, 1.0f, durationMillis);
                    // Any other state returns to full size and hides the badge.
                    deleteImage.setVisibility(GONE);
                    break;
            }
        }
    }

    final void updateBusyVisibility() {
        int currentVisibility = busyView.getVisibility();
        // The spinner shows only while the page is visible and either a next tile is pending or
        // the section is updating. For example, with the page visible, no next tile and no update,
        // it becomes INVISIBLE.
        int newVisibility = pageVisible && (nextTile != null || section.updating.get()) ? VISIBLE : INVISIBLE;
        // Visibility is only written when it changes.
        if (currentVisibility != newVisibility) {
            busyView.setVisibility(newVisibility);
        }
    }

    /**
     * busyView must exist before setNextTile, because setNextTile calls updateBusyVisibility,
     * which reads it. The badge and spinner are added after the first tile, so they stack above
     * it.
     */
    private void initViews() {
        setClipChildren(false);
        setWillNotDraw(false);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.vip_img_border, null));
        if (tocItem == null) {
            getCurrentTOCItem();
        }
        busyView = new FLBusyView(getContext());
        busyView.setIndeterminate(true);
        // A color of -1 as an ARGB int is opaque white, so the indeterminate drawable is tinted
        // white.
        busyView.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.forColor(-1));
        busyView.setVisibility(INVISIBLE);
        setNextTile();
        if (canBeMoved()) {
            setOnLongClickListener(longClickListener);
            deleteImage = new ImageView(getContext());
            int i = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_container_delete_padding);
            // Padding is added only on the right and bottom, which moves the drawable toward the
            // top-left corner.
            deleteImage.setPadding(deleteImage.getPaddingLeft(), deleteImage.getPaddingTop(), i, i);
            deleteImage.setImageResource(R.drawable.dynamic_grid_view_remove_x);
            // The layout params use the drawable's intrinsic size; onMeasure later measures the
            // badge at that size plus the padding.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(deleteImage.getDrawable().getIntrinsicWidth(), deleteImage.getDrawable().getIntrinsicHeight());
            deleteImage.setLayoutParams(params);
            deleteImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While editing, a badge tap removes the section from the user. If the
                    // section's remote id maps to an account, a dialog also offers OK to keep the
                    // service or Remove to drop it. Outside editing the tap opens the section.
                    if (!FlipboardManager.isInteractionDisabled()) {
                        if (getTOCView().isEditing()) {
                            getUser().removeSection(section);
                            Account account = FlipboardManager.instance.getUser().getAccountForService(section.tocSection.getRemoteid());
                            if (account != null) {
                                FLAlertDialog.Builder builder = new FLAlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.section_deleted));
                                FlipboardManager flipboardManager = FlipboardManager.instance;
                                // The dialog message is formatted with the name from the service
                                // config of the account's service.
                                FLAlertDialog.Builder builder1 = builder.setMessage(Format.format(getContext().getString(R.string.section_deleted_full), FlipboardManager.getServiceConfig(String.valueOf(account.getService())).getName()));
                                builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((FlipboardActivity) getContext()).dismissDialog(dialog);
                                    }
                                });
                                builder1.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FlipboardManager.instance.removeService(section.tocSection.getRemoteid());
                                        ((FlipboardActivity) getContext()).dismissDialog(dialog);
                                    }
                                });
                                ((FlipboardActivity) getContext()).showDialog(builder1);
                            }
                        } else {
                            ActivityUtil.openSection(getContext(), section, "toc");
                        }
                    }
                }
            });
            // Stays hidden until setState enters editing or dragging.
            deleteImage.setVisibility(GONE);
            addView(deleteImage);
        }
        addView(busyView);
        // The container itself handles taps through onClick.
        setOnClickListener(this);
    }

    void getCurrentTOCItem() {
        // Copies the section's current item reference, which may be null.
        tocItem = section.tocItem;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records every event before normal dispatch, so onClick sees the event that ended the
        // tap, in this view's coordinates.
        lastTouchEvent = ev;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        TOCView tocView = getTOCView();
        if (tocView != null) {
            if (tocView.isEditing()) {
                // While editing, a tap inside the badge's width and height from the top-left
                // counts as a badge tap. With a 40x40 badge, a tap at (30,10) deletes and a tap at
                // (50,10) ends editing.
                int x = (int) lastTouchEvent.getX();
                int y = (int) lastTouchEvent.getY();
                if (deleteImage != null && x < deleteImage.getWidth() && y < deleteImage.getHeight()) {
                    deleteImage.performClick();
                } else {
                    tocView.endEditing();
                }
            } else if (!FlipboardManager.isInteractionDisabled()) {
                // Without an enclosing TOCView a tap does nothing.
                ActivityUtil.openSection(getContext(), section, "toc");
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both tiles get the container's own specs, and the container takes the spec sizes
        // whatever their mode.
        if (currentTile != null) {
            currentTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (nextTile != null) {
            nextTile.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (deleteImage != null) {
            Drawable deleteImageDrawable = deleteImage.getDrawable();
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_container_delete_padding);
            // The badge is measured exactly at its intrinsic size plus one padding, which matches
            // the padding set on its right and bottom.
            int width = deleteImageDrawable.getIntrinsicWidth() + padding;
            int height = deleteImageDrawable.getIntrinsicHeight() + padding;
            deleteImage.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (busyView != null) {
            // The spinner is measured as a fixed square from a dimension resource.
            int busySize = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.toc_tile_busy_spinner_size), MeasureSpec.EXACTLY);
            busyView.measure(busySize, busySize);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (currentTile != null) {
            // The tiles are stacked at the origin, each filling the container.
            currentTile.layout(0, 0, r - l, b - t);
        }
        if (nextTile != null) {
            nextTile.layout(0, 0, r - l, b - t);
        }
        if (deleteImage != null) {
            int width = deleteImage.getMeasuredWidth();
            int height = deleteImage.getMeasuredHeight();
            // Shift by half of the 3% shrink applied while editing
            int leftOffset = (int) (getMeasuredWidth() * 0.029999971f / 2f);
            int topOffset = (int) (getMeasuredHeight() * 0.029999971f / 2f);
            // The badge extends past the top-left edge; with a container 300 wide, 300 * 0.03 / 2
            // = 4.49 truncates to 4, so it spans -4 to width-4.
            deleteImage.layout(0 - leftOffset, 0 - topOffset, width - leftOffset, height - topOffset);
        }
        if (busyView != null) {
            int width = busyView.getMeasuredWidth();
            int height = busyView.getMeasuredHeight();
            // l and t are reused as the container's width and height. The spinner sits at the
            // bottom-right with a 10 px margin: a 300x200 container with a 48 px spinner puts it
            // at left 242, top 142.
            l = r - l;
            t = b - t;
            int padding = 10;
            int left = l - (width + padding);
            int top = t - (height + padding);
            busyView.layout(left, top, left + width, top + height);
        }
    }


    @Override
    public void onHoverChanged(boolean hovering) {
        hoverLog.debug(" Tile Container send hover Changed event at Section - " + section.getDisplayTitle());

        // Hover is forwarded only when a current tile exists and a listener was set.
        if (getCurrentTile() != null) {
            if (hovering) {
                if (sPenHoverListener != null) {
                    hoverLog.debug(" Tile Container send hover ENTER event at Section - " + section.getDisplayTitle());
                    sPenHoverListener.onHoverEnter(this);
                }

            } else {
                if (sPenHoverListener != null) {

                    hoverLog.debug(" Tile Container send hover exit event at Section " + section.getDisplayTitle());
                    sPenHoverListener.onHoverExit(this);
                }

            }
        }
    }

    /**
     * Passing null stops hover forwarding.
     */
    public void setSPenHoverListener(OnSamsungViewListener listener) {
        this.sPenHoverListener = listener;
    }


    @Override
    public void onEvent(Section section, Section.Message message, Object arguments) {
        // The callback may arrive off the UI thread, so each handled case posts its work there;
        // other messages are ignored.
        switch (message) {
            case IN_PROGRESS: {
                FlipboardManager instance = FlipboardManager.instance;
                FlipboardManager.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyVisibility();
                        if (currentTile != null) {
                            // IN_PROGRESS also refreshes the current tile's content, besides the
                            // spinner.
                            currentTile.updateContent();
                        }
                    }
                });
                break;
            }
            case NEW_TOC_ITEM: {
                FlipboardManager instance = FlipboardManager.instance;
                FlipboardManager.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTocItem();
                    }
                });
                break;
            }
            case END_UPDATE: {
                FlipboardManager instance = FlipboardManager.instance;
                FlipboardManager.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBusyVisibility();
                    }
                });
                break;
            }
        }
    }

    final void refreshTocItem() {
        // Items are compared by reference. A null item rebinds the current tile, a different item
        // builds a new next tile, and the same item leaves everything as it is.
        FeedItem oldTocItem = tocItem;
        getCurrentTOCItem();
        if (tocItem == null) {
            // a tile added to a shown page gets its first tile posted (see onTileReady): that one binds itself
            if (currentTile != null) {
                currentTile.bindItem();
            }
        } else if (oldTocItem != tocItem) {
            setNextTile();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only containers inside a TOCPage observe the section. The item is refreshed on attach in
        // case it changed while the container was detached.
        pageMissing = getTOCPage() == null;
        if (!pageMissing) {
            section.addObserver(this);
            refreshTocItem();
            updateBusyVisibility();
        }
    }

    @Override
    public final void setFlipping(boolean flipped) {
        // The flag passed in says whether the page is in view, and it is stored as pageVisible.
        pageVisible = flipped;
        updateBusyVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!pageMissing) {
            section.removeObserver(this);
        }
        // A detached container counts as hidden, so the spinner stays off until setFlipping marks
        // it visible again.
        pageVisible = false;
    }

    public final void onTileReady(final TileView tile) {
        // A tile that is no longer the pending next tile is ignored.
        if (tile == nextTile) {
            TOCPage tocPage = getTOCPage();
            // Don't flip while a section preview is showing
            boolean hasPreview = tocPage != null && tocPage.getLatestSectionPreview() != null;
            // When the current tile already shows an item and no preview is open, the swap is done
            // as an animated flip. Otherwise the new tile replaces the old one directly.
            if (currentTile != null && currentTile.item != null && !hasPreview) {
                // Only the transition from false to true triggers a flip attempt. If
                // flipToNextTile declines, the flag stays set for processPendingTileFlip.
                if (pendingFlip.compareAndSet(false, true)) {
                    flipToNextTile();
                }
            } else {
                FlipboardManager instance = FlipboardManager.instance;
                FlipboardManager.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked when the post runs, because setNextTile may have replaced
                        // nextTile in the meantime.
                        if (nextTile == tile) {
                            nextTile.setVisibility(VISIBLE);
                            if (currentTile != null) {
                               removeView(currentTile);
                            }
                            currentTile = nextTile;
                            nextTile = null;
                            updateBusyVisibility();
                        }
                    }
                });
            }
        }
    }

    final void processPendingTileFlip() {
        boolean flipPending = pendingFlip.get();
        // A deferred flip is retried 350 ms later, the same length as the state animation, but
        // only when not editing. flipToNextTile checks its conditions again.
        if (flipPending && !getTOCView().isEditing()) {
            if (flipLog.enabled) {
                TOCPage tocPage = getTOCPage();
                // getTOCPage() is dereferenced here, so this log path expects the container to be
                // inside a page.
                flipLog.info("Calling processPendingTileFlip, pendingFlip: %s, page %s, visible %s", flipPending, tocPage.pageNumber, FlipTransitionViews.isFlipped(tocPage));
            }
            FlipboardManager instance = FlipboardManager.instance;
            FlipboardManager.postOnUiThreadDelayed(350L, new Runnable() {
                @Override
                public void run() {
                    flipToNextTile();
                }
            });
        }
    }


    final void flipToNextTile() {
        boolean canFlip;
        TOCPage page = getTOCPage();
        // A flip needs the page to be showing, a TOCView that is not editing, and no flips already
        // running; otherwise pendingFlip stays true for a later retry.
        if (page != null && FlipTransitionViews.isFlipped(page)) {
            TOCView tocView = getTOCView();
            canFlip = tocView != null && !tocView.isEditing() && !(tocView.getRunningFlips() > 0);
        } else {
            canFlip = false;
        }
        // The compareAndSet from true to false lets only one caller perform a given pending flip.
        if (canFlip && pendingFlip.compareAndSet(true, false)) {
            // Both tiles are captured before posting, so the runnable flips the pair that was
            // current at this moment.
            final TileView previousTile = currentTile;
            final TileView newTile = nextTile;
            if (newTile != null) {
                FlipboardManager instance = FlipboardManager.instance;
                FlipboardManager.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fields are swapped before the animation starts, so later calls
                        // already treat the new tile as current.
                        currentTile = newTile;
                        nextTile = null;
                        updateBusyVisibility();
                        TOCView tocView = getTOCView();
                        if (tocView != null && getTOCPage() != null) {
                            // The page's parent is cast to FlippingContainer, so the page must sit
                            // inside one.
                            FlippingContainer container = (FlippingContainer) getTOCPage().getParent();
                            tocView.flipTile(newTile, previousTile, container, new Runnable() {
                                @Override
                                public void run() {
                                    // When the flip completes, the new tile is shown and the old
                                    // one is removed from this container.
                                    newTile.setVisibility(VISIBLE);
                                    if (previousTile != null) {
                                        removeView(previousTile);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    protected TileView createTile(boolean isCurrent) {
        // An overridable factory; isCurrent is true when a current tile already exists.
        return new TileView(this, gridColumn, gridRow, isCurrent);
    }

    private void setNextTile() {
        FlipboardUtil.checkpoint("TileContainer:setNextTile");
        // The new tile is added invisible. The spinner and badge are then brought in front of it,
        // and any older pending tile is removed and replaced.
        TileView tile = createTile(currentTile != null);
        gridColumn = -1;
        tile.setVisibility(View.INVISIBLE);
        addView(tile);
        if (busyView != null) {
            busyView.bringToFront();
        }
        if (this.deleteImage != null) {
            this.deleteImage.bringToFront();
        }
        if (nextTile != null) {
            this.removeView(nextTile);
        }
        nextTile = tile;
        updateBusyVisibility();
        // With no current item to flip away from, the tile is treated as ready at once and takes
        // the direct swap path in onTileReady.
        if (currentTile == null || currentTile.item == null) {
            onTileReady(tile);
        }
    }

    public View getDeleteImage() {
        return deleteImage;
    }

    public TileView getCurrentTile() {
        return currentTile;
    }

    /**
     * A fixed tile showing a count of further sections. It scales for editing like TileContainer,
     * but it returns no drag view and reports that it cannot be moved.
     */
    public static class MoreTileContainer extends FrameLayout implements DynamicGridLayout.DragCandidate, FLAnimation.Scaleable {

        private MoreTile moreTile;
        private float scale = 1f;
        DynamicGridLayout.State state = DynamicGridLayout.State.normal;

        public MoreTileContainer(Context context) {
            super(context);
            moreTile = new MoreTile(context);
            addView(moreTile);
            setWillNotDraw(false);
        }

        public static class MoreTile extends FLRelativeLayout implements View.OnClickListener {

            private int count;
            protected FLStaticTextView label;

            public MoreTile(Context context) {
                super(context);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the tile fills its parent and the
                // label wraps its text.
                setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                setBackgroundColor(ContextCompat.getColor(context, R.color.very_light_gray));
                label = new FLStaticTextView(context, null);
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(-2, -2);
                labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                label.setLayoutParams(labelParams);
                // The label uses the dimension resource reduced by 2 dp, converted to pixels.
                label.setTextSize2(0, getResources().getDimensionPixelSize(R.dimen.toc_more_tile_text) - AndroidUtil.dpToPx(2.0f, context));
                label.setTextColor(ContextCompat.getColor(context,R.color.charcoal));
                label.setId(1);
                label.setPadding(0, 0, 10, 0);
                this.addView(label);
                // The highlight overlay is added last, so it fills the tile and draws above the
                // label.
                View highlightOverlay = new View(context);
                highlightOverlay.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                highlightOverlay.setBackgroundResource(R.drawable.tile_highlight);
                this.addView(highlightOverlay);
                this.setOnClickListener(this);
            }


            void setCount(int count) {
                // The label text is not set here; onMeasure rebuilds it from count after
                // requestLayout.
                this.count = count;
                this.requestLayout();
            }

            @Override
            public void onClick(View view) {
                if (!FlipboardManager.isInteractionDisabled()) {
                    TOCView tocView = AndroidUtil.findParentOfType(this, TOCView.class);
                    // A tap ends editing when the grid is in edit mode. Otherwise it opens the
                    // content drawer on the favorites category, which requires the context to be
                    // an Activity.
                    if (tocView != null && tocView.isEditing()) {
                        tocView.endEditing();
                    } else {
                        ContentDrawerTabletActivity.startWithCategory((Activity) this.getContext(), "content_drawer_category_favorites");
                    }

                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A positive count fills the formatted label, and zero or a negative count shows
                // the empty label.
                if (count > 0) {
                    label.setText(Format.format(getResources().getString(R.string.more_tile_tab_label), count));
                } else {
                    label.setText(getResources().getString(R.string.more_tile_tab_empty_label));

                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
        }

        @Override
        public float getScale() {
            return scale;
        }

        @Override
        public void setScale(float scale) {
            // Only this view is invalidated, since it has no badge extending past its bounds.
            this.scale = scale;
            invalidate();
        }

        @Override
        public final void setState(DynamicGridLayout.State newState, boolean animate) {
            int durationMillis = 350;
            if (state != newState) {
                state = newState;
                // Only editing shrinks this tile. Every other state, dragging included, goes back
                // to full size.
                switch (newState) {
                    case editing:
                        new FLAnimation.Scale(this, 0.97f, animate ? durationMillis : 0);
                        break;
                    default:
                        new FLAnimation.Scale(this, 1.0f, animate ? durationMillis : 0);
                        break;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (scale != 1.0f) {
                canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
            }
            super.onDraw(canvas);
        }

        public void setCount(int newCount) {
            moreTile.setCount(newCount);
        }

        @Override
        public final View createDragView(boolean enableClick) {
            // Returning null and reporting canBeMoved() as false keep this tile out of dragging.
            return null;
        }

        @Override
        public final boolean canBeMoved() {
            return false;
        }
    }
}

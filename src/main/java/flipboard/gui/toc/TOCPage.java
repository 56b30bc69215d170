/*
 * Shows one page of the table-of-contents grid: section tiles, a paginator, account details, a
 * toolbar menu and a network-state view, plus hover previews of a tile's latest items. Network and
 * user observers are registered when the page is attached and removed when it is detached, and
 * they hand their updates to the main thread. Hovering a tile schedules a preview. The preview is
 * measured and positioned around its tile in onMeasure and onLayout, then scaled and faded in or
 * out. setSections, setLast and setFlipping are driven by the owning TOCView, and the first two
 * check that they run on the UI thread.
 */
package flipboard.gui.toc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import flipboard.activities.ComposeActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLRelativeLayout;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.samsung.spen.OnSamsungViewListener;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class TOCPage extends FLRelativeLayout implements OnSamsungViewListener, FLViewIntf {
    static Log tileLog = Log.getLog("tileflips");
	static Log sectionPreviewLog = Log.getLog("sectionpreview");

    /**
     * Sections currently shown as tiles on this page. A copy-on-write list is used because
     * setFlipping iterates it on an IO thread while setSections replaces its contents on the UI
     * thread; iterators see a snapshot, so they never throw on concurrent change.
     */
    final CopyOnWriteArrayList<Section> sections = new CopyOnWriteArrayList<Section>();

    /**
     * One-based or zero-based only as the caller supplies it; shown in the paginator together with
     * pageCount and compared against other pages in setFlipping.
     */
    protected int pageNumber;
    protected int pageCount;
    protected DynamicGridLayout gridLayout;
    protected FLTextIntf paginatorText;
    protected TOCSearchBoxContainer searchBoxContainer;
    protected ImageView searchIconView;
    protected TOCView tocView;
    protected int maxTiles;
    View connectedView;
    View disconnectedView;
    private Observer<NetworkManager,Boolean,Boolean> connectionObserver;
	private Observer<User, User.Message, Object> userObserver;
	private FLTextView accountNameView;
	private FLStaticTextView magazineCountView;
	private ImageView accountIconView;
	/**
	 * Extra tile shown only on the last page; non-null exactly while setLast(true) is in effect.
	 */
	protected TileContainer.MoreTileContainer moreTileContainer;
	/**
	 * Preview currently showing or being built; cleared in hideSectionPreview before the old view
	 * is removed, so a new preview can start while the previous one is still animating out.
	 */
	protected TOCSectionPreview latestSectionPreview;
	/**
	 * Every preview still attached to this layout, including ones fading out, so onMeasure and
	 * onLayout keep sizing and placing them until the delayed removal runs.
	 */
	protected final List<TOCSectionPreview> sectionPreviews = new ArrayList<TOCSectionPreview>();

    public TOCPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        // The observers are created here rather than in the constructor so that each attach pairs
        // with the removal in onDetachedFromWindow.
        super.onAttachedToWindow();
        
        // Network callbacks may arrive off the UI thread, so the view update is posted to the main
        // thread.
        connectionObserver = new Observer<NetworkManager, Boolean, Boolean>() {
            @Override
            public void onEvent(NetworkManager networkManager, final Boolean connected, Boolean noConnection) {
            	FlipboardManager.logString("Notify connection on TOC page, connected: " +connected);
            	
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                    	FlipboardManager.logString("Running on UI thread for TOC page");
                        updateNoInternetView(connected);
                    }
                });
            }

        };

        NetworkManager.instance.addObserver(connectionObserver);
        // Sync once immediately, since the observer only reports later changes.
        updateNoInternetView(NetworkManager.instance.isConnected());

        // Any user event, whatever its message, triggers a full refresh of the account name, icon
        // and magazine count on the main thread.
        userObserver = new Observer<User,User.Message,Object> () {
			@Override
			public void onEvent(final User user, User.Message arg1, Object arg2) {
				FlipboardManager.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						updateUserInfo(user);
					}
				});
			}

        };
        FlipboardManager.INSTANCE.getUser().addObserver(userObserver);
    }
    
	/**
	 * Toggles between the normal content and the no-internet view. connectedView may be absent,
	 * but disconnectedView is used without a check, so the layout must provide the no_internet
	 * view before this is called.
	 */
	public final void updateNoInternetView(boolean connected) {
		FlipboardManager.logString("Updating the no-internet view on page " + this.pageNumber);

		if (connected) {
			if (this.connectedView != null)
				this.connectedView.setVisibility(View.VISIBLE);
			this.disconnectedView.setVisibility(View.GONE);
		} else {
			if (this.connectedView != null)
				this.connectedView.setVisibility(View.GONE);
			this.disconnectedView.setVisibility(View.VISIBLE);
		}
   }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null checks let detach run safely even if attach never registered the observers; nulling
        // the fields allows a fresh set on the next attach.
        if (this.connectionObserver != null) {
            NetworkManager.instance.removeObserver(this.connectionObserver);
            this.connectionObserver = null;
        }
        if (this.userObserver != null) {
	        FlipboardManager.INSTANCE.getUser().removeObserver(this.userObserver);
	        this.userObserver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Show the search box again when the page regains window focus
        if (hasWindowFocus) {
            // Both views are hidden by the search-box click animation before the search screen
            // opens; returning focus is what restores them.
            if (this.searchBoxContainer != null) {
                searchBoxContainer.setVisibility(VISIBLE);
            }
			if (searchIconView != null) {
				searchIconView.setVisibility(VISIBLE);
			}
        }
    }

    public void setTocView(TOCView tocView) {
        this.tocView = tocView;
    }

    @Override
    protected void onFinishInflate() {
        // The grid is looked up and sized only once, so a repeated onFinishInflate does not
        // reconfigure it.
        if (this.gridLayout == null) {
            this.gridLayout = (DynamicGridLayout) findViewById(R.id.toc_grid);

            // On large tablets the grid dimensions come from resources. Landscape passes the
            // portrait rows as columns and the portrait columns as rows, so the tile count stays
            // the same when the device rotates.
            if (FlipboardApplication.instance.isTablet2()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridLayout.setGridSize(getResources().getInteger(R.integer.toc_grid_portrait_columns), getResources().getInteger(R.integer.toc_grid_portrait_rows));
                } else {
                    // landscape: swapped
                    this.gridLayout.setGridSize(getResources().getInteger(R.integer.toc_grid_portrait_rows),getResources().getInteger(R.integer.toc_grid_portrait_columns));
                }

                searchBoxContainer = (TOCSearchBoxContainer) findViewById(R.id.toc_search_box_container);
                if(searchBoxContainer != null) {
                    searchBoxContainer.setClickable(true);
                    searchBoxContainer.setOnClickListener(new SearchBoxOnClickListener());
                }

            } else {
                // Phones use a fixed six-tile grid: 3 by 2 in portrait, 2 by 3 in landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.gridLayout.setGridSize(3, 2);
                } else {
                    // landscape: swapped
                    this.gridLayout.setGridSize(2, 3);
                }
            }

            if (FlipboardApplication.instance.isTablet2()) {
                int defaultGridGap = getResources().getDimensionPixelSize(R.dimen.default_grid_gap);
                this.gridLayout.setPadding(0, defaultGridGap, 0, 0);
            } else {
                // Phones get a top padding of one and a half grid gaps, truncated to an int; for
                // example a 10px gap gives 15px.
                int defaultGridGap = (int) (getResources().getDimensionPixelSize(R.dimen.default_grid_gap) * 1.5);
                this.gridLayout.setPadding(0, defaultGridGap, 0, 0);
            }
        }

        // The horizontal and vertical gaps are reset on every call, outside the one-time setup
        // above.
        int defaultGridGap = getResources().getDimensionPixelSize(R.dimen.default_grid_gap);
        this.gridLayout.horizontalGap = defaultGridGap;
        this.gridLayout.verticalGap = defaultGridGap;

        paginatorText = (FLTextIntf)this.findViewById(R.id.toc_paginator_text);
        if (paginatorText != null) {
            // Paginator text is filled from the fields as they stand at inflate time;
            // updatePaginator rewrites it later.
            paginatorText.setText(Format.format(this.getContext().getString(R.string.page_of_number), pageNumber, pageCount));
        }

        connectedView = findViewById(R.id.content);
        disconnectedView = findViewById(R.id.no_internet);
        // connectedView and disconnectedView must be found before this call, because
        // updateNoInternetView reads them.
        updateNoInternetView(NetworkManager.instance.isConnected());
        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	toolbar.inflateMenu(R.menu.toolbar_menu);
        	toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        		@Override
        		public boolean onMenuItemClick(final MenuItem item) {
        			// The page's context is assumed to be a TOCActivity; the cast fails for any
        			// other host.
        			final TOCActivity activity = (TOCActivity) getContext();
        			switch (item.getItemId()) {
        				case R.id.menu_settings:
        					// When the TOC overlay is open, it is hidden first and the settings
        					// screen is started 350ms later from the shared timer, so the
        					// overlay's hide begins before the new screen opens.
        					if (tocView != null && tocView.isOverlayShown()) {
        						tocView.hideOverlay();
        						FlipboardManager.getTimer().schedule(new TimerTask() {
        							@Override
        							public void run() {
        								activity.startActivity(new Intent(activity, SettingsActivity.class));
        							}
        						}, 350L);
        					} else {
        						activity.startActivity(new Intent(activity, SettingsActivity.class));
        					}
        					return true;
        				case R.id.menu_compose:
        					activity.startActivity(new Intent(activity, ComposeActivity.class));
        					return true;
        				default:
        					return false;
        			}
        		}
        	});
        }

        // These views are optional per layout; updateUserInfo checks some of them for null.
        this.accountNameView = (FLTextView) findViewById(R.id.toc_account_name);
        this.magazineCountView = (FLStaticTextView) findViewById(R.id.toc_account_magazine_count);
        this.accountIconView = (ImageView) findViewById(R.id.toc_account_icon);
        this.searchIconView = (ImageView)this.findViewById(R.id.tile_search_icon);

        updateUserInfo(FlipboardManager.INSTANCE.getUser());

        // Tapping the content area asks the activity to refresh the user, which in turn can
        // trigger userObserver and updateUserInfo.
        connectedView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((TOCActivity) getContext()).refreshUser();
			}
		});

        // The superclass call comes last, after all child lookups and listeners are in place.
        super.onFinishInflate();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each preview is measured at one and a half times its anchor tile plus its own padding,
		// exactly. For example, a 200x160 tile with 10px padding on every side gives a 320x260
		// preview.
		for(TOCSectionPreview sectionPreview : sectionPreviews) {
			sectionPreview.measure(MeasureSpec.makeMeasureSpec(sectionPreview.getAnchor().getWidth() * 3/2 + sectionPreview.getPaddingLeft() + sectionPreview.getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sectionPreview.getAnchor().getHeight() * 3/2 + sectionPreview.getPaddingTop() + sectionPreview.getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
        // Each preview is centred on its anchor tile unless that would push its content outside
        // the grid. In that case it is aligned to the tile's edge on that side, so it grows
        // inward.
        for(TOCSectionPreview sectionPreview : sectionPreviews) {
			// The anchor's position comes from AndroidUtil.getViewLocation, and the grid bounds it
			// is checked against are the grid's top and bottom offset by this layout's top.
			int[] tilesXY = AndroidUtil.getViewLocation(sectionPreview.getAnchor());
			int top;
			int bottom = tilesXY[1] + sectionPreview.getAnchor().getHeight() / 2 + sectionPreview.getMeasuredHeight() / 2 - sectionPreview.getPaddingBottom();
			int minTop = tilesXY[1] + sectionPreview.getAnchor().getHeight() / 2 - sectionPreview.getMeasuredHeight() / 2 + sectionPreview.getPaddingTop();
			// Example: tile at y=100, height 200, preview measured height 320, padding 10. Centred
			// content top is 100+100-160+10=50. If the grid starts at 80, 50 is too high, so top
			// becomes 90 and the content starts at the tile's top, 100.
			if (minTop < gridLayout.getTop() + t) {
				top = tilesXY[1] - sectionPreview.getPaddingTop();
			} else if (bottom > gridLayout.getBottom() + t) {
				// Near the bottom edge the content's bottom is aligned with the tile's bottom, and
				// the preview extends upward.
				top = tilesXY[1] + sectionPreview.getAnchor().getHeight() - sectionPreview.getMeasuredHeight() + sectionPreview.getPaddingBottom();
			} else {
				top = tilesXY[1] + sectionPreview.getAnchor().getHeight() / 2 - (sectionPreview.getMeasuredHeight() - sectionPreview.getPaddingTop() - sectionPreview.getPaddingBottom()) / 2 - sectionPreview.getPaddingTop();
			}

			int left;
			int right = tilesXY[0] + sectionPreview.getAnchor().getWidth() / 2 + sectionPreview.getMeasuredWidth() / 2 - sectionPreview.getPaddingRight();
			int minLeft = tilesXY[0] + sectionPreview.getAnchor().getWidth() / 2 - sectionPreview.getMeasuredWidth() / 2 + sectionPreview.getPaddingLeft();
			// Horizontal bounds are compared against the grid's left and right without adding l,
			// unlike the vertical check above.
			if (minLeft < gridLayout.getLeft()) {
				left = tilesXY[0] - sectionPreview.getPaddingLeft();
			} else if (right > gridLayout.getRight()) {
				left = tilesXY[0] + sectionPreview.getAnchor().getWidth() - sectionPreview.getMeasuredWidth() + sectionPreview.getPaddingRight();
			} else {
				left = tilesXY[0] + sectionPreview.getAnchor().getWidth() / 2 - (sectionPreview.getMeasuredWidth() - sectionPreview.getPaddingLeft() - sectionPreview.getPaddingRight()) / 2 - sectionPreview.getPaddingLeft();
			}

			// The preview is laid out at its measured size, so its position depends on onMeasure
			// having run first.
			sectionPreview.layout(left, top, left + sectionPreview.getMeasuredWidth(), top + sectionPreview.getMeasuredHeight());
		}
	}



	protected View getLatestSectionPreview(){
		return this.latestSectionPreview;
	}

	/**
	 * Builds and animates a preview for a tile's section, then after one second hides it unless
	 * the pointer has moved onto it. Non-tile views and sections with no loaded items are ignored.
	 * If a preview already exists, only the hide check is scheduled again.
	 */
	protected final void showSectionPreview(View v) {
		sectionPreviewLog.debug("Enter TOCPage.showSectionPreview() actually show sectionPreview");
		if(v instanceof TileContainer){
			TileContainer tile = (TileContainer) v;
			// loadItems is called on the UI thread here and must return a non-null list.
			List<FeedItem> previewItems = tile.section.loadItems();
			if(previewItems.size() == 0){
				return;
			}
            if(this.latestSectionPreview == null) {
                this.latestSectionPreview = (TOCSectionPreview)View.inflate(getContext(), R.layout.preview_section, null);
				// The anchor must be set before measuring, layout and the pivot calculations,
				// which all read its size and position.
				this.latestSectionPreview.setAnchor(v);

                this.latestSectionPreview.setIsCoverStories(tile.section.isCoverStories());
                addView(this.latestSectionPreview);
                // Registering in sectionPreviews is what makes onMeasure and onLayout size and
                // place the new view.
                sectionPreviews.add(this.latestSectionPreview);
                // The page listens to hover events on the preview, so onHoverExit can hide it when
                // the pointer leaves.
                this.latestSectionPreview.setSPenHoverListener(this);
                this.latestSectionPreview.setSection(tile.section);

                TOCSectionPreview preview = this.latestSectionPreview;
                FeedItem coverItem = preview.section.coverItem;
                // Without a cover item the preview keeps its inflated defaults, with no image,
                // title or item rows; it is still animated in.
                if (coverItem != null) {
                    // Use the cover image, or the tile's gradient when there is none
                    if (!coverItem.hasImage()) {
                        if (preview.anchor instanceof TileContainer) {
                            // The preview reuses the gradient chosen by the anchor tile's current
                            // tile view, so an imageless preview matches the tile it grew from.
                            int gradientIndex = ((TileContainer) preview.anchor).getCurrentTile().getGradientIndex();
                            preview.mediaView.setBackgroundDrawable(ResourcesCompat.getDrawable(preview.getResources(), TileView.gradientBackgrounds[gradientIndex], null));
                        }
                    } else {
                        Load.createLoader(preview.getContext()).load(coverItem.getAvailableImage()).into(preview.mediaView);
                    }
                    if (coverItem != null) {
                        if (preview.section.isCoverStories()) {
                            preview.titleView.setText(preview.getResources().getString(R.string.cover_stories));
                        } else {
                            preview.titleView.setText(preview.section.getTitle());
                        }
                    }
                    // On phones the cover-stories title uses a dedicated text size.
                    if (preview.isCoverStories && !FlipboardApplication.instance.isTablet2()) {
                        preview.titleView.setTextSize2(0, preview.getResources().getDimensionPixelSize(R.dimen.section_preview_cover_title_size));
                    }

                    // At most three items are shown in the preview
                    List<TOCSectionPreview.SectionPreviewItem> itemList = new ArrayList<TOCSectionPreview.SectionPreviewItem>();
                    // Items are taken in list order and the loop stops once three are collected;
                    // fewer items produce fewer rows.
                    for (FeedItem feedItem : previewItems) {
                        itemList.add(new TOCSectionPreview.SectionPreviewItem(feedItem));
                        if (itemList.size() >= 3) {
                            break;
                        }
                    }
                    // Old rows are cleared before adding new ones.
                    preview.itemContainer.removeAllViews();
                    for (int i = 0; i < itemList.size(); i++) {
                        View itemView = View.inflate(preview.getContext(), R.layout.preview_section_item, null);
                        FLTextIntf titleText = (FLTextIntf) itemView.findViewById(R.id.title);
                        FLTextIntf excerptText = (FLTextIntf) itemView.findViewById(R.id.preview_item_excerpt);
                        FLTextIntf timeText = (FLTextIntf) itemView.findViewById(R.id.preview_item_time);
                        View divider = itemView.findViewById(R.id.preview_item_divider);
                        // Only rows after the first show a divider, so the separator sits between
                        // rows and never above the first.
                        if (i > 0) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        TOCSectionPreview.SectionPreviewItem previewItem = itemList.get(i);
                        titleText.setText(previewItem.title);
                        // the line under the title names the item's author
                        if (previewItem.author != null && previewItem.author.length() > 0) {
                            excerptText.setText(previewItem.author);
                            excerptText.setVisibility(View.VISIBLE);
                        } else {
                            excerptText.setVisibility(View.GONE);
                        }
                        // dateCreated is multiplied by 1000 as a long before formatting; for
                        // example 1500 becomes 1500000.
                        timeText.setText(TimeUtil.formatRelativeTime(preview.getContext(), previewItem.dateCreated * 1000L));
                        preview.itemContainer.addView(itemView);
                    }
                }

				// The preview starts at two thirds of its size, which is roughly the tile's own
				// size since the preview is one and a half tiles plus padding, and grows to full
				// size over 300ms. setFillBefore applies the small starting scale before the first
				// frame.
				Animation animation = new ScaleAnimation(1.0f/1.5f, 1.0f, 1.0f/1.5f, 1.0f, Animation.RELATIVE_TO_SELF, computePivotX(this.latestSectionPreview), Animation.RELATIVE_TO_SELF, computePivotY(this.latestSectionPreview));
				animation.setDuration(300);
				animation.setFillBefore(true);

				this.latestSectionPreview.startAnimation(animation);

                TOCSectionPreview.fadeIn(preview.headerView);
                TOCSectionPreview.fadeIn(preview.itemContainer);
                if (preview.isCoverStories) {
                    // the cover stories preview ends with who shared them
                    TOCSectionPreview.fadeIn(preview.provenanceContainer);
                }
            }
			// This check is posted whether the preview was just created or already existed. If the
			// pointer is not on the preview after one second, it is hidden.
			FlipboardManager.INSTANCE.postDelayed(1000, new Runnable() {
				@Override
				public void run() {
					if (latestSectionPreview != null && !latestSectionPreview.hovering) {
						sectionPreviewLog.debug("Enter POST showSectionPreview Runnable.   latestSectionPreview is not hoverred. Remove sectionPreview");
						hideSectionPreview();
					}
				}
			});
		}
	}

	/**
	 * Reverses the show animation: the preview shrinks to two thirds and fades its parts over
	 * 300ms. Then, after the same delay, it is removed from the layout and from sectionPreviews.
	 * Calling it with no current preview only logs.
	 */
	protected final void hideSectionPreview() {
		if(this.latestSectionPreview != null) {
			sectionPreviewLog.debug("Enter TOCPage.hideSectionPreview() and latestSectionPreview is set, start a delayed job to remove sectionPreview");

			// setFillAfter keeps the shrunken state after the animation ends, so the preview does
			// not jump back to full size before the delayed removal.
			Animation animation = new ScaleAnimation(1.0f, 1.0f / 1.5f, 1.0f, 1.0f / 1.5f, Animation.RELATIVE_TO_SELF, computePivotX(this.latestSectionPreview), Animation.RELATIVE_TO_SELF, computePivotY(this.latestSectionPreview));
			animation.setDuration(300);
			animation.setFillAfter(true);
			this.latestSectionPreview.startAnimation(animation);
            TOCSectionPreview preview = this.latestSectionPreview;
            TOCSectionPreview.fadeOut(preview.headerView, 300);
            TOCSectionPreview.fadeOut(preview.itemContainer, 300);
            if (preview.isCoverStories) {
                TOCSectionPreview.fadeOut(preview.provenanceContainer, 300);
            }
            // The view is captured in a final local because latestSectionPreview is set to null
            // below, before the delayed removal runs.
            final TOCSectionPreview removedPreview = latestSectionPreview;
            FlipboardManager.INSTANCE.postDelayed(300, new Runnable() {
                @Override
                public void run() {
                    sectionPreviewLog.debug("TOCPage.hideSectionPreview().Runnable actually remove sectionPreview");
                    removedPreview.clearAnimation();
					TOCPage.this.removeView(removedPreview);
					sectionPreviews.remove(removedPreview);
                }
            });

			// The listener is detached only if it still points to this page, so hover events from
			// the fading preview no longer reach onHoverExit.
			if(this.latestSectionPreview.sPenHoverListener == this){
				this.latestSectionPreview.sPenHoverListener = null;
			}
			this.latestSectionPreview = null;
		} else {
			sectionPreviewLog.debug("Enter TOCPage.hideSectionPreview() but latestSectionPreview is null. Do nothing");
		}

	}

	/**
	 * The returned pivot is a fraction of the preview's width, with the same width formula as
	 * onMeasure. A tile in the first column pivots at the content's left edge, and a tile whose
	 * right edge passes 90% of the grid width pivots at the right content edge; otherwise the
	 * pivot is the centre. Example: width 320, padding 10, left column gives 10/320 = 0.03125.
	 */
	private float computePivotX(TOCSectionPreview preview) {
		int[] tilesXY = AndroidUtil.getViewLocation(preview.getAnchor());
		float pivotX = 0.5f;

		int scaleWidth = preview.getAnchor().getWidth() * 3/2 + preview.getPaddingLeft() + preview.getPaddingRight();

		// The left-column test compares the tile's x position against half the tile's own width,
		// so any tile starting further right counts as not leftmost.
		if (tilesXY[0] < preview.getAnchor().getWidth() * 0.5f) {
			// Left side
			pivotX = (float) preview.getPaddingLeft() / scaleWidth;
		} else if(tilesXY[0] + preview.getAnchor().getWidth() > gridLayout.getWidth() *0.9f){
			// Right side
			pivotX = (float) (scaleWidth - preview.getPaddingRight()) / scaleWidth;
		}

		return pivotX;
	}

	/**
	 * The vertical pivot works like computePivotX. If the tile's bottom passes 85% of this page's
	 * height, it is anchored at the content's bottom edge. If the tile's top within its parent is
	 * less than one tile height, as in the first row, it is anchored at the content's top edge.
	 * Otherwise it is the centre.
	 */
	private float computePivotY(TOCSectionPreview preview) {
		int[] tilesXY = AndroidUtil.getViewLocation(preview.getAnchor());
		float pivotY = 0.5f;
		int scaleHeight = preview.getAnchor().getHeight() * 3/2 + preview.getPaddingTop() + preview.getPaddingBottom();

		if(tilesXY[1] + preview.getAnchor().getHeight() > getHeight() * 0.85f){
			// Bottom side
			pivotY = (float) (scaleHeight - preview.getPaddingBottom()) / scaleHeight;
		}else if (preview.getAnchor().getTop() < preview.getAnchor().getHeight()){
			// Top side
			pivotY = (float) preview.getPaddingTop() / scaleHeight;
		}

		return pivotY;
	}

	@Override
	public final void onHoverEnter(final View view) {

		sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter");
        // Any current preview is hidden at once. A new one is shown only if the same tile is still
        // hovered after 500ms, so quick passes across tiles open nothing.
        if(view instanceof TileContainer) {
            sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter() and latestSectionPreview is not set, start a delayed job 500ms to show sectionPreview");
            hideSectionPreview();
            FlipboardManager.INSTANCE.postDelayed(500, new Runnable() {
                @Override
    			@SuppressLint("NewApi")
                public void run() {
                    // View.isHovered requires API 14, which is what the NewApi suppression covers.
                    if (view.isHovered()) {
                        sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter().Runnable and the tile is still hoverred. Now actually show sectionPreview");
                        showSectionPreview(view);
                    } else {
                        sectionPreviewLog.debug("Enter TOCPage.onSPenHoverEnter().Runnable. Section tile is NOT hoverred. NOT SHOW sectionPreview");
                    }
                }
            });
        }
	}

	@Override
	public final void onHoverExit(View view) {
		// Exits from tiles are ignored; only leaving the preview itself closes it, which lets the
		// pointer move from a tile onto its preview.
		if(view instanceof TOCSectionPreview && this.latestSectionPreview != null ) {
            sectionPreviewLog.debug("Enter TOCPage.onSPenHoverExit()");
			hideSectionPreview();
		}
	}

	public final void updateUserInfo(User user) {
		// Without a Flipboard account, or when the layout has no account icon view, the page shows
		// a login prompt and an unavailable-magazines line instead of account details.
		if (user.hasNoFlipboardAccount() || this.accountIconView == null) {
			Resources res = getResources();
            if (accountNameView != null) {
                String noAccountName = res.getString(R.string.tap_to_login);
                accountNameView.setText(noAccountName);
            }
            if (this.magazineCountView != null) {
	            String noAccountSubtitle = res.getString(R.string.magazines_unavailable);
	            this.magazineCountView.setText(noAccountSubtitle);
	            this.magazineCountView.setVisibility(View.VISIBLE);
            }
			if (this.accountIconView != null)
				this.accountIconView.setImageResource(R.drawable.gravatar_user_silo);
			return;
		}

		// Past the guard, the account, the name view and the count view are used without null
		// checks, so a layout with an icon view must also provide them.
		Account account = user.getAccountForService("flipboard");
		if (account.getIcon() == null) {
			this.accountIconView.setImageResource(R.drawable.gravatar_user_silo);
		} else {
			// The remote icon is loaded as a circle with the default silhouette as placeholder.
			Load.createLoader(getContext()).asCircle().placeholder(R.drawable.gravatar_user_silo).load(account.getIcon()).into(this.accountIconView);
		}
		this.accountNameView.setText(account.getName());

		List<Magazine> magazines = user.getAllMagazines();
		if (!magazines.isEmpty()) {
			int magazineCount = magazines.size();
			// Exactly one magazine uses the singular string; any other positive count uses the
			// template, for example "5" filled into the plural text. An empty list hides the line.
			String magazineCountTextTemplate = magazineCount == 1 ? getResources().getString(R.string.magazine_count_singular) : getResources().getString(R.string.magazine_count_text_template);
			magazineCountView.setText(Format.format(magazineCountTextTemplate, magazineCount));
			magazineCountView.setVisibility(View.VISIBLE);
		} else {
			magazineCountView.setVisibility(View.GONE);
		}
	}

	public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Changes only the total, keeping the current page number.
     */
    protected void setPaginator(int pageCount) {
        updatePaginator(pageNumber, pageCount);
    }

    protected final void updatePaginator(int pageNumber, int pageCount) {
        this.pageNumber = pageNumber;
        this.pageCount = pageCount;
        if (paginatorText != null) {
            paginatorText.setText(Format.format(getContext().getString(R.string.page_of_number), pageNumber, pageCount));
        }
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Rebuilds the grid for the given sections, reusing tiles from the caller's map. Each reused
     * tile is removed from the map, so afterwards the map holds only tiles this page did not take.
     * A tile found in another grid is moved here.
     */
    void setSections(List<Section> sections, final Map<Section, TileContainer> tiles) {
        FlipboardUtil.checkUIThread("TOCPage:setSections");
        List<View> viewList = new ArrayList<View>(sections.size());
        for (Section section : sections) {
            // Newly created tiles start in editing state when the TOC is being edited, matching
            // tiles already on screen.
            TileContainer v = tiles.get(section);
            if (v == null) {
                v = new TileContainer(this.getContext(), section);
                if(tocView.isEditing()) {
                    v.setState(DynamicGridLayout.State.editing, false);
                }
                v.setSPenHoverListener(this);
                this.sections.add(section);

                gridLayout.addView(v);
            } else if (AndroidUtil.containsChild(gridLayout, v)) {
                // A tile already in this grid stays where it is; only its map entry is consumed.
                tiles.remove(v.section);
            } else {
                ((DynamicGridLayout) v.getParent()).removeView(v);
                tiles.remove(v.section);
                gridLayout.addView(v);
            }

            viewList.add(v);

            // Every section placed on this page is marked inactive.
            section.setActive(false);
        }

        // The grid is told the visual order explicitly, since reused tiles keep their old child
        // positions.
        gridLayout.setGridOrder(viewList);
        gridLayout.clearDisappearingChildren();


        // Tiles added above would otherwise sit above the more tile in child order.
        if (moreTileContainer != null) {
            // Keep the more tile on top
            moreTileContainer.bringToFront();
        }

        gridLayout.requestLayout();
        // The list is replaced rather than merged, so the additions made for new tiles inside the
        // loop do not leave duplicates.
        this.sections.clear();
        this.sections.addAll(sections);
    }

    public void setMaxTiles(int maxTiles) {
        this.maxTiles = maxTiles;
    }

    /**
     * Only the last page carries the more tile. The call is idempotent: repeated true does not add
     * a second tile, and repeated false does nothing.
     */
    public void setLast(boolean isLast) {
        FlipboardUtil.checkUIThread("TOCPage:setLast");
        if (isLast) {
            // add more tile
            if (moreTileContainer == null) {
                moreTileContainer = new TileContainer.MoreTileContainer(getContext());
                gridLayout.addView(moreTileContainer);
            }
        } else {
            // remove more tile
            if (moreTileContainer != null) {
                gridLayout.removeView(moreTileContainer);
                moreTileContainer = null;
            }
        }
    }

    /**
     * Ignored when this page has no more tile.
     */
    public void setMoreTileCount(int moreTileCount) {
        if(moreTileContainer!=null) {
            moreTileContainer.setCount(moreTileCount);
        }
    }

    /**
     * Only the icon moves here. The box's own expansion is started by SearchBoxOnClickListener.
     */
    final void showSearchBox(){
        // Slide the search icon out to the right by its own width
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF,1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f
        );
        anim.setDuration(300);
        searchIconView.startAnimation(anim);
    }

    /**
     * Starting a flip on a phone refreshes the sections of every other page and loads this page's
     * items, both on the IO thread. Tablets and the end of a flip do nothing here.
     */
    @Override
    public final void setFlipping(boolean flipping) {
        if(flipping && !FlipboardApplication.instance.isTablet2()) {
            FlipboardManager.INSTANCE.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {

                        // Refresh the sections of all other pages
                        for (TOCPage page : tocView.getPages()) {
                            // Pages are told apart by page number, so pages sharing this page's
                            // number are skipped along with this one.
                            if (page.getPageNumber() != TOCPage.this.pageNumber) {
                                for (Section s : page.getSections()) {
                                    s.refresh();
                                }
                            }
                        }
                        // Load the items of this page's sections
                        for (Section section : sections) {
                            section.loadItems();
                        }

                }
            });
        }
    }

    // Called when the search box is clicked.
    class SearchBoxOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v){
            // Three 300ms animations run together: the icon slides right, the box content shifts
            // right by the icon's width, and the box background stretches to cover the icon's
            // space.
            showSearchBox();

            final TOCSearchBoxContainer toc = searchBoxContainer;
            // The measured width is read before any animation starts, so all three use the same
            // distance.
            final int searchIconWidth = searchIconView.getMeasuredWidth();
            // Open the search screen once the box has expanded
            Animation.AnimationListener animListner = new Animation.AnimationListener(){

                @Override
                public void onAnimationEnd(Animation animation){

                    // The box and icon are hidden before the search screen opens;
                    // onWindowFocusChanged makes them visible again when focus returns.
                    searchBoxContainer.setVisibility(INVISIBLE);
                    searchIconView.setVisibility(INVISIBLE);

                    Intent intent = new Intent(TOCPage.this.getContext(), SearchTabletActivity.class);
                    TOCPage.this.getContext().startActivity(intent);

                }

                @Override
                public void onAnimationStart(Animation animation){}
                @Override
                public void onAnimationRepeat(Animation animation){}
            };

            // ABSOLUTE is used so the content moves exactly the icon's pixel width, keeping it
            // aligned with the stretched background.
            Animation layoutAnim = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f,TranslateAnimation.ABSOLUTE,(float) searchIconWidth,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f
            );
            layoutAnim.setDuration(300);
            toc.contentView.startAnimation(layoutAnim);

            // Widen the box by the width of the search icon
            final float scaleXPerRatio = (float)(searchIconWidth+toc.backgroundView.getMeasuredWidth())/toc.backgroundView.getMeasuredWidth();
            final float scaleYPerRatio = 1.0f;

            Animation anim2 = new ScaleAnimation(1.0f, scaleXPerRatio, 1.0f, scaleYPerRatio, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim2.setDuration(300);
            // Only the background animation carries the listener, so the search screen is started
            // once, when the stretch ends.
            anim2.setAnimationListener(animListner);
            toc.backgroundView.startAnimation(anim2);
        }
    }

}

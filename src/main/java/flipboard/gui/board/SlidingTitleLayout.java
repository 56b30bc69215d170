/*
 * Shows a horizontally scrolling row of title TextViews that follows a ViewPager. setPager
 * registers a page listener, and setElements rebuilds the row from a TitleStripElements source,
 * reusing earlier title views through a recycler. While the pager scrolls, updatePosition scrolls
 * the strip between the current and next title and blends their text colors. onLayout replays the
 * last position and page transform so both survive relayout. setPager must be called before
 * setElements, because setElements reads the pager's current item.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

public class SlidingTitleLayout extends HorizontalScrollView {
	/**
	 * These five fields are filled by Barber.style in the constructor, and they are
	 * package-private so the styling class can write them.
	 */
	int itemLayoutId;
	int itemMargin;
	int edgeMargin;
	int selectedColor;
	int unselectedColor;

	private final FloatEvaluator floatEvaluator = new FloatEvaluator();

	/**
	 * Holds the title views detached by setElements, keyed by TextView.class, so the next call can
	 * reuse them.
	 */
	private final RecycleBin<Class> viewRecycler = new RecycleBin<Class>(1, 10);
	/**
	 * Mirrors titleContainer's children in the same order, so updatePosition can index both by
	 * page position.
	 */
	private final List<TextView> titleViews = new ArrayList<TextView>();
	private final LinearLayout titleContainer;

	private TitleStripElements elements;
	private ViewPager pager;

	/**
	 * The last arguments given to updatePosition and applyPageTransform; onLayout replays them
	 * because child positions and width are only final after layout.
	 */
	private int selectedPosition;
	private float selectedOffset;
	private float pageOffset;
	private float scaleFactor;
	private float translationWidth;

	public SlidingTitleLayout(Context context) {
		this(context, null, 0);
	}

	public SlidingTitleLayout(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Styling runs before any title is inflated, so itemLayoutId and both margins are set by
		// the time setElements uses them.
		Barber.style(this, attrs, R.styleable.SlidingTitleLayout, defStyleAttr);

		titleContainer = new LinearLayout(context);
		titleContainer.setGravity(Gravity.CENTER_VERTICAL);
		// Forcing left-to-right keeps each child's getLeft increasing with its position, which the
		// scroll targets in updatePosition rely on.
		if (Build.VERSION.SDK_INT >= 17) {
			titleContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);
		}
		addView(titleContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setPager(ViewPager pager) {
		// Detaching from the previous pager stops an old pager from also driving this strip.
		if (this.pager != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}
		pager.addOnPageChangeListener(pageListener);
		this.pager = pager;
	}

	public void setElements(TitleStripElements elements) {
		int childCount = titleContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Each old child goes to the recycler before removeAllViews detaches it.
			viewRecycler.addToBin(TextView.class, titleContainer.getChildAt(i));
		}

		titleContainer.removeAllViews();
		titleViews.clear();
		int selectedItem = pager.getCurrentItem();
		int count = elements.getCount();
		for (int i = 0; i < count; i++) {
			// A reused view keeps the click listener it got when first inflated, so only freshly
			// inflated views need one.
			TextView title = viewRecycler.removeFromBin(TextView.class, TextView.class);	
			if (title == null) {
				title = (TextView) LayoutInflater.from(getContext()).inflate(itemLayoutId, titleContainer, false);
				title.setOnClickListener(clickListener);
			}

			CharSequence titleText = elements.getTitle(i);			
			MarginLayoutParams layoutParams = (MarginLayoutParams) title.getLayoutParams();
			// A full-width title spans the display minus the edge margin; for example, a 1080 px
			// display with a 16 px edge margin gives 1064 px.
			layoutParams.width = elements.isFullWidth(i) ? AndroidUtil.getDisplayWidth() - edgeMargin : ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.leftMargin = (i == 0) ? edgeMargin : 0;
			// The last title and any empty title get no right margin, so an empty title adds no
			// gap after it.
			layoutParams.rightMargin = (TextUtils.isEmpty(titleText) || i == count - 1) ? 0 : itemMargin;

			title.setText(titleText);
			// The initial colors follow the pager's current item, before any scroll callback
			// arrives.
			title.setTextColor(i == selectedItem ? selectedColor : unselectedColor);
			titleContainer.addView(title);
			titleViews.add(title);
		}
		this.elements = elements;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pager != null) {
			// Snaps to the pager's current page with zero offset once the view is attached.
			updatePosition(pager.getCurrentItem(), 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updatePosition(selectedPosition, selectedOffset);
		applyPageTransform(pageOffset, scaleFactor, translationWidth);
	}

	/**
	 * Scrolls so the title at position, less the edge margin and that element's title offset, sits
	 * at the left edge, moving toward the next title as positionOffset goes from 0 to 1. For
	 * example, with lefts of 200 and 400, an edge margin of 16 and zero offsets, the targets are
	 * 184 and 384, so an offset of 0.25 scrolls to 234.
	 */
	private void updatePosition(int position, float positionOffset) {
		this.selectedPosition = position;
		this.selectedOffset = positionOffset;
		int selectedPosition = position;
		float selectedOffset = positionOffset;

		final int childCount = titleContainer.getChildCount();
		// An empty strip or an out-of-range position leaves both the scroll and the colors
		// unchanged.
		if (childCount != 0 && selectedPosition >= 0 && selectedPosition < childCount) {
			final View selectedChild = titleContainer.getChildAt(selectedPosition);

			int targetScrollX = selectedChild.getLeft() - edgeMargin - elements.getTitleOffset(selectedPosition);
			int nextChildPosition = selectedPosition + 1;
			// On the last title there is no next title, so the target stays at that title's own
			// position.
			if (nextChildPosition < childCount) {
				View nextChild = titleContainer.getChildAt(nextChildPosition);
				int nextTargetScrollX = nextChild.getLeft() - edgeMargin - elements.getTitleOffset(nextChildPosition);
				targetScrollX = floatEvaluator.evaluate(selectedOffset, targetScrollX, nextTargetScrollX).intValue();
			}

			scrollTo(targetScrollX, 0);

			for (int i = 0, count = titleViews.size(); i < count; i++) {
				TextView title = titleViews.get(i);
				// Disabled titles keep the unselected color whatever the scroll.
				if (elements != null && elements.isDisabled(i)) {
					title.setTextColor(unselectedColor);
				} else if (i == selectedPosition) {
					// The selected title fades from selectedColor toward unselectedColor as the
					// offset grows while the next title does the reverse, so at 0.5 both are
					// halfway between.
					title.setTextColor(blendColors(selectedColor, unselectedColor, selectedOffset));
				} else if (i == selectedPosition + 1) {
					title.setTextColor(blendColors(unselectedColor, selectedColor, selectedOffset));
				} else {
					title.setTextColor(unselectedColor);
				}
			}
		}	
	}

	/**
	 * For offsets from -1 to 0, the strip keeps full size and is shifted by -pageOffset times its
	 * width. For offsets above 0 up to 1, it scales from 1 toward scaleFactor and shifts by
	 * pageOffset times translationFactor, and it is hidden at exactly 1. For example, an offset of
	 * 0.5 with a scaleFactor of 0.8 gives a scale of 0.9.
	 */
	public final void applyPageTransform(float pageOffset, float scaleFactor, float translationFactor) {
		this.pageOffset = pageOffset;
		this.scaleFactor = scaleFactor;
		this.translationWidth = translationFactor;
		final float width = getWidth();
		int visibility;

		if (-1f <= pageOffset && pageOffset <= 0) {
			setScaleX(1);
			setScaleY(1);
			setTranslationX(-pageOffset * width);
			visibility = VISIBLE;
		} else if (0 < pageOffset && pageOffset <= 1) {
			float scaleRatio = floatEvaluator.evaluate(pageOffset, 1f, scaleFactor);
			// A pivot at x 0 makes the strip shrink toward its left edge.
			setPivotX(0);
			setScaleX(scaleRatio);
			setScaleY(scaleRatio);
			setTranslationX(pageOffset * translationFactor);
			visibility = pageOffset == 1 ? INVISIBLE : VISIBLE;
		} else {
			// Offsets outside [-1, 1] leave the current state untouched
			return;
		}
		setVisibility(visibility);
	}

	final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		private int scrollState;

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			final int childCount = titleContainer.getChildCount();
			// Callbacks for positions that have no title are ignored.
			if (childCount != 0 && position >= 0 && position < childCount) {
				updatePosition(position, positionOffset);
			}
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			// The state is kept so onPageSelected can tell whether a drag or settle is in
			// progress.
			scrollState = state;
		}

		@Override
		public final void onPageSelected(int position) {
			// While the pager is dragging or settling, onPageScrolled already moves the strip, so
			// a selection only snaps the strip here when the pager is idle.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				updatePosition(position, 0);
			}
		}
	};

	/**
	 * Mixes each RGB channel linearly and returns an opaque color. For example, a ratio of 0.25
	 * from a channel value of 0 to 128 gives 32, and the int cast truncates any fraction.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
		float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
		float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the clicked title's index by identity and moves the pager there; clicking the
			// title of the current page does nothing.
			for (int i = 0, count = titleContainer.getChildCount(); i < count; i++) {
				if (v == titleContainer.getChildAt(i)) {
					if (pager.getCurrentItem() != i) {
						pager.setCurrentItem(i);
					}
					break;
				}
			}
		}
	};
}

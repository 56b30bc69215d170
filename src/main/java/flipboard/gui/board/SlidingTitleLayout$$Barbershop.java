/*
 * Copies the selected and unselected title colors, the title item layout, the item margin and the
 * edge margin from a view's XML attributes onto a SlidingTitleLayout, using app resources for any
 * attribute that is absent, and records each view it has styled so hasStyled can report it later.
 */
package flipboard.gui.board;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

import flipboard.app.R;

public class SlidingTitleLayout$$Barbershop<T extends SlidingTitleLayout> implements Barber.IBarbershop<T> {
    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(T target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes){
        // The target is recorded before the null check, so hasStyled returns true even when attrs
        // was null and no field was set.
        this.lastStyledTargets.add(target);
        if( attrs != null ) {
            Resources resources = target.getContext().getResources();

            // The indices 0 to 4 read below are positions in the styleable array passed in, so
            // that array's order must be selected color, unselected color, item layout, item
            // margin, edge margin.
            TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);

            if( a.hasValue(0) ) {
                target.selectedColor = a.getColor(0, -1);
            } else {
                target.selectedColor = resources.getColor(R.color.black);
            }

            if( a.hasValue(1) ) {
                target.unselectedColor = a.getColor(1, -1);
            } else {
                target.unselectedColor = resources.getColor(R.color.gray_unselected);
            }

            // getResourceId takes the fallback layout as its default, so no hasValue check is
            // needed here.
            target.itemLayoutId = a.getResourceId(2, R.layout.sliding_title_item);

            if( a.hasValue(3) ) {
                target.itemMargin = a.getDimensionPixelSize(3, -1);
            } else {
                target.itemMargin = resources.getDimensionPixelSize(R.dimen.sliding_title_item_margin);
            }

            if( a.hasValue(4) ) {
                target.edgeMargin = a.getDimensionPixelSize(4, -1);
            } else {
                target.edgeMargin = resources.getDimensionPixelSize(R.dimen.sliding_title_edge_margin);
            }

            // Recycling hands the TypedArray back to the framework, so it must not be read after
            // this point.
            a.recycle();
        }

    }

    protected boolean hasStyled(T target){
        return this.lastStyledTargets.contains(target);
    }
}

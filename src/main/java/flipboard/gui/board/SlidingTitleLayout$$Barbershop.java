package flipboard.gui.board;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class SlidingTitleLayout$$Barbershop<T extends SlidingTitleLayout> implements Barber.IBarbershop<T> {
    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(T target, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes){
        this.lastStyledTargets.add(target);
        if( attrs != null ) {
            Resources resources = target.getContext().getResources();

            TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);

            if( a.hasValue(0) ) {
                target.selectedColor = a.getColor(0, -1);
            } else {
                target.selectedColor = resources.getColor(2131820565);
            }

            if( a.hasValue(1) ) {
                target.unselectedColor = a.getColor(1, -1);
            } else {
                target.unselectedColor = resources.getColor(2131820653);
            }

            target.itemLayoutId = a.getResourceId(2, 2130903445);

            if( a.hasValue(3) ) {
                target.itemMargin = a.getDimensionPixelSize(3, -1);
            } else {
                target.itemMargin = resources.getDimensionPixelSize(2131689875);
            }

            if( a.hasValue(4) ) {
                target.edgeMargin = a.getDimensionPixelSize(4, -1);
            } else {
                target.edgeMargin = resources.getDimensionPixelSize(2131689876);
            }

            a.recycle();
        }

    }

    protected boolean hasStyled(T target){
        return this.lastStyledTargets.contains(target);
    }
}

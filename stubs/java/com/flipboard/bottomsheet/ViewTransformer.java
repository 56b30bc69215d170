// Stand-in for com.flipboard:bottomsheet-core (Flipboard's own library; not fetched): changes the content
// view as the sheet moves.
package com.flipboard.bottomsheet;

import android.view.View;

public interface ViewTransformer {
    /**
     * @param translation    how far the sheet is shown, in pixels
     * @param maxTranslation how far the sheet can be shown
     * @param parent         the layout showing the sheet
     * @param view           the content view under the sheet
     */
    void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view);

    /** How much to dim the content view (0 to 1) at this translation. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent);
}

// Stand-in for com.flipboard:bottomsheet-core (Flipboard's own library; not fetched): a transformer that
// dims the content in step with how far the sheet is shown.
package com.flipboard.bottomsheet;

public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent) {
        if (maxTranslation <= 0) {
            return 0;
        }
        return Math.min(1f, translation / maxTranslation) * MAX_DIM_ALPHA;
    }
}

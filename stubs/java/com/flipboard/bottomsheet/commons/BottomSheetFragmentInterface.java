// Stand-in for com.flipboard:bottomsheet-commons (Flipboard's own library; not fetched): what a fragment
// shown in a BottomSheetLayout offers its BottomSheetFragmentDelegate.
package com.flipboard.bottomsheet.commons;

import com.flipboard.bottomsheet.ViewTransformer;

public interface BottomSheetFragmentInterface {
    ViewTransformer getViewTransformer();
}

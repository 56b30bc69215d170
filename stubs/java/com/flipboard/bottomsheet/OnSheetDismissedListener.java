// Stand-in for com.flipboard:bottomsheet-core (Flipboard's own library; not fetched).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}

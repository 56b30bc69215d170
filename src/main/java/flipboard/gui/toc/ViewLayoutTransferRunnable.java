/*
 * Deferred step that appends an existing view to one grid and clears the views still animating out
 * of another grid.
 */
package flipboard.gui.toc;

import android.view.View;

class ViewLayoutTransferRunnable implements Runnable {
    final DynamicGridLayout.DragManager manager;
    final DynamicGridLayout layout;
    final View view;
    final DynamicGridLayout otherLayout;

    ViewLayoutTransferRunnable(DynamicGridLayout.DragManager manager, DynamicGridLayout layout, View view, DynamicGridLayout otherLayout) {
        this.manager = manager;
        this.layout = layout;
        this.view = view;
        this.otherLayout = otherLayout;
    }

    @Override
    public void run() {
        // Android's addView throws IllegalStateException if the view still has a parent, so it
        // must be detached first.
        layout.addView(view);
        otherLayout.clearDisappearingChildren();
    }
}

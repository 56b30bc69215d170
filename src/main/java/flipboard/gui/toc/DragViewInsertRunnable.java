/*
 * Deferred step that puts a new drag view at the front of one grid and drops the leftover removal
 * animations of another grid.
 */
package flipboard.gui.toc;

import android.view.View;

class DragViewInsertRunnable implements Runnable {
    final DynamicGridLayout.DragManager manager;
    final DynamicGridLayout layout;
    final View view;
    final DynamicGridLayout otherLayout;

    DragViewInsertRunnable(DynamicGridLayout.DragManager manager, DynamicGridLayout layout, View view, DynamicGridLayout otherLayout) {
        this.manager = manager;
        this.layout = layout;
        this.view = view;
        this.otherLayout = otherLayout;
    }

    @Override
    public void run() {
        // Index 0 makes it the first child; the cast throws ClassCastException unless view is a
        // DragCandidate.
        layout.addView(((DynamicGridLayout.DragCandidate)view).createDragView(true), 0);
        otherLayout.clearDisappearingChildren();
    }
};

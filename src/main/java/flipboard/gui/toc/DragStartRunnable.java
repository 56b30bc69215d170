/*
 * Switches one view into dragging as a single Runnable, updating the drag manager's placeholder,
 * the dragged view, the candidates and the manager's state together.
 */
package flipboard.gui.toc;

import android.view.View;

/**
 * Shows the placeholder view and puts the candidates into dragging state.
 */
class DragStartRunnable implements Runnable {
    final DynamicGridLayout.DragManager manager;
    final View view;

    DragStartRunnable(DynamicGridLayout.DragManager manager, View view) {
        this.manager = manager;
        this.view = view;
    }

    @Override
    public void run() {
        manager.placeholderView.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the view's space in its layout.
        view.setVisibility(View.INVISIBLE);
        manager.updateCandidateStates(DynamicGridLayout.State.dragging, DynamicGridLayout.State.editing);

        if(manager.placeholderView instanceof DynamicGridLayout.DragCandidate) {
            ((DynamicGridLayout.DragCandidate)manager.placeholderView).setState(
                    DynamicGridLayout.State.dragging, true);
        }
        // Set last; TOCView sends touches to the drag manager instead of flipping pages once this
        // reads dragging.
        manager.state = DynamicGridLayout.State.dragging;
    }
};

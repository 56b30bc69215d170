package flipboard.gui.toc;

/**
 * Moves the drag view to the last touch position, offset by one pixel up and left.
 */
class DragViewMoveRunnable implements Runnable {
    final DynamicGridLayout.DragManager manager;
    DragViewMoveRunnable(DynamicGridLayout.DragManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Example: lastX 120 and touchOffsetX 20 put the drag view's x at 99.
        manager.moveDragView(manager.lastX - manager.touchOffsetX - 1, manager.lastY - manager.touchOffsetY - 1);
    }
};

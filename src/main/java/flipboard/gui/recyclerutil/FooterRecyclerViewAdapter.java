/*
 * Adapter base that always adds exactly one footer row after the content rows. The item count is
 * the content count plus one, the last position maps to a reserved view type, and the footer is
 * created by createFooterViewHolder and never bound. Subclasses provide the content-side methods,
 * and must override createFooterViewHolder.
 */
package flipboard.gui.recyclerutil;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The adapter methods are final in order to maintain the footer view.
 * Instead, override {@link #onCreateContentViewHolder(ViewGroup, int)}, {@link #onBindContentViewHolder(RecyclerView.ViewHolder, int)},
 * {@link #getContentItemCount()}, and {@link #getContentItemViewType(int)}.
 */
public abstract class FooterRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Reserved view type for the footer. Content view types must not equal it, or content rows
     * would be created as footers.
     */
    private static final int FOOTER_VIEW_TYPE = Integer.MIN_VALUE + 0x539;

    public abstract VH onCreateContentViewHolder(final ViewGroup parent, final int viewType);

    public abstract void onBindContentViewHolder(final VH holder, final int position);

    public abstract int getContentItemCount();

    public int getContentItemViewType(final int position) {
        return 0;
    }

    @Override
    public final VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == FOOTER_VIEW_TYPE) {
            final VH footerViewHolder = createFooterViewHolder(parent);
            if (footerViewHolder != null) {
                return footerViewHolder;
            } else {
                // Throws an Error rather than an exception. Because every list has a footer, the
                // default createFooterViewHolder makes every adapter fail here until a subclass
                // overrides it.
                throw new NotImplementedException("Found null ViewHolder; make sure onCreateFooterViewHolder() is implemented");
            }
        }

        return onCreateContentViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(final VH holder, final int position) {
        // The footer is never bound. With 4 content items, getItemCount is 5 and positions 0 to 3
        // are bound as content, while position 4 is skipped.
        if (position != getItemCount() - 1) {
            // If not footer view
            onBindContentViewHolder(holder, position);
        }
    }

    @Override
    public final int getItemCount() {
        return getContentItemCount() + 1; // add 1 for footer view holder
    }

    @Override
    public final int getItemViewType(final int position) {
        if (position == getItemCount() - 1) {
            // If last item
            return FOOTER_VIEW_TYPE;
        }

        return getContentItemViewType(position);
    }

    public VH createFooterViewHolder(final ViewGroup parent) {
        return null;
    }

    private static class NotImplementedException extends Error {
        public NotImplementedException(String detailMessage) {
            super(detailMessage);
        }
    }
}

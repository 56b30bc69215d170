/*
 * bind rebuilds the rows on every call. It takes the entries from getReferredByItems, or from
 * getItems when that is null or empty, and inflates one row from item_list_entry for each of the
 * first MAX_ENTRIES. The view and each row carry their FeedItem as tag. Both child views are found
 * in onFinishInflate, so bind needs an inflated layout with those ids.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import java.util.List;

/**
 * An item of type "list": the list's title followed by the titles of the items it refers to, one a line.
 */
public class ListItemView extends LinearLayout implements SectionViewHolder {
    /** Most entries shown; the list's own view (opened by a click) shows them all */
    private static final int MAX_ENTRIES = 5;

    private FeedItem item;
    private TextView titleView;
    private LinearLayout entriesView;

    public ListItemView(Context context) {
        super(context);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.list_title);
        entriesView = (LinearLayout) findViewById(R.id.list_entries);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        titleView.setText(item.getTitle());
        // Rows from a previous bind are removed first, so a reused view never shows entries of
        // another item.
        entriesView.removeAllViews();
        List<FeedItem> entries = item.getReferredByItems();
        if (entries == null || entries.isEmpty()) {
            entries = item.getItems();
        }
        if (entries != null) {
            // With 8 entries, count is min(8, 5) = 5; with 3 it is 3; with an empty list the loop
            // does not run.
            int count = Math.min(entries.size(), MAX_ENTRIES);
            for (int i = 0; i < count; i++) {
                FeedItem entry = entries.get(i);
                // Inflated with no parent, so addView gives the row default layout params; the
                // layout's root must be a TextView or the cast fails.
                TextView entryView = (TextView) View.inflate(getContext(), R.layout.item_list_entry, null);
                entryView.setText(entry.getTitle());
                entryView.setTag(entry);
                entriesView.addView(entryView);
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public View getActionView(int actionTag) {
        return null;
    }

    @Override
    public void setActionClickListener(int actionTag, OnClickListener listener) {
        // A list has no action buttons
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}

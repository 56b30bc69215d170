/*
 * Turns a flat list into two kinds of rows: items marked as header titles become bold rows with an
 * optional clear button, and the rest become single-line text rows. The adapter keeps the list it
 * is given rather than a copy. Clearing recent searches therefore removes items from the caller's
 * list too, then drops the saved recent searches from preferences and notifies the list view and
 * the optional listener.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.model.RecentTrendingSearchItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

import java.util.Iterator;
import java.util.List;

/**
 * The list shown in the search view before anything is typed: the user's recent searches and the trending ones,
 * each group under its header. The header of the recent searches has a button that clears them.
 */
public class RecentTrendingSearchAdapter extends BaseAdapter {

    /** Told when the user cleared the recent searches. */
    public interface OnClearSearchHistoryListener {
        void onClearSearchHistory();
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context context;
    private final List<RecentTrendingSearchItem> items;
    /**
     * May stay null; clearing then happens without a callback.
     */
    public OnClearSearchHistoryListener clearHistoryListener;

    public RecentTrendingSearchAdapter(Context context, List<RecentTrendingSearchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RecentTrendingSearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the list view recycles header rows
        // only as header rows and item rows only as item rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeaderTitle ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers can't be selected; only search rows take clicks.
        return !items.get(position).isHeaderTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentTrendingSearchItem item = items.get(position);
        int padding = AndroidUtil.dpToPixels(16, context);
        if (item.isHeaderTitle) {
            LinearLayout row;
            TextView title;
            TextView clear;
            // A null convertView fails the instanceof check and a fresh row is built; a recycled
            // one has the title as child 0 and the clear button as child 1, the order they are
            // added below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                title = (TextView) row.getChildAt(0);
                clear = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding / 2);
                title = new TextView(context);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setAllCaps(true);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                clear = new TextView(context);
                clear.setText("\u2715");
                clear.setPadding(padding / 2, 0, 0, 0);
                row.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            title.setText(item.itemText);
            // A recycled header may move between the recent and the trending group, so both
            // visibility and listener are set on every bind; only the recent header gets a working
            // clear button.
            if (RecentTrendingSearchItem.TYPE_RECENT.equals(item.type)) {
                clear.setVisibility(View.VISIBLE);
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearRecentSearches();
                    }
                });
            } else {
                clear.setVisibility(View.GONE);
                clear.setOnClickListener(null);
            }
            return row;
        } else {
            TextView text;
            if (convertView instanceof TextView) {
                text = (TextView) convertView;
            } else {
                text = new TextView(context);
                text.setPadding(padding, padding / 2, padding, padding / 2);
                text.setSingleLine(true);
            }
            text.setText(item.itemText);
            return text;
        }
    }

    /** Drops the recent searches (with their header) from the list and from the saved ones. */
    final void clearRecentSearches() {
        // Removes every item whose type is recent, the header included since it carries the same
        // type; the list must support removal through its iterator. Trending items keep their
        // order.
        Iterator<RecentTrendingSearchItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (RecentTrendingSearchItem.TYPE_RECENT.equals(iterator.next().type)) {
                iterator.remove();
            }
        }
        // The saved recent searches are dropped from preferences before the list refreshes and
        // before the listener is told, so the listener sees the emptied state.
        FlipboardManager.INSTANCE.getPrefs().edit().remove("recent_search_suggestions").apply();
        notifyDataSetChanged();
        if (clearHistoryListener != null) {
            clearHistoryListener.onClearSearchHistory();
        }
    }
}

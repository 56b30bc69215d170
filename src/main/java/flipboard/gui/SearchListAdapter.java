/*
 * Holds one public list of result items and maps each to one of five row kinds by its feed type,
 * building rows in code except results, which inflate a layout. Each mutator changes the list and
 * calls notifyDataSetChanged; code that edits items directly must notify by itself. The filter
 * never narrows the list: it hands back the current items and refreshes, so the drop-down shows
 * whatever the caller put in, and a chosen row converts to its title.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.SearchResultItem;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The list of search results: section headers, the results (sources, magazines, profiles, topics), the "more"
 * rows that fetch more results of a category, the rows that expand a collapsed category and a loading row.
 * It is also the drop-down of the mention field, which fills it with the profiles found (it does its own
 * searching, so the filter lets every item through).
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {

    /**
     * The five row kinds run from 0 to 4 because each value getItemViewType returns must stay
     * below getViewTypeCount.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_RESULT = 1;
    private static final int VIEW_TYPE_MORE = 2;
    private static final int VIEW_TYPE_LOADING = 3;
    private static final int VIEW_TYPE_TOPICS = 4;

    private final Context context;
    public final List<SearchResultItem> items = new ArrayList<>();
    /** The number of topics the topic row shows. */
    public int topicCount = 2;
    /** Told when a topic of the topic row is tapped; the view's tag is the topic's result item. */
    public View.OnClickListener itemClickListener;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns the live list itself, so the text typed so far has no effect on which rows
            // are shown.
            FilterResults results = new FilterResults();
            results.values = items;
            results.count = items.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof SearchResultItem) {
                SearchResultItem item = (SearchResultItem) resultValue;
                // A null title becomes empty text, so picking such a row never puts null into the
                // field.
                return item.title != null ? item.title : "";
            }
            return super.convertResultToString(resultValue);
        }
    };

    public SearchListAdapter(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the items

    public final void add(SearchResultItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public final void addAll(Collection<? extends SearchResultItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public final void insert(int position, SearchResultItem item) {
        // The position is clamped to the list: inserting at 10 into 3 items appends at index 3,
        // and inserting at -2 puts the item first.
        items.add(Math.max(0, Math.min(position, items.size())), item);
        notifyDataSetChanged();
    }

    public final void insertAll(int position, Collection<? extends SearchResultItem> newItems) {
        items.addAll(Math.max(0, Math.min(position, items.size())), newItems);
        notifyDataSetChanged();
    }

    /** Removes the item; returns where it was, or -1. */
    public final int remove(SearchResultItem item) {
        // indexOf finds the first equal item, so with duplicates only the first is removed;
        // nothing is notified when the item is absent.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyDataSetChanged();
        }
        return index;
    }

    public final void removeAt(int position) {
        // Positions outside the list are ignored without a notify.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public final void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The position of the "more" row of the category: the first "more" row after the category's header,
     * or -1 when the category has none.
     */
    public final int findMorePosition(String category) {
        // Tracks whether the last header seen belongs to the category; each header resets this, so
        // only the requested section's more row is found. For [header topic, result, more, header
        // magazine, more] and category magazine, the first more is skipped and 4 is returned. A
        // more row before any header, or a null category, never matches.
        boolean inCategory = false;
        for (int i = 0; i < items.size(); i++) {
            SearchResultItem item = items.get(i);
            if (isHeader(item)) {
                inCategory = category != null && category.equals(item.category);
            } else if (inCategory && SearchResultItem.FEED_TYPE_MORE.equals(item.feedType)) {
                return i;
            }
        }
        return -1;
    }

    // the mention field's results

    public final void clearResults() {
        // These three only delegate, so each change still notifies the list.
        clear();
    }

    public final void addResult(SearchResultItem item) {
        add(item);
    }

    public final void addResults(List<SearchResultItem> results) {
        addAll(results);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // the adapter

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResultItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private static boolean isHeader(SearchResultItem item) {
        return SearchResultItem.FEED_TYPE_HEADER_TOP.equals(item.feedType) || SearchResultItem.FEED_TYPE_HEADER_SUB.equals(item.feedType);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        SearchResultItem item = items.get(position);
        // The order of checks matters: a topic item without a topic list falls through to a plain
        // result row instead of the topics row, which reads that list.
        if (isHeader(item)) {
            return VIEW_TYPE_HEADER;
        } else if (SearchResultItem.FEED_TYPE_MORE.equals(item.feedType) || SearchResultItem.FEED_TYPE_COLLAPSED.equals(item.feedType)) {
            // More and collapsed rows share one row kind and so one recycled view.
            return VIEW_TYPE_MORE;
        } else if (SearchResultItem.FEED_TYPE_LOADING.equals(item.feedType)) {
            return VIEW_TYPE_LOADING;
        } else if (SearchResultItem.FEED_TYPE_TOPIC.equals(item.feedType) && item.topicList != null) {
            return VIEW_TYPE_TOPICS;
        }
        return VIEW_TYPE_RESULT;
    }

    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        // Headers and the loading row are not clickable; more, collapsed, topic and result rows
        // are.
        return type != VIEW_TYPE_HEADER && type != VIEW_TYPE_LOADING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultItem item = items.get(position);
        int padding = AndroidUtil.dpToPixels(16, context);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER: {
                TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                header.setPadding(padding, padding, padding, padding / 2);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                // Only top-level headers are in capitals; sub-headers keep their case, and a
                // recycled view is reset either way.
                header.setAllCaps(SearchResultItem.FEED_TYPE_HEADER_TOP.equals(item.feedType));
                header.setText(item.title);
                return header;
            }
            case VIEW_TYPE_MORE: {
                TextView more = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                more.setPadding(padding, padding / 2, padding, padding / 2);
                // With a title the row uses the more_from string with the title filled in; without
                // one it shows a fixed one-character text.
                more.setText(item.title != null ? context.getString(R.string.more_from, item.title) : "\u2026");
                return more;
            }
            case VIEW_TYPE_LOADING: {
                // A loading row holds nothing item-specific, so a recycled one is returned
                // unchanged.
                if (convertView instanceof LinearLayout) {
                    return convertView;
                }
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.addView(new ProgressBar(context), new LinearLayout.LayoutParams(AndroidUtil.dpToPixels(24, context), AndroidUtil.dpToPixels(24, context)));
                return row;
            }
            case VIEW_TYPE_TOPICS: {
                LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(padding, 0, padding, 0);
                // A recycled row still holds the topics of its last item, so they are removed
                // before new ones are added.
                row.removeAllViews();
                // Shows at most topicCount topics: with the default 2 and five topics two rows are
                // added, with one topic only one, and a topicCount of zero or less adds none.
                int count = Math.min(topicCount, item.topicList.size());
                for (int i = 0; i < count; i++) {
                    SearchResultItem topic = item.topicList.get(i);
                    TextView topicView = new TextView(context);
                    topicView.setPadding(0, padding / 2, 0, padding / 2);
                    topicView.setText(topic.title);
                    topicView.setTag(topic);
                    // A null listener leaves the topic rows without click handling.
                    topicView.setOnClickListener(itemClickListener);
                    row.addView(topicView);
                }
                return row;
            }
            default: {
                View view = convertView;
                // A view lacking the result text view is not from this layout, so a fresh one is
                // inflated in its place.
                if (view == null || view.findViewById(R.id.result_text) == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.search_result_typeahead, parent, false);
                }
                ImageView icon = (ImageView) view.findViewById(R.id.result_icon);
                UsernameTextView title = (UsernameTextView) view.findViewById(R.id.result_text);
                FLStaticTextView subtitle = (FLStaticTextView) view.findViewById(R.id.result_type);
                title.setText(item.title);
                title.setVerifiedType(item.verifiedType);
                // The subtitle prefers the description and falls back to the magazine author; it
                // is hidden when both are empty.
                String description = !TextUtils.isEmpty(item.description) ? item.description : item.magazineAuthor;
                subtitle.setText(description != null ? description : "");
                subtitle.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
                // Without an image URL the icon is hidden, so a recycled row's old image is not
                // shown.
                if (item.imageURL != null) {
                    icon.setVisibility(View.VISIBLE);
                    Load.with(context).load(item.imageURL).into(icon);
                } else {
                    icon.setVisibility(View.GONE);
                }
                return view;
            }
        }
    }
}

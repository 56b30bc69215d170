package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.ContentDrawerListItem;
import flipboard.toolbox.AndroidUtil;

import java.util.List;

/**
 * One level of the content drawer: the list of items of a folder or a service (layout
 * {@code content_drawer_view}), with its title, description and a message when it has no items.
 */
public class ContentDrawerView extends LinearLayout {

    public ContentDrawerListItemAdapter adapter;
    public ListView listView;
    /** Whether the list may show the service's feed items; off for services without content. */
    public boolean feedEnabled = true;
    public String title;
    public String description;
    public boolean hasContent = true;
    public String serviceId;
    /** The key of the next page of the service's items, or null when there are no more. */
    public String pageKey;

    private String emptyMessage;

    public ContentDrawerView(Context context) {
        super(context);
    }

    public ContentDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(R.id.search_results_list);
        adapter = new ContentDrawerListItemAdapter((FlipboardActivity) AndroidUtil.getActivity(getContext()));
        listView.setAdapter(adapter);
        emptyMessage = getResources().getString(R.string.more_tile_tab_empty_label);
    }

    public void setTitleAndDescription(String title, String description) {
        this.title = title;
        this.description = description;
        View titleView = findViewById(R.id.title);
        if (titleView instanceof FLTextIntf) {
            ((FLTextIntf) titleView).setText(title);
        }
        View headerView = findViewById(R.id.content_drawer_header);
        if (headerView instanceof FLTextIntf) {
            ((FLTextIntf) headerView).setText(description);
            headerView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
        }
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public void setItems(List<ContentDrawerListItem> items) {
        adapter.setItems(items);
        setHasContent(items != null && !items.isEmpty());
    }

    /** The message shown when the list is empty; null shows none. */
    public void setEmptyMessage(String message) {
        emptyMessage = message;
    }

    /** Swaps the list for the "no content" message, or back. */
    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
        View container = findViewById(R.id.no_content_container);
        if (container != null) {
            container.setVisibility(hasContent || emptyMessage == null ? GONE : VISIBLE);
        }
        listView.setVisibility(hasContent ? VISIBLE : GONE);
    }

    /** Shows that the list has no items, with the empty message; may be called off the main thread. */
    public void showEmptyMessage() {
        post(new Runnable() {
            @Override
            public void run() {
                View titleView = findViewById(R.id.no_content_title);
                if (titleView instanceof FLTextIntf && emptyMessage != null) {
                    ((FLTextIntf) titleView).setText(emptyMessage);
                }
                setHasContent(false);
            }
        });
    }

    /** Same as {@link #showEmptyMessage()}. */
    public void showEmptyState() {
        showEmptyMessage();
    }
}

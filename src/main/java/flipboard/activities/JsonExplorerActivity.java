/*
 * A debugging browser that shows the raw JSON behind sections and feed items. Each launch shows
 * one screen, chosen by the displayType, sectionId and feedItemId extras that createIntent and the
 * click listeners put on the intent. The top menu leads to the current item, the current section
 * or a list of all sections, and the lists lead to deeper screens. A single item ends in a
 * pretty-printed JSON text view that can be searched and shared. loadJson builds that text on an
 * IO thread and posts it back to the main thread. When a section has no items yet, a
 * SectionItemsLoadedObserver registered on it fills the list once the section finishes updating,
 * and onDestroy unregisters it.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.Load;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class JsonExplorerActivity extends FlipboardActivity {
    /**
     * Selects the screen a launch shows. A launch without this extra is treated as TOP, the menu
     * that offers the other three screens.
     */
    public enum DisplayType {
        ITEM,
        SECTION,
        ALL_SECTIONS,
        TOP
    }

    /**
     * Both ids come from the launch intent and either may be null; createIntent passes them on
     * unchanged to the next screen.
     */
    String sectionId;
    String feedItemId;
    /**
     * Resolved from sectionId in onCreate. The activity finishes at once when it is null, so every
     * switch branch below can use it without a check; SectionItemsShowRunnable also reads it.
     */
    Section section;
    /**
     * Null when feedItemId is absent or not found in the section. The ITEM screen then shows the
     * JSON of the section's tocSection instead.
     */
    FeedItem feedItem;
    DisplayType displayType;
    ListView listView;
    TextView jsonView;
    ProgressBar loadingIndicator;
    FLToolbar toolbar;
    SearchView searchView;
    /**
     * Holds the list for the ALL_SECTIONS screen and the feed item screens; onResume redraws it
     * only on the ALL_SECTIONS screen.
     */
    GenericListAdapter listAdapter;
    /**
     * Set only when the SECTION screen starts a refresh of an empty section, and kept so onDestroy
     * can unregister it.
     */
    Observer<Section, Section.Message, Object> sectionObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during super.onCreate; in that
        // case no views are set up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.json_explorer);
        ButterKnife.bind(this);
        setToolbar(toolbar);
        // The share action sends whatever the JSON view shows at that moment, including the
        // loading or error text, as plain text to any app that accepts a SEND intent.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override // android.support.v7.widget.Toolbar.OnMenuItemClickListener
            public final boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share:
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.SEND");
                        intent.putExtra("android.intent.extra.TEXT", JsonExplorerActivity.this.jsonView.getText().toString());
                        intent.setType("text/plain");
                        JsonExplorerActivity.this.startActivity(intent);
                        return true;
                    default:
                        return false;
                }
            }
        });
        Intent intent = getIntent();
        this.sectionId = intent.getStringExtra("sectionId");
        this.feedItemId = intent.getStringExtra("feedItemId");
        // A launch whose sectionId does not resolve among the current user's sections ends here,
        // whatever its display type.
        this.section = FlipboardManager.INSTANCE.getUser().getSectionById(this.sectionId);
        if (this.section == null) {
            finish();
            return;
        }
        this.feedItem = this.section.findItemById(this.feedItemId);
        this.displayType = (DisplayType) getIntent().getSerializableExtra("displayType");
        if (this.displayType == null) {
            this.displayType = DisplayType.TOP;
        }
        // Every case returns, so no case falls through into the next.
        switch (this.displayType) {
            case ITEM:
                // No item resolved, for example when the section header button opens this screen.
                // The JSON of the section's tocSection is shown under the section title instead.
                if (this.feedItem == null) {
                    this.listView.setVisibility(View.GONE);
                    this.swipeToCloseEnabled = false;
                    this.loadingIndicator.setVisibility(View.VISIBLE);
                    loadJson(this.section.tocSection);
                    this.toolbar.setTitle(this.section.getDisplayTitle());
                    return;
                } else if (this.feedItem.isGroup()) {
                    showFeedItems(this.feedItem.getItems(), this.feedItem.getTitle());
                    return;
                } else {
                    this.listView.setVisibility(View.GONE);
                    this.swipeToCloseEnabled = false;
                    this.loadingIndicator.setVisibility(View.VISIBLE);
                    loadJson(this.feedItem);
                    if (this.feedItem.getTitle() == null || this.feedItem.getTitle().length() == 0) {
                        this.toolbar.setTitle("~ No Title Found ~");
                    } else {
                        this.toolbar.setTitle(this.feedItem.getTitle());
                    }
                    // Search applies only to the single-item JSON view. onQueryTextSubmit returns
                    // false, so submitting adds nothing beyond the platform's default handling.
                    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override // android.support.v7.widget.SearchView.OnQueryTextListener
                        public final boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public final boolean onQueryTextChange(String newText) {
                            // Queries shorter than three characters leave the text unchanged. Each
                            // new query starts from getText().toString(), which drops earlier
                            // spans, so only the latest query stays marked.
                            if (!TextUtils.isEmpty(newText) && newText.length() >= 3) {
                                JsonExplorerActivity.this.jsonView.setText(JsonExplorerActivity.highlightMatches(newText, JsonExplorerActivity.this.jsonView.getText().toString()));
                                return false;
                            }
                            return false;
                        }
                    });
                    setToolbar(this.toolbar);
                    return;
                }
            case SECTION:
                // The header button reopens this activity as ITEM with no feedItemId, which shows
                // the section's own tocSection JSON.
                Button button = new Button(this);
                button.setText("Section JSON");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View v) {
                        JsonExplorerActivity.this.startActivity(JsonExplorerActivity.this.createIntent(DisplayType.ITEM, JsonExplorerActivity.this.sectionId, null));
                    }
                });
                // With the header at position 0, adapter positions shift by one. The click
                // listener from showFeedItems reads the item through parent.getItemAtPosition,
                // which takes the header into account.
                this.listView.addHeaderView(button);
                // If nothing is loaded yet, a refresh starts and the observer fills the list on
                // the main thread once the section reports END_UPDATE. Otherwise the loaded items
                // are shown at once.
                List<FeedItem> items = this.section.loadItems();
                if (items.size() == 0) {
                    this.loadingIndicator.setVisibility(View.VISIBLE);
                    this.sectionObserver = new SectionItemsLoadedObserver(this);
                    this.section.addObserver(this.sectionObserver);
                    Section.refreshSection(this.section, false);
                    return;
                }
                showFeedItems(items, this.section.getDisplayTitle());
                return;
            case ALL_SECTIONS:
                this.toolbar.setTitle("JSON Explorer");
                // Each row opens its section as SECTION, keyed by the tocSection remote id, which
                // the next launch resolves through getSectionById.
                this.listAdapter = new SectionListAdapter(FlipboardManager.INSTANCE.getSections());
                this.listView.setAdapter(this.listAdapter);
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override // android.widget.AdapterView.OnItemClickListener
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        intent.putExtra("sectionId", ((Section) parent.getItemAtPosition(position)).tocSection.getRemoteid());
                        intent.putExtra("displayType", DisplayType.SECTION);
                        JsonExplorerActivity.this.startActivity(intent);
                    }
                });
                return;
            default:
                if (this.feedItem == null && this.section == null) {
                    startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                    return;
                }
                this.toolbar.setTitle("JSON Explorer");
                // Menu rows depend on what resolved: ITEM only when the feed item was found, then
                // SECTION, then ALL_SECTIONS in every case. For example, a valid sectionId with no
                // feedItemId gives two rows.
                final ArrayList arrayList = new ArrayList();
                if (this.feedItem != null) {
                    arrayList.add(DisplayType.ITEM);
                }
                if (this.section != null) {
                    arrayList.add(DisplayType.SECTION);
                }
                arrayList.add(DisplayType.ALL_SECTIONS);
                final TopLevelAdapter topLevelAdapter = new TopLevelAdapter(arrayList);
                this.listView.setAdapter(topLevelAdapter);
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override // android.widget.AdapterView.OnItemClickListener
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DisplayType type = (DisplayType) topLevelAdapter.getItem(position);
                        // The chosen screen inherits both ids, so ITEM reopens this same item and
                        // SECTION this same section.
                        JsonExplorerActivity.this.startActivity(JsonExplorerActivity.this.createIntent(type, JsonExplorerActivity.this.sectionId, JsonExplorerActivity.this.feedItemId));
                    }
                });
                return;
        }
    }

    @Override // flipboard.activities.FlipboardActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        // Section rows compute loadItems().size() each time they are drawn, so redrawing on return
        // shows counts changed by a refresh started from a SECTION screen.
        if (this.displayType == DisplayType.ALL_SECTIONS && this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    @Override // flipboard.activities.FlipboardActivity, android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        // The observer exists only if the SECTION screen started a refresh; removing it stops
        // section events from reaching this destroyed activity.
        if (this.sectionObserver != null && this.section != null) {
            this.section.removeObserver(this.sectionObserver);
        }
    }

    /**
     * Builds the launch intent for another screen of this activity. Null ids are stored as null
     * extras and read back as null, so ITEM with a null feedItemId falls to the tocSection JSON.
     */
    public final Intent createIntent(DisplayType type, String sectionId, String feedItemId) {
        Intent intent = new Intent(this, JsonExplorerActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("feedItemId", feedItemId);
        intent.putExtra("displayType", type);
        return intent;
    }

    @Override // flipboard.activities.FlipboardActivity
    public final void applyOrientation() {
        setRequestedOrientation(2);
    }

    /**
     * Pretty-printing runs on an IO thread, and only the view update is posted back to the main
     * thread. A null result from prettyPrintJson shows an error message instead, and in both cases
     * the loading indicator is hidden.
     */
    private void loadJson(final Object source) {
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                final String text = JavaUtil.prettyPrintJson(source);
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        JsonExplorerActivity.this.jsonView.setText(text == null ? "Could not load JSON" : text);
                        JsonExplorerActivity.this.loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * @see flipboard.activities.JsonExplorerActivity.DisplayType
     */
    private class TopLevelAdapter extends GenericListAdapter<DisplayType> {
        public TopLevelAdapter(List<DisplayType> objects) {
            super(objects);
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A new row is inflated and its three views are cached in a
            // ViewHolder set as its tag, while a reused row gets them back from that tag.
            if (convertView == null) {
                convertView = JsonExplorerActivity.this.getLayoutInflater().inflate(R.layout.source_list_item, (ViewGroup) null);
                viewHolder = new ViewHolder();
                viewHolder.mediaView = (FLMediaView) convertView.findViewById(R.id.source_item_image);
                viewHolder.titleView = (FLTextIntf) convertView.findViewById(R.id.source_item_title);
                viewHolder.subtitleView = (FLTextIntf) convertView.findViewById(R.id.source_item_subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            switch ((DisplayType) getItem(position)) {
                // ITEM is listed only when feedItem is non-null, so it is read here without a
                // check.
                case ITEM:
                    Image image = JsonExplorerActivity.this.feedItem.getAvailableImage();
                    if (image != null && image.hasValidUrl()) {
                        Load.with(JsonExplorerActivity.this).load(image).into(viewHolder.mediaView);
                    }
                    viewHolder.titleView.setText(JsonExplorerActivity.this.feedItem.getTitle());
                    // The creation time is treated as seconds and scaled by 1000 into the
                    // milliseconds DateUtils expects, so 1500000000 becomes 1500000000000. It is
                    // formatted twice with different flags to fill the date and time parts of the
                    // subtitle.
                    long dateCreated = 1000L * JsonExplorerActivity.this.feedItem.getDateCreated();
                    String dateFormat = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 0);
                    String timeFormat = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 1);
                    viewHolder.subtitleView.setText("created " + dateFormat + " at " + timeFormat);
                    break;
                case SECTION:
                    // The tocItem's image is preferred when there is a tocItem, and the tocSection
                    // image URL is used otherwise. A tocItem without a valid image leaves the
                    // image view untouched.
                    FeedItem tocItem = JsonExplorerActivity.this.section.tocItem;
                    if (tocItem != null) {
                        Image availableImage = tocItem.getAvailableImage();
                        if (availableImage != null && availableImage.hasValidUrl()) {
                            Load.with(JsonExplorerActivity.this).load(availableImage).into(viewHolder.mediaView);
                        }
                    } else if (JsonExplorerActivity.this.section.tocSection.getImageUrl() != null) {
                        Load.with(JsonExplorerActivity.this).load(JsonExplorerActivity.this.section.tocSection.getImageUrl()).into(viewHolder.mediaView);
                    }
                    viewHolder.titleView.setText(JsonExplorerActivity.this.section.getDisplayTitle());
                    viewHolder.subtitleView.setText(String.valueOf(JsonExplorerActivity.this.section.loadItems().size()) + " items loaded");
                    break;
                case ALL_SECTIONS:
                    viewHolder.titleView.setText("All Sections");
                    viewHolder.subtitleView.setText(String.valueOf(FlipboardManager.INSTANCE.getSections().size()) + " Sections");
                    viewHolder.mediaView.setImageResource(R.drawable.account_icon_flipboard);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Shared by the group item screen, the SECTION screen and SectionItemsShowRunnable, hence
     * package visibility. It replaces the adapter and the click listener. A click reopens this
     * activity as ITEM with the same sectionId, so the clicked item must be findable in this
     * section by its id.
     */
    final void showFeedItems(List<FeedItem> items, String title) {
        this.toolbar.setTitle(title);
        this.listAdapter = new FeedItemListAdapter(items);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override // android.widget.AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", JsonExplorerActivity.this.sectionId);
                intent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                JsonExplorerActivity.this.startActivity(intent);
            }
        });
    }

    private class SectionListAdapter extends GenericListAdapter<Section> {
        public SectionListAdapter(List<Section> objects) {
            super(objects);
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = JsonExplorerActivity.this.getLayoutInflater().inflate(R.layout.source_list_item, (ViewGroup) null);
                viewHolder = new ViewHolder();
                viewHolder.mediaView = (FLMediaView) convertView.findViewById(R.id.source_item_image);
                viewHolder.titleView = (FLTextIntf) convertView.findViewById(R.id.source_item_title);
                viewHolder.subtitleView = (FLTextIntf) convertView.findViewById(R.id.source_item_subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Section section = (Section) this.items.get(position);
            if (section.tocItem != null) {
                Load.with(JsonExplorerActivity.this).load(section.tocItem.getAvailableImage()).into(viewHolder.mediaView);
            } else {
                Load.with(JsonExplorerActivity.this).load(section.tocSection.getImageUrl()).into(viewHolder.mediaView);
            }
            viewHolder.titleView.setText(section.getDisplayTitle());
            int size = section.loadItems().size();
            // An empty section tells the user to select it, because opening it as SECTION starts a
            // refresh when loadItems returns nothing.
            if (size == 0) {
                viewHolder.subtitleView.setText("Select to fetch new items");
            } else {
                viewHolder.subtitleView.setText(size + " items loaded");
            }
            return convertView;
        }
    }

    private class FeedItemListAdapter extends GenericListAdapter<FeedItem> {
        public FeedItemListAdapter(List<FeedItem> objects) {
            super(objects);
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = JsonExplorerActivity.this.getLayoutInflater().inflate(R.layout.source_list_item, (ViewGroup) null);
                viewHolder = new ViewHolder();
                viewHolder.mediaView = (FLMediaView) convertView.findViewById(R.id.source_item_image);
                viewHolder.titleView = (FLTextIntf) convertView.findViewById(R.id.source_item_title);
                viewHolder.subtitleView = (FLTextIntf) convertView.findViewById(R.id.source_item_subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FeedItem feedItem = (FeedItem) this.items.get(position);
            Load.with(JsonExplorerActivity.this).load(feedItem.getAvailableImage()).into(viewHolder.mediaView);
            viewHolder.titleView.setText(feedItem.getTitle());
            // The same seconds-to-milliseconds scaling and two-part date and time subtitle as the
            // top-level ITEM row.
            long dateCreated = 1000L * feedItem.getDateCreated();
            String dateFormat = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 0);
            String timeFormat = DateUtils.formatDateTime(JsonExplorerActivity.this, dateCreated, 1);
            viewHolder.subtitleView.setText("created " + dateFormat + " at " + timeFormat);
            return convertView;
        }
    }

    /**
     * Base adapter over a list it keeps by reference. A null list becomes an empty one, so
     * getCount is 0. Row ids equal positions, and each subclass supplies its own getView.
     */
    private static class GenericListAdapter<E> extends BaseAdapter {
        List<E> items;

        public GenericListAdapter(List<E> objects) {
            this.items = objects == null ? new ArrayList<>() : objects;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.items.size();
        }

        @Override // android.widget.Adapter
        public E getItem(int position) {
            return (E) this.items.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Caches a row's image, title and subtitle views on the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        FLMediaView mediaView;
        FLTextIntf subtitleView;
        FLTextIntf titleView;

        ViewHolder() {
        }
    }

    /**
     * Marks occurrences of query in text by searching a copy of text with accents stripped and
     * letters lowercased, so "Café" is found by "cafe". Returns the plain text when nothing
     * matches.
     */
    public static CharSequence highlightMatches(String query, String text) {
        SpannableString spannable = null;
        String unaccentedStoriesBody = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        // The normalized text may be longer than the original, so span bounds are clamped to it
        for (int matchIndex = unaccentedStoriesBody.indexOf(query); matchIndex >= 0; matchIndex = unaccentedStoriesBody.indexOf(query, matchIndex + query.length())) {
            // The spannable is created only once the first match is found.
            if (spannable == null) {
                spannable = new SpannableString(text);
            }
            int startPos = Math.min(matchIndex, text.length());
            int endPos = Math.min(matchIndex + query.length(), text.length());
            spannable.setSpan(new BackgroundColorSpan(-256), startPos, endPos, 33);
        }
        return spannable != null ? spannable : text;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu whose share item the toolbar listener set in onCreate handles.
        getMenuInflater().inflate(R.menu.json_explorer, menu);
        return true;
    }

    @Override // flipboard.activities.FlipboardActivity
    public final String getPageName() {
        return "json_explorer";
    }
}

/*
 * Runs a search screen: a text box, recent and trending searches, and results shown in one
 * ListView or, under the carousel root style, a tabbed pager. Text edits, keys, timer firings and
 * search callbacks become Input events for handleInput, a state machine over IDLE, DELAYING,
 * SEARCHING and DONE; callbacks from other threads arrive through dispatchInput on the main
 * thread. Typing fetches delayed auto-suggestions, while enter or a chosen suggestion runs a local
 * scan plus a MEDIUM2 remote search that may chain into a FULL one. Results become headers, items,
 * more rows and collapsible groups ordered by compare; recent queries persist as JSON preferences
 * and usage events log activity.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.json.TypeDescriptor;
import flipboard.model.ConfigService;
import flipboard.model.Magazine;
import flipboard.model.RecentTrendingSearchItem;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.Account;
import flipboard.service.FLSearchManager;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import rx.functions.Action1;

/**
 * Implements the raw Comparator that orders SearchResultItems, both for the sorted tail of an
 * adapter and inside each CollapsedItemList. It also acts as text watcher, key listener,
 * item-click listener and clear-history listener, and each of these roles feeds input into the
 * state machine.
 */
public class FLSearchView extends FLRelativeLayout implements TextWatcher, View.OnKeyListener,
        AdapterView.OnItemClickListener, RecentTrendingSearchAdapter.OnClearSearchHistoryListener, Comparator {
    public static final Log log = Log.getLog("flsearchview");

    /**
     * Set in onFinishInflate by casting the context, so the view must be inflated inside a
     * FlipboardActivity; used for resources and as the host when a section is opened.
     */
    protected FlipboardActivity activity;
    /**
     * Number of categories in the latest initial result batch, or the number of distinct category
     * lists after a FULL single-list search; tabbed impressions subtract it from the first tab's
     * row count.
     */
    int categoryCount = 0;
    /**
     * Results counted for the impression event: zeroed when a search starts, summed over
     * categories for an initial batch, set to the batch size for a single-list more batch, and
     * raised by one per accepted streamed result.
     */
    int resultCount = 0;
    /**
     * Holds a ResultType name, reported as item_type in impression events.
     */
    String resultType = null;
    /**
     * When set, receives every section the user opens here instead of the default ActivityUtil
     * navigation.
     */
    public Action1<Section> sectionListener;
    /**
     * A change of this value across one handleInput call decides which ViewFlipper child is shown
     * when that call returns.
     */
    State state = State.IDLE;
    protected EditText searchInput;
    protected ListView recentTrendingList;
    protected ViewFlipper contentFlipper;
    protected ProgressBar progressBar;
    /**
     * Callbacks are accepted only when they carry this exact observer instance as their first
     * argument.
     */
    protected Flap.SearchObserver searchObserver;
    protected FLSearchManager.LocalSearchObserver localSearchObserver;
    /**
     * Owns the active query and search type, which the completion handler reads to choose
     * follow-up searches.
     */
    protected FLSearchManager searchManager;
    /**
     * At most one delay task is pending; scheduleDelayedSearch cancels the previous one before it
     * schedules a new one.
     */
    TimerTask delayTimer;

    /**
     * Adapter index where the current result segment starts; only rows from here on are re-sorted
     * as streamed results arrive, so earlier rows keep their places. Reset to 0 on clear, set to
     * the row count when the full-search footer is tapped, and advanced after a MEDIUM completion.
     */
    int segmentStart = 0;
    /**
     * Added to segmentStart after a MEDIUM completion and compared with 15 to decide on a FULL
     * search; reset to 0 by clearSearchResults.
     */
    int batchResultCount = 0;

    //flipboard search tab menu
    ViewPager resultPager;
    /**
     * The tab fields are assigned only when tabbedLayout is true, and every use of them sits
     * behind that flag.
     */
    TabLayout resultTabs;
    SearchResultTabPagerAdapter tabPagerAdapter;
    boolean tabbedLayout = false;
    /**
     * Raised when a MEDIUM2 search starts from a text change; in the tabbed layout, one MEDIUM2
     * completion with results consumes it to start a single FULL search.
     */
    private boolean fullSearchPending = false;
    /**
     * Inflated once in the constructor; it is attached after initial results arrive and detached
     * on clear, when auto-suggestions are shown, when tapped, or when a MEDIUM2 search leaves the
     * list empty.
     */
    View fullSearchFooter;

    ListView resultList;
    SearchListAdapter resultAdapter;
    /**
     * Category-list names that already have a top header row, so each list gets one header until
     * the results are cleared.
     */
    HashSet<String> seenCategoryLists;
    /**
     * One CollapsedItemList per category, keyed by category and created with that category's first
     * streamed result.
     */
    Map<String, CollapsedItemList> collapsedLists;
    /**
     * First row of the newest segment; streamed results scroll the list down to it while the list
     * is positioned above it.
     */
    int firstNewResultPosition;
    /**
     * Category of the last tabbed more-results batch, sent as target_id in tabbed impressions.
     */
    private String currentCategory;
    //for local results
    List<SearchResultItem> localResults;
    /**
     * Set from LOCAL_SEARCH_COMPLETE; the ids keep streamed remote results from repeating local
     * ones, and the list is merged into the initial results.
     */
    HashSet<String> localResultIds;
    //recent and trending search items
    List<RecentTrendingSearchItem> recentTrendingItems;
    /**
     * Adapter over recentTrendingItems; it has to be notified after that list changes.
     */
    private RecentTrendingSearchAdapter recentTrendingAdapter;
    //time of the last completed search, used for dwell time
    private long lastSearchTime = System.currentTimeMillis();
    /**
     * True when the first category of an initial batch is a top-result category.
     */
    boolean topResultOffered;
    /**
     * nav_from label for tabbed impressions that names how the query was started, such as
     * main_search or recent_search.
     */
    String searchSource;
    /**
     * Untrimmed text at the moment enter was pressed or the delay fired; null after a recent or
     * trending tap.
     */
    String itemWhy;
    /**
     * Trimmed query of the last accepted completion, read by the event recorders.
     */
    String completedQuery;
    /**
     * Set true when an initial or more batch matches the current query and false when a completion
     * carries an error; otherwise it keeps its previous value.
     */
    boolean searchSucceeded;
    /**
     * Raised when auto-suggest returned nothing to show, so the next delay firing turns the typed
     * text into a full search. Any text change lowers it, and completions are ignored while it is
     * up.
     */
    private boolean autoSearchQueued = false;
    /**
     * False while a started search has no rows shown yet; in the tabbed layout it picks flipper
     * child 1 over child 0 and gates the impression event.
     */
    boolean resultsShown = true;
    /**
     * Bundle key for the input text in saveState and restoreState.
     */
    public static String searchTextKey = "search_text";

    /**
     * Events fed to handleInput; every search callback and timer event reaches it through
     * dispatchInput.
     */
    enum Input {
        ENTER_PRESSED, //enter was pressed by the user
        TEXT_CHANGED, //user changed the input
        DELAY_TIMER_FIRED, //delayed start of the query
        SEARCH_ONE_RESULT, //got one result
        SEARCH_RESULTS, //got a result list
        SEARCH_COMPLETE, //done searching
        LOCAL_SEARCH_COMPLETE //local search complete
    }

    /**
     * DELAYING normally goes with a pending delay timer, and SEARCHING makes the next text change
     * search at once instead of debouncing.
     */
    enum State {
        IDLE, // User is not in search
        DELAYING, // Delaying the start of a query
        SEARCHING, // Doing a query
        DONE, // Query finished
    }

    /**
     * Their names are sent as item_type in impression events.
     */
    enum ResultType {
        initial_search,
        more_results, //more results loaded for a cat list
        third_party_search
    }

    /**
     * Orders rows so that headers lead their groups: larger categoryListWeight first, then a top
     * header, larger categoryWeight, a sub header, category name alphabetically with null last,
     * and finally sortWeight. Example: with weights 0.8 (lhs) and 0.5, f2 - f1 is -0.3, so it
     * returns -1 and the 0.8 item comes first. Every compared item needs a non-null feedType
     * because of the contains calls.
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        SearchResultItem c1 = (SearchResultItem) lhs;
        SearchResultItem c2 = (SearchResultItem) rhs;

        float f1 = c1.categoryListWeight;
        float f2 = c2.categoryListWeight;
        if (f2 != f1) {
            float diffF = f2 - f1;
            return (diffF > 0) ? 1 : -1;
        }

        // With equal list weights, a top header sorts above any non-header row, which keeps the
        // category-list title over its categories.
        if (c1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP) && !c2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return -1;
        }

        if (c2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP) && !c1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return 1;
        }

        f1 = c1.categoryWeight;
        f2 = c2.categoryWeight;
        if (f2 != f1) {
            float diffF = f2 - f1;
            return (diffF > 0) ? 1 : -1;
        }

        // With equal category weights, the sub header goes above its category's items.
        if (c1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB) && !c2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
            return -1;
        }

        if (c2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB) && !c1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
            return 1;
        }

        //different categories sort alphabetically
        String cat1 = c1.category;
        String cat2 = c2.category;
        // A non-null category that differs from the other sorts alphabetically, or first when the
        // other is null; two nulls fall through to the next step.
        if (cat1 != null && !cat1.equals(cat2)) {
            return cat2 == null ? -1 : cat1.compareTo(cat2);
        }
        // Null categories go after named ones, which mirrors the branch above.
        if (cat1 == null && cat2 != null) {
            return 1;
        }

        // Within one category, headers weigh Float.MAX_VALUE, ordinary rows 0 and the collapsed
        // expand row -1, and the higher weight comes first. Ordinary rows compare equal, and
        // because Collections.sort is stable they keep their arrival order.
        f1 = sortWeight(c1);
        f2 = sortWeight(c2);
        if (f2 - f1 > 0) {
            return 1;
        } else if (f2 == f1) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Chooses and inflates the layout, prepares the full-search footer, and creates the search
     * manager and both observers; view lookups wait for onFinishInflate. Each observer method
     * forwards to dispatchInput with itself as the first argument so handleInput can check the
     * source.
     */
    public FLSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layout = R.layout.search_view;
        // The carousel root style selects the tabbed layout, and tabbedLayout then sends the
        // result paths to the pager adapters.
        if (FlipboardManager.INSTANCE.getRootScreenStyle() == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
            layout = R.layout.search_view_tabbed;
            tabbedLayout = true;
        }
        inflater.inflate(layout, this, true);

        // Inflated without a parent so it can be attached to and detached from resultList as a
        // footer later.
        fullSearchFooter = inflater.inflate(R.layout.search_full_footer, null);
        fullSearchFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the footer first stops a second tap. The adapter count taken before the
                // search becomes segmentStart, so FULL results are appended and sorted after the
                // existing rows without reordering them, and firstNewResultPosition lets the first
                // streamed result scroll into view.
                resultList.removeFooterView(fullSearchFooter);
                int segmentStartBefore = resultAdapter.getCount();

                state = State.SEARCHING;
                String query = searchManager.query;
                segmentStart = segmentStartBefore;
                resultCount = 0;
                searchManager.search(query, Flap.SearchType.FULL, searchObserver, null);
                firstNewResultPosition = segmentStartBefore;
            }
        });

        searchManager = new FLSearchManager();

        // Streamed items, initial batches, more batches, completions and errors map to
        // SEARCH_ONE_RESULT, SEARCH_RESULTS and SEARCH_COMPLETE.
        searchObserver = new Flap.SearchObserver() {
            @Override
            public final void onResult(String query, SearchResultItem item) {
                dispatchInput(Input.SEARCH_ONE_RESULT, this, query, item);
            }

            @Override
            public final void onResults(String query, List<SearchResultCategory> categories) {
                dispatchInput(Input.SEARCH_RESULTS, this, query, categories);
            }

            // The extra fourth argument makes handleInput treat the batch as more results and read
            // that argument as the tab id.
            @Override
            public final void onMoreResults(String query, List<SearchResultCategory> categories, String nextUrl) {
                dispatchInput(Input.SEARCH_RESULTS, this, query, categories, nextUrl);
            }

            @Override
            public final void onComplete(String query, long startTime) {
                log.info("search complete: %s", searchManager.query);
                dispatchInput(Input.SEARCH_COMPLETE, this, query, startTime);
            }

            // An error is delivered as a completion with the Throwable appended, which marks
            // searchSucceeded false while still ending the search.
            @Override
            public final void onError(Throwable error, String query, long startTime) {
                log.warn("search error: %s", error);
                dispatchInput(Input.SEARCH_COMPLETE, this, query, startTime, error);
            }
        };
        // Local matches go through the same main-thread dispatch, so the localResults fields
        // change only inside handleInput.
        localSearchObserver = new FLSearchManager.LocalSearchObserver() {
            @Override
            public final void onResults(List<? extends SearchResultItem> localSearchResults, HashSet<String> localSearchResultIds) {
                dispatchInput(Input.LOCAL_SEARCH_COMPLETE, this, localSearchResults, localSearchResultIds);
            }
        };
    }

    public FLSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLSearchView(Context context) {
        this(context, null);
    }

    /**
     * Unwraps HeaderViewListAdapter, which wraps the result adapter whenever a footer exists, then
     * acts on the row type: an auto-suggest row runs that suggestion as a search, a more row
     * fetches the next page for the anchor in its remoteid, a collapsed row expands, and any other
     * non-header, non-loading row without a topic list opens its section and logs a usage event.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof SearchListAdapter) {
            SearchResultItem item = (SearchResultItem) adapter.getItem(position);
            String query = searchInput.getText().toString();
            if (item.feedType.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
                // SEARCHING is set before setText because the text watcher handles TEXT_CHANGED
                // synchronously, and in that state it starts a local plus MEDIUM2 search at once
                // rather than delaying; saveRecentSearch then stores the new text.
                state = State.SEARCHING;
                searchSource = "typeahead_search";
                resultsShown = false;
                searchInput.setText((String) item.remoteid);
                hideKeyboard();
                saveRecentSearch();
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_MORE)) {
                state = State.SEARCHING;
                // The remoteid of a more row holds the anchor sent with the MORE search, and the
                // results come back as a more batch.
                searchSource = "main_search";
                resultCount = 0;
                searchManager.search(query, Flap.SearchType.MORE, searchObserver, (String) item.remoteid);
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
                CollapsedItemList c = (CollapsedItemList) item;
                c.expand();
            } else if (!item.feedType.contains(SearchResultItem.FEED_TYPE_LOADING) &&
                        !item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB) &&
                        !item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP) &&
                        !(item.feedType.contains(SearchResultItem.FEED_TYPE_TOPIC) &&
                                item.topicList != null && item.topicList.size() > 0)) {

               // A topic row holding a non-empty topicList is excluded along with headers and
               // loading rows, so a list tap opens nothing for it.
               Section section = new Section(item);

                if (tabbedLayout) {
                    boolean selectedTopResult = false;
                    // In the tabbed layout, only row 0 of tab 0 counts as the top result, and only
                    // if it is not a sub header.
                    if (resultPager.getCurrentItem() == 0 && position == 0) {
                        SearchResultItem resultItem = (SearchResultItem) adapter.getItem(position);
                        if (resultItem != null && resultItem.feedType != null &&
                                !resultItem.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                            selectedTopResult = true;
                        }
                    }
                    long dwellTime = System.currentTimeMillis() - lastSearchTime;
                    recordSearchItemSelected(completedQuery, itemWhy, selectedTopResult, resultPager.getCurrentItem(), section, position, dwellTime, item.feedType);
                } else {
                    // After an initial batch in the single list, row 0 is the first category's sub
                    // header, so a tap on row 1 counts as the top result when that header's
                    // category contains the top-result type.
                    boolean topResultSelected = position == 1 &&
                            resultList.getItemAtPosition(0) != null &&
                            ((SearchResultItem) resultList.getItemAtPosition(0)).category != null &&
                            ((SearchResultItem) resultList.getItemAtPosition(0)).category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT);
                    UsageHelper.createSearchTapEvent(query, item, topResultSelected ? 1 : 0).submit();
                }
                openSection(section);
            }
        }
    }

    /**
     * Routes to sectionListener when present, otherwise opens the section from the activity with
     * "search" as its source.
     */
    final void openSection(Section section) {
        if (sectionListener != null) {
            sectionListener.call(section);
        } else {
            ActivityUtil.openSection(activity, section, "search");
        }
    }

    /**
     * Runs after the constructor's inflate: finds the views, fills the recent and trending list,
     * and sets up tabs in the tabbed layout. The context must be a FlipboardActivity.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        activity = (FlipboardActivity) getContext();

        FlipboardActivity context = (FlipboardActivity) getContext();

        resultAdapter = new SearchListAdapter(context);

        resultList = (ListView) findViewById(R.id.searchList_2);
        // Before KitKat, a ListView wraps its adapter for footers only when a footer is added
        // before setAdapter, so adding and removing the footer here lets later addFooterView calls
        // work.
        boolean addFooter = fullSearchFooter != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        if (addFooter) {
            resultList.addFooterView(fullSearchFooter);
        }
        resultList.setAdapter(resultAdapter);
        if (addFooter) {
            resultList.removeFooterView(fullSearchFooter);
        }
        FLTextView emptyView = (FLTextView) findViewById(R.id.emptyView);
        if (emptyView != null) {
            resultList.setEmptyView(emptyView);
        }
        resultList.setOnItemClickListener(this);
        // A touch scroll drops focus and hides the keyboard so the list gets the whole screen.
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    searchInput.clearFocus();
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        contentFlipper = (ViewFlipper) findViewById(R.id.contentFlipper);

        collapsedLists = new ArrayMap();
        seenCategoryLists = new HashSet();

        progressBar = (ProgressBar) findViewById(R.id.progressBar_2);
        searchInput = (EditText) findViewById(R.id.searchBox);
        searchInput.clearFocus();
        // Gaining focus shows the home view, which onSearchClicked does only from IDLE.
        searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onSearchClicked();
                }
            }
        });
        searchInput.setOnKeyListener(this);
        searchInput.addTextChangedListener(this);

        recentTrendingList = (ListView) contentFlipper.findViewById(R.id.recentTrendingList);
        //fill the list with recent and trending searches
        recentTrendingItems = new ArrayList<>();
        // Stored recent searches come first, then trending ones, and each block gets a header row
        // only when it has items. The trending list must not be null because addRecentSearches
        // calls size on it.
        String autoCompleteSearches = FlipboardManager.INSTANCE.getPrefs().getString("recent_search_suggestions", "");
        if (!autoCompleteSearches.isEmpty()) {
            List<String> items = JsonSerializationWrapper.fromJsonList(autoCompleteSearches, new TypeDescriptor<List<String>>() {
            });
            addRecentSearches(items, context.getResources().getString(R.string.recent_searches), RecentTrendingSearchItem.TYPE_RECENT);
        }
        List<String> items = FlipboardManager.INSTANCE.getTrendingSearches();
        addRecentSearches(items, context.getResources().getString(R.string.trending_searches), RecentTrendingSearchItem.TYPE_TRENDING);

        recentTrendingAdapter = new RecentTrendingSearchAdapter(context, recentTrendingItems);
        recentTrendingAdapter.clearHistoryListener = this;
        recentTrendingList.setAdapter(recentTrendingAdapter);
        // Header rows ignore taps. SEARCHING is set before setText so the resulting TEXT_CHANGED
        // searches immediately, and itemWhy is cleared because the text was not typed.
        recentTrendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecentTrendingSearchItem tappedItem = recentTrendingItems.get(position);
                if (!tappedItem.isHeaderTitle) {
                    state = State.SEARCHING;
                    resultsShown = false;
                    searchInput.setText(tappedItem.itemText);
                    hideKeyboard();
                    saveRecentSearch();
                    if (tappedItem.type.equals(RecentTrendingSearchItem.TYPE_RECENT)) {
                        searchSource = "recent_search";
                    } else if (tappedItem.type.equals(RecentTrendingSearchItem.TYPE_TRENDING)) {
                        searchSource = "trending_search";
                    }
                    itemWhy = null;
                }
            }
        });

        if (tabbedLayout) {
            resultPager = (ViewPager) findViewById(R.id.resultPager);
            resultTabs = (TabLayout) findViewById(R.id.resultTabs);
            tabPagerAdapter = new SearchResultTabPagerAdapter(getContext());
            tabPagerAdapter.itemClickListener = this;
            resultPager.setAdapter(tabPagerAdapter);
            resultTabs.setupWithViewPager(resultPager);
            // Each tab switch records a tap_ interaction named after the tab.
            resultPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public final void onPageSelected(int position) {
                    recordInteraction(completedQuery, itemWhy, "tap_"+ SearchResultTabPagerAdapter.getTabName(position));
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                }
            });

            // The enter_bar event is sent once per inflation, and only in the tabbed layout.
            UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit();
        }
    }

    /**
     * Only records an event, and only in the tabbed layout.
     */
    @Override
    public final void onClearSearchHistory() {
        if (tabbedLayout) {
            recordInteraction(completedQuery, itemWhy, "clear_search_history");
        }
    }

    /**
     * Appends a header row and then one row per item to the end of recentTrendingItems; an empty
     * list adds nothing. Example: ["a", "b"] adds header, a, b.
     */
    private void addRecentSearches(List<String> items, String title, String type) {
        int itemsCount = items.size();
        if (itemsCount > 0) {
            insertRecentItem(recentTrendingItems.size(), title, true, type);
            for (int i = 0; i < itemsCount; i++) {
                insertRecentItem(recentTrendingItems.size(), items.get(i), false, type);
            }
        }
    }

    //put the current query at the top of the recent searches and persist them
    final void saveRecentSearch() {
        // Keeps the recent block at the top: a header at index 0, then items up to the next
        // header. A case-insensitive match, or the entry at index 5 when no earlier one matches,
        // is removed and the trimmed text is reinserted at index 1. Example: with five recent
        // items and a new query, index 5 is dropped and the query becomes index 1, leaving five.
        // Blank text changes nothing.
        String text = searchInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The recent header is recognised by its localized title; when it is missing, for example
        // when only trending rows exist, a header is inserted at 0.
        if (recentTrendingItems.isEmpty() || !recentTrendingItems.get(0).itemText.equals(activity.getResources().getString(R.string.recent_searches))) {
            insertRecentItem(0, activity.getResources().getString(R.string.recent_searches), true, RecentTrendingSearchItem.TYPE_RECENT);
        }
        boolean needInsert = true;
        for (int i = 1; i < recentTrendingItems.size(); i++) {
            if (!recentTrendingItems.get(i).isHeaderTitle) {
                if (text.toLowerCase().equals(recentTrendingItems.get(i).itemText.toLowerCase()) || i == 5) {
                    recentTrendingItems.remove(i);
                    insertRecentItem(1, text, false, RecentTrendingSearchItem.TYPE_RECENT);
                    needInsert = false;
                    break;
                }
            } else {
                // Reaching a header means the recent block ended with no match and no fifth item,
                // so the query is inserted at 1 below.
                break;
            }
        }
        if (needInsert) {
            insertRecentItem(1, text, false, RecentTrendingSearchItem.TYPE_RECENT);
        }
        recentTrendingAdapter.notifyDataSetChanged();
        // Only the recent block, from index 1 up to the next header, is written back as a JSON
        // string list under the key read in onFinishInflate.
        List<String> itemsToSave = new ArrayList<>();
        for (int j = 1; j < recentTrendingItems.size(); j++) {
            if (!recentTrendingItems.get(j).isHeaderTitle) {
                itemsToSave.add(recentTrendingItems.get(j).itemText);
            } else {
                break;
            }
        }
       String autoCompleteSearches = JsonSerializationWrapper.toJson(itemsToSave);
        FlipboardManager.INSTANCE.getPrefs().edit().putString("recent_search_suggestions", autoCompleteSearches).apply();
    }

    private void insertRecentItem(int position, String title, boolean isHeaderTitle, String type) {
        RecentTrendingSearchItem newitem = new RecentTrendingSearchItem();
        newitem.itemText = title;
        newitem.isHeaderTitle = isHeaderTitle;
        newitem.type = type;
        recentTrendingItems.add(position, newitem);
    }

    /**
     * Detaches the text watcher so later text changes stop reaching handleInput.
     */
    public final void removeListeners() {
        if (searchInput != null) {
            searchInput.setOnEditorActionListener(null);
            searchInput.removeTextChangedListener(this);
        }
    }

    /**
     * Returns true only when a search was active. setText("") triggers TEXT_CHANGED with empty
     * text, which clears the results and shows home, before the state is forced to IDLE.
     */
    public final boolean resetSearch() {
        if (state != State.IDLE && searchInput != null) {
            hideKeyboard();
            searchInput.setText("");
            searchInput.clearFocus();
            showHomeView();
            state = State.IDLE;
            return true;
        }
        return false;
    }

    /**
     * Must run on the UI thread, and does nothing unless the state is IDLE.
     */
    public final void onSearchClicked() {
        FlipboardUtil.checkUIThread("FLSearchView:onSearchClicked");
        if (state == State.IDLE) {
            showHomeView();
            if (searchInput != null) {
                searchInput.requestFocus();
            }
        }
    }

    /**
     * The text watcher turns this into a TEXT_CHANGED, so the query is handled by the current
     * state: delayed if not searching, immediate if SEARCHING.
     */
    public void setSearchQuery(String query) {
        FlipboardUtil.checkUIThread("FLSearchView:onSearchClicked");
        if (searchInput != null) {
            searchInput.setText(query);
        }
    }

    /**
     * Child 2 of the flipper is the home view; handleInput shows child 0 or 1 for results.
     */
    private void showHomeView() {
        if (contentFlipper.getDisplayedChild() != 2) {
            contentFlipper.setDisplayedChild(2);
        }
    }

    /**
     * Hands the input to handleInput through FlipboardManager.runOnMainThread, so timer and
     * network callbacks change views from the main thread. The args keep their order: the observer
     * first, then the callback's values.
     */
    final void dispatchInput(final Input i, final Object... args) {
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleInput(i, args);
            }
        });
    }

    /**
     * Remembers the entry state, applies the input, and after the switch flips the content view
     * only if the state changed. Text-watcher and key inputs arrive here synchronously; the rest
     * come through dispatchInput.
     */
    final void handleInput(Input i, Object... args) {
        State previous = state;

        //State switch
        switch(i) {
            // Any edit cancels the pending delay and any queued auto-search, because both refer to
            // older text.
            case TEXT_CHANGED:
                cancelDelayTimer();
                autoSearchQueued = false;
                String text = searchInput.getText().toString().trim();
                if (text.length() > 0) {
                    // Text that FLSearchManager.isNotBlank rejects drops the view to IDLE and the
                    // home view.
                    if (!FLSearchManager.isNotBlank(text)) {
                        //don't search queries the search manager rejects
                        state = State.IDLE;
                    } else if (state != State.SEARCHING) {
                        // Outside SEARCHING, an edit only restarts the 250 ms debounce, and the
                        // search happens when the timer fires.
                        state = State.DELAYING;
                        scheduleDelayedSearch();
                    } else {
                        // In SEARCHING, set for example by enter, a suggestion, a recent tap, a
                        // queued auto-search or a restore, the search runs now: local matches
                        // first, then a MEDIUM2 remote search with fullSearchPending raised.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        resultCount = 0;
                        FLSearchManager m = searchManager;

                        //check for local matches before initiating a 3rd-party search
                        FLSearchManager.LocalSearchObserver localObserver = localSearchObserver;
                        // Adds a "flipsearch" entry to the shared config map when it lacks one,
                        // before searching.
                        Map<String, ConfigService> configs = FlipboardManager.INSTANCE.getConfigServices();
                        if (!configs.containsKey("flipsearch")) {
                            ConfigService config = new ConfigService();
                            config.id = "flipsearch";
                            config.subsectionMethodName = "v1/social/sectionList";
                            configs.put("flipsearch", config);
                        }

                        //build search items, starting with logged-in user (if any), followed by followed sections & magazines
                        if (m.localItems == null) {
                            // The local candidates are built on first use and kept on the search
                            // manager: the signed-in user's profile, then followed sections other
                            // than cover stories, then magazines, each only when it has a remote
                            // id.
                            m.localItems = new ArrayList();
                            if (!FlipboardManager.INSTANCE.getUser().isAnonymous()) {
                                Account account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
                                if (account.userService.profileSection != null &&
                                        account.userService.profileSection.remoteid != null) {
                                    m.localItems.add(new FLSearchManager.LocalSearchableItem(account));
                                }
                            }
                            List<Section> sections = FlipboardManager.INSTANCE.getUser().sections;
                            if (sections != null) {
                                for (Section section : sections) {
                                    if (section.tocSection != null &&
                                            section.tocSection.getRemoteid() != null &&
                                            !section.isCoverStories()) {
                                        m.localItems.add(new FLSearchManager.LocalSearchableItem(section));
                                    }
                                }
                            }
                            List<Magazine> magazines = FlipboardManager.INSTANCE.getUser().getMagazines();
                            if (magazines != null) {
                                for (Magazine magazine : magazines) {
                                    if (magazine.remoteid != null) {
                                        m.localItems.add(new FLSearchManager.LocalSearchableItem(magazine));
                                    }
                                }
                            }
                        }
                        // Case-insensitive substring match on the lowered title, unique by remote
                        // id, stopping at three. Example: if five candidates contain "tech", the
                        // first three in candidate order are kept. The result is posted as
                        // LOCAL_SEARCH_COMPLETE, so these locals reach the fields only after this
                        // handler returns.
                        List<SearchResultItem> localResults = new ArrayList<>();
                        HashSet<String> localResultIds = new HashSet<>();
                        for (FLSearchManager.LocalSearchableItem item : m.localItems) {
                            if (item.remoteid != null && item.lowerCaseTitle.contains(text.toLowerCase())) {
                                if (!localResultIds.contains(item.remoteid)) {
                                    localResults.add(item);
                                    localResultIds.add(String.valueOf(item.remoteid));
                                    if (localResults.size() == 3) {
                                        break;
                                    }
                                }
                            }
                        }

                        //fast local search results
                        localObserver.onResults(localResults, localResultIds);

                        //initiate a 3rd-party search
                        m.search(text, Flap.SearchType.MEDIUM2, searchObserver, null);
                        //do a full search after the medium2 search completes
                        fullSearchPending = true;
                    }
                } else {
                    // Empty text clears every result list and returns to the home view, and the
                    // state is left as it was.
                    clearSearchResults();
                }
                break;
            // A timer that fires after the state has left DELAYING is ignored.
            case DELAY_TIMER_FIRED:
                if (state == State.DELAYING) {
                    String s = searchInput.getText().toString().trim();
                    if (!FLSearchManager.isNotBlank(s)) {
                        state = State.IDLE;
                    } else {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        // With an auto-search queued, the text is set again while SEARCHING so the
                        // watcher runs the full search synchronously, the cursor that setText
                        // moved is put back at the end, and the query is saved. Otherwise an
                        // auto-suggest MORE request is made with the "autosuggest" id, which is
                        // the id SEARCH_RESULTS checks for.
                        itemWhy = searchInput.getText().toString();
                        if (autoSearchQueued) {
                            state = State.SEARCHING;
                            searchSource = "auto_search";
                            searchInput.setText(itemWhy);
                            searchInput.setSelection(itemWhy.length());
                            hideProgress();
                            saveRecentSearch();
                            autoSearchQueued = false;
                        } else {
                            searchSource = "typeahead_search";
                            searchManager.search(s, Flap.SearchType.MORE, searchObserver, "autosuggest");
                        }
                    }
                }
                break;
            case LOCAL_SEARCH_COMPLETE:
                // Results from another observer instance are dropped.
                if (args[0] == localSearchObserver) {
                    localResults = (List<SearchResultItem>) args[1];
                    localResultIds = (HashSet<String>) args[2];
                }
                break;
            // Acts only from DELAYING: when offline it shows a toast and stays DELAYING, otherwise
            // it clears the results and runs a MEDIUM2 search.
            case ENTER_PRESSED:
                hideKeyboard();
                cancelDelayTimer();
                if (state == State.DELAYING) {
                    String text2 = searchInput.getText().toString().trim();
                    if (!FLSearchManager.isNotBlank(text2)) {
                        state = State.IDLE;
                    } else if (!NetworkManager.instance.isConnected()) {
                        FLToast.showErrorToast((FlipboardActivity) getContext(), getContext().getString(R.string.network_error));
                    } else {
                        clearSearchResults();
                        state = State.SEARCHING;
                        resultsShown = false;
                        searchManager.search(text2, Flap.SearchType.MEDIUM2, searchObserver, null);
                    }
                }
                break;
            case SEARCH_ONE_RESULT:
                // Streamed results count only while the manager's query still equals the trimmed
                // input; args[2] is the item.
                if (args[0] == searchObserver && searchManager.query.equals(searchInput.getText().toString().trim())) {
                    if (addSearchResult((SearchResultItem) args[2])) {
                        resultCount += 1;
                    }
                    // Posted so the scroll happens after the list has laid out the new row.
                    if (resultList.getFirstVisiblePosition() < firstNewResultPosition) {
                        resultList.post(new Runnable() {
                            @Override
                            public void run() {
                                resultList.smoothScrollToPositionFromTop(firstNewResultPosition, 0, 250);
                            }
                        });
                    }
                }
                break;
            case SEARCH_RESULTS:
                // resultsShown is lowered for every batch from this observer, and the batch is
                // used only if its query, args[1], equals the trimmed input.
                if (args[0] == searchObserver) {
                    String currentQuery = searchInput.getText().toString().trim();
                    resultsShown = false;
                    //Check that the result matches the current query
                    if (args[1].equals(currentQuery)) {
                        ArrayList<SearchResultCategory> cats = (ArrayList<SearchResultCategory>) args[2];
                        //results exist, this was a successful search
                        searchSucceeded = true;
                        // Any batch for the current query counts as a success, and categoryCount
                        // and resultCount are reset before the batch is placed.
                        categoryCount = cats.size();
                        resultCount = 0;
                        topResultOffered = false;
                        // A fourth argument marks a more-results batch and holds its tab id; three
                        // arguments mean an initial batch that replaces all rows.
                        if (args.length > 3) {
                            resultType = ResultType.more_results.name();
                            String tabId = (String) args[3];

                            // build auto suggest views
                            if (tabId.equals("autosuggest")) {
                                // Suggestions replace the list only when the first category is an
                                // auto-suggest one with items. The typed query leads as its own
                                // row unless the first suggestion equals it ignoring case: typing
                                // "java" with first suggestion "Java" adds no row, while
                                // "javascript" puts "java" on top.
                                if (cats.size() > 0) {
                                    SearchResultCategory cat = cats.get(0);
                                    if (cat.category != null &&
                                            cat.category.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST) &&
                                            cat.searchResultItems != null &&
                                            cat.searchResultItems.size() > 0) {
                                        SearchListAdapter adapter = resultAdapter;
                                        adapter.clear();
                                        if (!currentQuery.equalsIgnoreCase(cat.searchResultItems.get(0).title)) {
                                            SearchResultItem typeAheadSearchSearchResultItem = new SearchResultItem();
                                            typeAheadSearchSearchResultItem.title = currentQuery;
                                            typeAheadSearchSearchResultItem.feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST;
                                            typeAheadSearchSearchResultItem.remoteid = currentQuery;
                                            adapter.add(typeAheadSearchSearchResultItem);
                                        }
                                        adapter.addAll(cat.searchResultItems);
                                        resultsShown = true;

                                        //remove the full search option
                                        if (resultList.getFooterViewsCount() != 0 && fullSearchFooter != null) {
                                            resultList.removeFooterView(fullSearchFooter);
                                        }
                                    }
                                }
                                // With nothing to show, an auto-search is queued and the 1000 ms
                                // timer is started; when it fires, the typed text runs as a full
                                // search.
                                if (!resultsShown) {
                                    autoSearchQueued = true;
                                    state = State.DELAYING;
                                    scheduleDelayedSearch();
                                }
                            } else if (tabbedLayout) {
                                // A tab id unknown to the pager gives a negative position, and the
                                // batch is ignored.
                                int tabPosition = tabPagerAdapter.getTabPosition(tabId);
                                if (cats.size() > 0 && tabPosition >= 0) {
                                    SearchResultCategory cat = cats.get(0);
                                    if (cat != null && cat.searchResultItems != null &&
                                            cat.searchResultItems.size() > 0) {
                                        //update the recorded category
                                        currentCategory = cat.category;

                                        int lastPositionBeforeMore;
                                        //add items to the tab above its more item
                                        if (tabPosition > 0) {
                                            // In tabs after the first, the more row is last, so
                                            // inserting at count-1 keeps it last and
                                            // lastPositionBeforeMore lands on it. Example: 10 rows
                                            // with more at 9 plus 5 items gives 15 rows, with more
                                            // at 14.
                                            tabPagerAdapter.getListAdapter(tabPosition)
                                                    .insertAll(tabPagerAdapter.getItemCount(tabPosition)-1, cat.searchResultItems);
                                            lastPositionBeforeMore = tabPagerAdapter.getItemCount(tabPosition)-1;
                                        } else {
                                            // In the first tab, items go in at insertAbove-1 and
                                            // the more row shifts by the batch size. Example: more
                                            // at 8 plus 3 items moves it to 11, which is 8 + 3. A
                                            // position that is not above 0 leaves
                                            // lastPositionBeforeMore at 0.
                                            int insertAbove = tabPagerAdapter.getListAdapter(tabPosition).findMorePosition(tabId);
                                            if (insertAbove > 0) {
                                                tabPagerAdapter.getListAdapter(tabPosition)
                                                        .insertAll(insertAbove-1, cat.searchResultItems);
                                                lastPositionBeforeMore = insertAbove+cat.searchResultItems.size();
                                            } else {
                                                lastPositionBeforeMore = 0;
                                            }
                                        }

                                        // Without a next anchor the more row is removed; otherwise
                                        // its remoteid takes the new anchor so the next tap
                                        // fetches the following page.
                                        if (cat.moreResult == null) {
                                            //there's no anchor, so remove the more item
                                            tabPagerAdapter.getListAdapter(tabPosition)
                                                    .removeAt(lastPositionBeforeMore);
                                        } else {
                                            SearchResultItem item = (SearchResultItem)
                                                        tabPagerAdapter.getListAdapter(tabPosition).getItem(lastPositionBeforeMore);
                                            item.remoteid = cat.moreResult;
                                        }
                                    }
                                } else if (cats.size() == 0 && tabPosition >= 0) {
                                    // An empty batch just removes the tab's more row, found the
                                    // same way as above.
                                    if (tabPosition > 0) {
                                        tabPagerAdapter.getListAdapter(tabPosition)
                                                .removeAt(tabPagerAdapter.getItemCount(tabPosition)-1);
                                    } else {
                                        int lastPositionBeforeMore = tabPagerAdapter.getListAdapter(tabPosition).findMorePosition(tabId);
                                        tabPagerAdapter.getListAdapter(tabPosition).removeAt(lastPositionBeforeMore);
                                    }
                                }
                            } else {
                                //simulating tab behavior with a single list
                                int lastPositionBeforeMore = resultAdapter.findMorePosition(tabId);

                                // The matching more row is looked up by the tab id, and nothing
                                // happens unless its position is above 0.
                                if (lastPositionBeforeMore > 0) {
                                    if (cats.size() > 0) {
                                        SearchResultCategory cat = cats.get(0);
                                        String catAnchor = cat.category;
                                        if (cat.searchResultItems != null) {
                                            if (catAnchor == null && cat.searchResultItems.size() > 0) {
                                                catAnchor = cat.searchResultItems.get(0).feedType;
                                            }
                                            // When the category is null, a topic category's anchor
                                            // can come from its first item's feedType.
                                            if (catAnchor != null && catAnchor.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
                                                // Topic batches extend the topic row above the more
                                                // row instead of adding rows. topicCount starts at 2
                                                // on the initial batch and gains 3 per batch (5, 8,
                                                // 11, 14, 17), so the fifth batch reaches 17 and
                                                // drops the more row. The removal is at the more
                                                // row's index, so that index minus one still points
                                                // at the topic row.
                                                resultAdapter.topicCount += 3;
                                                //drop the more item once enough topics are shown
                                                if (resultAdapter.topicCount >= 17) {
                                                   resultAdapter.removeAt(lastPositionBeforeMore);
                                                }
                                                SearchResultItem topicItem = (SearchResultItem) resultAdapter.getItem(lastPositionBeforeMore-1);
                                                topicItem.topicList.addAll(cat.searchResultItems);
                                                resultAdapter.notifyDataSetChanged();
                                            } else {
                                                //remove the more item
                                                resultAdapter.removeAt(lastPositionBeforeMore);
                                                //insert the new result items
                                                resultAdapter.insertAll(lastPositionBeforeMore, cat.searchResultItems);
                                                // Other categories replace the more row with their
                                                // items and, if a further anchor exists, add a new
                                                // more row after them. Example: more at 12 with 4
                                                // items fills rows 12 to 15, and the new more row
                                                // lands at 16.
                                                resultCount = cat.searchResultItems.size();
                                                if (cat.moreResult != null) {
                                                    SearchResultItem more = new SearchResultItem();
                                                    more.feedType = SearchResultItem.FEED_TYPE_MORE;
                                                    more.remoteid = cat.moreResult;
                                                    more.title = cat.categoryTitle;
                                                    resultAdapter.insert(lastPositionBeforeMore + resultCount, more);
                                                }
                                            }
                                        }
                                    } else {
                                        //no items returned, so just remove the more item
                                        resultAdapter.removeAt(lastPositionBeforeMore);
                                    }
                                }
                            }
                        } else {
                            // An initial batch replaces everything: in the tabbed layout the tabs
                            // are cleared and a tab is picked from the query's first character,
                            // and the list adapter is emptied.
                            if (tabbedLayout) {
                                tabPagerAdapter.clearResults();
                                setSearchResultTabPosition(currentQuery);
                            }
                            resultAdapter.clear();
                            resultAdapter.itemClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SearchResultItem item = (SearchResultItem) view.getTag();
                                    Section section = new Section(item);
                                    UsageHelper.createSearchTapEvent(searchManager.query, item, 0);
                                    openSection(section);
                                }
                            };
                            // Rows are collected in resultsIndex first and added to the adapter in
                            // one call after every category is processed.
                            resultType = ResultType.initial_search.name();
                            if (!cats.isEmpty()) {
                                ArrayList<SearchResultItem> resultsIndex = new ArrayList<>();
                                topResultOffered = cats.get(0).category != null && cats.get(0).category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT);
                                // Local matches are merged into cats before the loop, so they are
                                // laid out as a category of their own.
                                if (localResults != null && localResults.size() > 0) {
                                    mergeLocalResults(cats);
                                }
                                // Each category yields a sub header, then its items, then a more
                                // row when it has a more anchor. A category with no items or no
                                // category string yields only the header.
                                for (SearchResultCategory cat : cats) {
                                    SearchResultItem sub = new SearchResultItem();
                                    sub.title = cat.categoryTitle;
                                    sub.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
                                    sub.category = cat.category;
                                    resultsIndex.add(sub);
                                    int lastPositionBeforeMore = 0;
                                    if (cat.searchResultItems != null && cat.category != null) {
                                        if (tabbedLayout) {
                                            // In the tabbed layout, a category's items go to its
                                            // own tab when that tab comes after the first, and
                                            // also to the first tab under a sub header; the
                                            // top-result category gets no header there.
                                            // lastPositionBeforeMore holds the tab position for
                                            // the more row below.
                                            int tabPosition = tabPagerAdapter.getTabPosition(cat.category);
                                            if (tabPosition > 0) {
                                                tabPagerAdapter.getListAdapter(tabPosition).addAll(cat.searchResultItems);
                                            }

                                            //insert section headers into the first tab
                                            if (!sub.category.equals(SearchResultItem.FEED_TYPE_TOP_RESULT)) {
                                                tabPagerAdapter.getListAdapter(0).add(sub);
                                            }

                                            //update the first tab
                                            tabPagerAdapter.getListAdapter(0).addAll(cat.searchResultItems);

                                            lastPositionBeforeMore = tabPosition;
                                        } else {
                                            //special case for first-round of top hashtags
                                            if (cat.category.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
                                                // A topic category becomes one row that carries all
                                                // its items in topicList, and topicCount starts at 2
                                                // for the single-list more logic.
                                                SearchResultItem topicsItem = new SearchResultItem();
                                                topicsItem.feedType = SearchResultItem.FEED_TYPE_TOPIC;
                                                List<SearchResultItem> topicsList = new ArrayList<>();
                                                topicsList.addAll(cat.searchResultItems);
                                                topicsItem.topicList = topicsList;
                                                resultsIndex.add(topicsItem);
                                                resultAdapter.topicCount = 2;
                                            } else {
                                                resultsIndex.addAll(cat.searchResultItems);
                                            }
                                            resultCount += cat.searchResultItems.size();
                                        }

                                        //add a more item tagged with the request url
                                        if (cat.moreResult != null) {
                                            SearchResultItem more = new SearchResultItem();
                                            more.feedType = SearchResultItem.FEED_TYPE_MORE;
                                            more.remoteid = cat.moreResult;
                                            more.title = cat.categoryTitle;
                                            // In tabs, the more row joins the category's own tab,
                                            // or the first tab when the category has none; in the
                                            // single list it follows the category's items.
                                            if (tabbedLayout) {
                                                if (lastPositionBeforeMore > 0) {
                                                    tabPagerAdapter.getListAdapter(lastPositionBeforeMore).add(more);
                                                } else {
                                                    tabPagerAdapter.getListAdapter(0).add(more);
                                                }
                                            } else {
                                                resultsIndex.add(more);
                                            }
                                        }
                                    }
                                }

                                //update the list adapter
                                resultAdapter.addAll(resultsIndex);

                                //add the full search option
                                if (resultList.getFooterViewsCount() == 0 && fullSearchFooter != null) {
                                    // The full-search footer appears only after a non-empty
                                    // initial batch, and only once.
                                    resultList.addFooterView(fullSearchFooter);
                                }
                            }
                        }
                    }
                }
                break;
            // Handled only when no auto-search is queued and the completion's query equals the
            // trimmed input. dwellTime is the search's duration from the manager's start time,
            // while lastSearchTime marks when the search completed, for later selection events.
            case SEARCH_COMPLETE:
                if (!autoSearchQueued && args[0] == searchObserver &&
                        args[1].equals(searchInput.getText().toString().trim())) {
                    state = State.DONE;
                    completedQuery = searchInput.getText().toString().trim();
                    long startTime = (long) args[2];
                    long dwellTime = System.currentTimeMillis() - startTime;
                    lastSearchTime = System.currentTimeMillis();
                    if (args.length > 3) {
                        if (args[3] instanceof Throwable) {
                            searchSucceeded = false;
                        }
                    }

                    hideProgress();

                    // After a MEDIUM search the segment moves past the batch, and fewer than 15
                    // results start a FULL search.
                    if (searchManager.searchType == Flap.SearchType.MEDIUM) {
                        segmentStart += batchResultCount;

                        //do a full search if the batch returned too few results
                        if (batchResultCount < 15) {
                            state = State.SEARCHING;
                            String s = searchManager.query;
                            searchManager.search(s, Flap.SearchType.FULL, searchObserver, null);
                        }
                    } else  if (searchManager.searchType == Flap.SearchType.MEDIUM2) {
                        //do a full search if nothing was found
                        if (resultAdapter.getCount() <= 0) {
                            //remove the full search option
                            if (fullSearchFooter != null) {
                                // A MEDIUM2 search that left the list adapter empty drops the
                                // footer and runs a FULL search at once. In the tabbed layout, one
                                // with rows runs a FULL search once if a text change left
                                // fullSearchPending raised.
                                resultList.removeFooterView(fullSearchFooter);
                            }
                            searchManager.search(searchInput.getText().toString().trim(), Flap.SearchType.FULL,
                                    searchObserver, null);
                        } else if (tabbedLayout && fullSearchPending) {
                            fullSearchPending = false;
                            searchManager.search(searchInput.getText().toString().trim(), Flap.SearchType.FULL,
                                    searchObserver, null);
                        }
                    } else if (searchManager.searchType == Flap.SearchType.FULL &&
                            !tabbedLayout) {
                        // Only a single-list FULL completion reports third_party_search, with the
                        // count of distinct category lists as categoryCount.
                        resultType = ResultType.third_party_search.name();
                        topResultOffered = false;
                        categoryCount = seenCategoryLists.size();
                    }

                    if (tabbedLayout) {
                        if (!resultsShown) {
                            //no impression event while auto-complete results are shown
                            int tabbedResultCount = (topResultOffered ? 1 : 0) + tabPagerAdapter.getItemCount(0) - categoryCount;

                            // Tabbed count: first-tab rows minus one header per category, plus one
                            // because the top-result category has no header there. Example: 3
                            // categories led by a top result and 12 first-tab rows (2 headers, 10
                            // items) give 1 + 12 - 3 = 10. No event is sent while auto-suggest
                            // rows are shown.
                            recordImpression(completedQuery, resultType, tabbedResultCount, searchSource,
                                    searchSucceeded, dwellTime, topResultOffered, itemWhy, currentCategory);
                        }
                    } else {
                        // The single-list event always reports main_search as its source and
                        // includes categoryCount.
                        recordImpression(completedQuery, resultType, resultCount, "main_search",
                                searchSucceeded, dwellTime, topResultOffered, categoryCount);
                    }
                }
                break;
        }

        // Only a state change moves the flipper: IDLE shows home, child 2; otherwise the tabbed
        // layout shows child 1 until results are shown, and every other case shows child 0.
        if (previous != state) {
            log.debug("STATE %s => %s ON %s", previous, state, i);
            log.debug("Search query is: " + searchManager.query);
            if (state == State.IDLE) {
                showHomeView();
            } else {
                if (!resultsShown && tabbedLayout) {
                    if (contentFlipper.getDisplayedChild() != 1) {
                        contentFlipper.setDisplayedChild(1);
                    }
                } else {
                    if (contentFlipper.getDisplayedChild() != 0) {
                        contentFlipper.setDisplayedChild(0);
                    }
                }
            }
        }
    }

    /**
     * Places local matches in cats as a category titled with the from_your_flipboard string, so
     * cats must be mutable. The insert point is right after the first category with
     * showLocalResultNext, or the front when none has it. Example: [A, B(flag), C] becomes [A, B,
     * Local, C]. Local items whose remote id also appears in any remote category are first removed
     * from the localResults field itself.
     */
    private void mergeLocalResults(List<SearchResultCategory> cats) {
        int localInsertPos = 0;
        int catCount = cats.size();

        //local results go right after the first category that asks for them
        for (int i = 0; i < catCount; i++) {
            SearchResultCategory c = cats.get(i);
            if (c.showLocalResultNext) {
                localInsertPos = i + 1;
                break;
            }
        }

        //remove any duplicate local results
        List<SearchResultItem> remove = null;
        for (SearchResultItem item : localResults) {
            for (SearchResultCategory cat : cats) {
                if (cat.searchResultItems == null) {
                    continue;
                }
                for (SearchResultItem resultItem : cat.searchResultItems) {
                    if (item.remoteid.equals(resultItem.remoteid)) {
                        if (remove == null) {
                            remove = new ArrayList<>();
                        }
                        remove.add(item);
                    }
                }
            }
        }
        // Removal happens after the scan so that localResults is not changed while it is being
        // iterated.
        if (remove != null) {
            for (SearchResultItem item : remove) {
                localResults.remove(item);
            }
        }

        if (!localResults.isEmpty()) {
            SearchResultCategory localCat = new SearchResultCategory();
            localCat.searchResultItems = localResults;
            localCat.categoryTitle = getContext().getString(R.string.from_your_flipboard);
            cats.add(localInsertPos, localCat);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.clearAnimation();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The task runs on the shared timer's thread, so all it does is dispatch DELAY_TIMER_FIRED to
     * the main thread. The delay is 250 ms for typing debounce and 1000 ms when an auto-search is
     * queued.
     */
    private void scheduleDelayedSearch() {
        cancelDelayTimer();
        delayTimer = new TimerTask() {
            @Override
            public void run() {
                //run this on the main thread
                dispatchInput(Input.DELAY_TIMER_FIRED);
            }
        };
        //wait longer when an auto search is queued
        long timerDelay = autoSearchQueued ? 1000L : 250L;
        FlipboardManager.INSTANCE.getSharedTimer().schedule(delayTimer, timerDelay);
    }

    private void cancelDelayTimer() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /**
     * Resets grouping, segment counters, all adapters and the footer, then shows home; it must run
     * on the UI thread and does not change the state.
     */
    private void clearSearchResults() {
        FlipboardUtil.checkUIThread("FLSearchView:clearSearchResults");
        collapsedLists.clear();
        seenCategoryLists.clear();
        hideProgress();
        resultAdapter.clear();
        if (tabbedLayout) {
            if (tabPagerAdapter != null) {
                tabPagerAdapter.clearResults();
            }
        }
        showHomeView();
        segmentStart = 0;
        batchResultCount = 0;
        //remove the full search option
        if (resultList.getFooterViewsCount() > 0 && fullSearchFooter != null) {
            resultList.removeFooterView(fullSearchFooter);
        }
    }

    /**
     * Hides the soft keyboard for the input's window, and does nothing before the input has been
     * found.
     */
    final void hideKeyboard() {
        if (searchInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Picks the starting tab from the query's first character: '#' opens tab 1, '@' opens tab 3,
     * and anything else opens tab 0. The text must be non-empty.
     */
    private void setSearchResultTabPosition(String text) {
        char firstChar = text.charAt(0);
        TabLayout.Tab tab;
        if (firstChar == '#') {
            tab = resultTabs.getTabAt(1);
        } else if (firstChar == '@') {
            tab = resultTabs.getTabAt(3);
        } else {
            tab = resultTabs.getTabAt(0);
        }
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Logs an interact event in the search category with the query, the raw typed text and an
     * interaction type.
     */
    static void recordInteraction(String query, String itemWhy, String type) {
        UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, query)
                .set("item_why", itemWhy)
                .set(UsageEvent.CommonEventData.type, type)
                .submit();
    }

    /**
     * Sort weight: headers first, collapsed items last.
     */
    private static float sortWeight(SearchResultItem item) {
        // Only the relative order matters: compare puts the larger weight first, so
        // Float.MAX_VALUE headers lead and the -1 expand row trails ordinary rows at 0.
        float f1;
        if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)
                || item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
            f1 = Float.MAX_VALUE;
        } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
            return -1;
        } else {
            f1 = 0;
        }

        return f1;
    }

    /**
     * Handles every enter key event itself instead of posting ENTER_PRESSED: it saves the query,
     * hides the keyboard and, for non-blank text, sets SEARCHING so the direct TEXT_CHANGED starts
     * the local plus MEDIUM2 search right away. It returns true only for enter, consuming it, and
     * other keys pass through.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean dispatched = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            saveRecentSearch();
            hideKeyboard();
            if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                state = State.SEARCHING;
                searchSource = "main_search";
                itemWhy = searchInput.getText().toString();
                resultsShown = false;
            }
            handleInput(Input.TEXT_CHANGED);
            dispatched = true;
        }
        return dispatched;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs synchronously inside any setText, so each programmatic text change in this class is
     * handled before setText returns.
     */
    @Override
    public void afterTextChanged(Editable s) {
        handleInput(Input.TEXT_CHANGED);
    }

    /**
     * Places one streamed remote result and returns whether it was counted. Items already found
     * locally and categories starting with "flipboard" are skipped. A category's first item
     * creates its CollapsedItemList and sub header, plus a top header when its category list is
     * new. The item is appended, the current segment is re-sorted, and the group is collapsed to
     * three visible items plus the expand row.
     */
    private boolean addSearchResult(SearchResultItem item) {
        int i;
        FlipboardUtil.checkUIThread("FLSearchView:addSearchResult");

        //do no add local items again
        if (item.remoteid != null && localResultIds != null && localResultIds.contains(item.remoteid)) {
            return false;
        }

        //skip categories prefixed with flipboard
        if (item.category != null && item.category.startsWith("flipboard")) {
            return false;
        }

        SearchListAdapter adapter;
        // In the tabbed layout, every streamed result goes to tab 4.
        if (tabbedLayout) {
            adapter = tabPagerAdapter.getListAdapter(4);
        } else {
            adapter = resultAdapter;
        }
            CollapsedItemList c = collapsedLists.get(item.category);
            if (c == null) {
                c = new CollapsedItemList(item.category,
                        item.categoryWeight,
                        item.categoryListWeight,
                        item.service);
                collapsedLists.put(item.category, c);

                SearchResultItem header = new SearchResultItem();
                header.title = item.categoryTitle;
                header.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
                header.category = item.category;
                header.categoryTitle = item.categoryTitle;
                header.service = item.service;
                header.categoryList = item.categoryList;
                header.categoryWeight = item.categoryWeight;
                header.categoryListWeight = item.categoryListWeight;

                // Only the first category of each category list adds a top header, and the header
                // carries the list weights so compare sorts it above that list's categories.
                if (item.categoryList != null && !seenCategoryLists.contains(item.categoryList)) {
                    seenCategoryLists.add(item.categoryList);
                    SearchResultItem catListHeader = new SearchResultItem();
                    catListHeader.title = item.categoryList;
                    catListHeader.feedType = SearchResultItem.FEED_TYPE_HEADER_TOP;
                    catListHeader.category = item.category;
                    catListHeader.categoryTitle = item.categoryTitle;
                    catListHeader.service = item.service;
                    catListHeader.categoryList = item.categoryList;
                    catListHeader.categoryWeight = item.categoryWeight;
                    catListHeader.categoryListWeight = item.categoryListWeight;
                    catListHeader.bannerColor = item.bannerColor;
                    adapter.add(catListHeader);
                }

                adapter.add(header);
            }

            // Retagged as a third-party result whatever its incoming type, so it sorts as an
            // ordinary row.
            item.feedType = SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT;
            adapter.add(item);
            c.visibleItems.add(item);

            //sort the items of the current segment
            int begin = segmentStart;
            FlipboardUtil.checkUIThread("SearchListAdapter:sortSegment");
            // Sorting a subList view sorts the adapter's own list in place, from segmentStart to
            // the end.
            if (adapter.items.size() > begin) {
                Collections.sort(adapter.items.subList(begin, adapter.items.size()), this);
                adapter.notifyDataSetChanged();
            }

            // Sorting the group puts its expand row last, because sortWeight gives it -1.
            Collections.sort(c.visibleItems, this);

            // Trace for a collapsed group: items 1 to 3 stay visible, and a fourth stays too. The
            // fifth makes five visible, so the last two move to hiddenItems and the expand row is
            // added, leaving three items plus the row. After that, each new item sorts just before
            // the row, so the item at size-2 is the newest one under the stable sort, and that
            // item is hidden.
            if (c.collapsed) {
                if (c.visibleItems.size() > 3) {
                    if (c.hiddenItems.isEmpty()) {
                        if (c.visibleItems.size() > 4) {
                            //remove last 2 items
                            for (i = 0; i < 2; i++) {
                                SearchResultItem hidden = c.visibleItems.remove(c.visibleItems.size()-1);
                                c.hiddenItems.add(hidden);
                                adapter.remove(hidden);
                            }
                            //add the expand item
                            c.visibleItems.add(c);
                            adapter.add(c);
                        }
                    } else {
                        //remove the item that is above the last item
                        SearchResultItem hidden = c.visibleItems.remove(c.visibleItems.size()-2);
                        c.hiddenItems.add(hidden);
                        adapter.remove(hidden);
                    }
                }
            }
            // Returning true makes SEARCH_ONE_RESULT count the item even when it ends up hidden.
            return true;
    }

    /**
     * A SearchResultItem that holds a category's bookkeeping and also serves as its expand row in
     * the list: visibleItems mirrors that category's rows in the adapter, including this row once
     * items are hidden, and hiddenItems holds the removed ones.
     */
    public class CollapsedItemList extends SearchResultItem implements Comparable {
        List<SearchResultItem> hiddenItems;
        List<SearchResultItem> visibleItems;
        boolean collapsed;

        /**
         * Orders groups by descending categoryWeight, then by category name; when the weights tie,
         * category must be non-null.
         */
        @Override
        public int compareTo(Object other) {
            SearchResultItem s = (SearchResultItem) other;
            if (this.categoryWeight > s.categoryWeight) {
                return -1;
            } else if (this.categoryWeight < s.categoryWeight) {
                return 1;
            } else {
                return (this.category.compareTo(s.category));
            }
        }

        /**
         * Starts collapsed with the collapsed feed type, which is how onItemClick routes a tap on
         * this row to expand.
         */
        public CollapsedItemList(String category, float categoryWeight, float categoryListWeight, String service) {
            hiddenItems = new ArrayList<>();
            visibleItems = new ArrayList<>();
            this.category = category;
            this.categoryWeight = categoryWeight;
            this.categoryListWeight = categoryListWeight;
            this.service = service;
            this.collapsed = true;
            this.feedType = FEED_TYPE_COLLAPSED;
        }

        /**
         * Runs only while collapsed: removes this row from visibleItems and the adapter, then
         * inserts the hidden items, sorted, at the row's old index so they appear where it was.
         * Once it has expanded, addSearchResult stops hiding later items of the category. The
         * tabbed layout also logs a more_ interaction with the service.
         */
        public final void expand() {
            if (collapsed) {
                collapsed = false;

                SearchListAdapter adapter;
                if (tabbedLayout) {
                    adapter = tabPagerAdapter.getListAdapter(4);
                } else {
                    adapter = resultAdapter;
                }
                visibleItems.remove(this);
                int selfIndex = adapter.remove(this);

                //sort items before insertion
                Collections.sort(hiddenItems, FLSearchView.this);

                for (SearchResultItem item : hiddenItems) {
                    visibleItems.add(item);
                    adapter.insert(selfIndex++, item);
                }
                hiddenItems.clear();
                Collections.sort(visibleItems, FLSearchView.this);

                if (tabbedLayout) {
                    recordInteraction(completedQuery, itemWhy, "more_"+service);
                }
            }
        }
    }

    /**
     * Saves only the state name and the raw input text; results are not kept.
     */
    public final void saveState(Bundle bundle) {
        // Save all inputs
        bundle.putString("state_state", state.name());
        bundle.putString(searchTextKey, searchInput.getText().toString());
    }

    /**
     * The state is restored before the text so the watcher's TEXT_CHANGED acts on it: a restored
     * SEARCHING runs a local plus MEDIUM2 search at once, and any other state starts the delay for
     * text that isNotBlank accepts. Empty text is not set.
     */
    public final void restoreState(Bundle state) {
        // Restore all inputs
        if (state.getString("state_state") != null) {
            this.state = FLSearchView.State.valueOf(state.getString("state_state"));
        }
        String inputText = state.getString(searchTextKey);
        if (inputText != null && inputText.length() != 0) {
            searchInput.setText(inputText);
        }
    }

    /**
     * Tabbed impression: adds the typed text and the last more-batch category as target_id.
     */
    static void recordImpression(String compileQuery, String resultType, int resultCount,
                                 String navBase, boolean success, long dwellTime,
                                 boolean topResultOffered, String itemWhy, String targetId) {
        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.number_items, resultCount)
                .set(UsageEvent.CommonEventData.item_type, resultType)
                .set(UsageEvent.CommonEventData.nav_from, navBase)
                .set(UsageEvent.CommonEventData.success, success ? 1 : 0)
                .set(UsageEvent.CommonEventData.time_spent, dwellTime)
                .set(UsageEvent.CommonEventData.search_term, compileQuery)
                .set("top_result_offered", topResultOffered ? 1 : 0)
                .set("item_why", itemWhy)
                .set("target_id", targetId)
                .submit();
    }

    /**
     * Single-list impression: adds the category count in place of the typed text and target.
     */
    static void recordImpression(String compileQuery, String resultType, int resultCount,
                                 String navBase, boolean success, long dwellTime,
                                 boolean topResultOffered, int numberCategories) {
        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.number_items, resultCount)
                .set(UsageEvent.CommonEventData.item_type, resultType)
                .set(UsageEvent.CommonEventData.nav_from, navBase)
                .set(UsageEvent.CommonEventData.success, success ? 1 : 0)
                .set(UsageEvent.CommonEventData.time_spent, dwellTime)
                .set(UsageEvent.CommonEventData.search_term, compileQuery)
                .set("top_result_offered", topResultOffered ? 1 : 0)
                .set("number_categories", numberCategories)
                .submit();
    }

    /**
     * nav_from is the selected tab's name plus "_tab", item_id carries the tapped row's position,
     * and section_id is the section's remote id, so section.tocSection must be set.
     */
    static void recordSearchItemSelected(String query, String itemWhy, boolean selectedTopResult, int selectedTab,
                                         Section section, int resultNumber, long timeSpent, String type) {

        String navFrom = SearchResultTabPagerAdapter.getTabName(selectedTab)+"_tab";

        //send result selection event
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, query)
                .set("item_why", itemWhy)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set("top_result_selected", selectedTopResult ? 1 : 0)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.item_id, resultNumber)
                .submit();
    }
}

package flipboard.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.SearchResultItem;

/**
 * The pages of the tabbed search results: the top results (all categories, under their headers), then one page
 * for each kind of result - topics, magazines, profiles and sources. Each page is a list of its own
 * {@link SearchListAdapter}.
 */
public class SearchResultTabPagerAdapter extends PagerAdapter {

    static final int TAB_TOP = 0;
    static final int TAB_TOPICS = 1;
    static final int TAB_MAGAZINES = 2;
    static final int TAB_PROFILES = 3;
    static final int TAB_SOURCES = 4;

    private static final String[] TAB_NAMES = {"top", "topics", "magazines", "profiles", "sources"};
    private static final int[] TAB_TITLES = {R.string.search_tab_top, R.string.search_tab_topics,
            R.string.search_tab_magazines, R.string.search_tab_profiles, R.string.sources};

    private final Context context;
    private final SearchListAdapter[] listAdapters = new SearchListAdapter[TAB_NAMES.length];
    /** Told when a result is tapped in any of the pages. */
    public AdapterView.OnItemClickListener itemClickListener;

    public SearchResultTabPagerAdapter(Context context) {
        this.context = context;
        for (int i = 0; i < listAdapters.length; i++) {
            listAdapters[i] = new SearchListAdapter(context);
        }
    }

    /** The name of the tab, used in usage events. */
    public static String getTabName(int position) {
        return position >= 0 && position < TAB_NAMES.length ? TAB_NAMES[position] : "unknown";
    }

    /** The tab that shows the results of the category, or -1 when none does. */
    public int getTabPosition(String category) {
        if (category == null) {
            return -1;
        } else if (category.equals(SearchResultItem.FEED_TYPE_TOP_RESULT)) {
            return TAB_TOP;
        } else if (category.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
            return TAB_TOPICS;
        } else if (category.equals(SearchResultItem.FEED_TYPE_MAGAZINE)) {
            return TAB_MAGAZINES;
        } else if (category.equals(SearchResultItem.FEED_TYPE_PROFILE)) {
            return TAB_PROFILES;
        } else if (category.equals(SearchResultItem.FEED_TYPE_SOURCE) || category.equals(SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT)) {
            return TAB_SOURCES;
        }
        return -1;
    }

    public SearchListAdapter getListAdapter(int tab) {
        return listAdapters[tab];
    }

    /** The number of rows of the tab. */
    public int getItemCount(int tab) {
        return listAdapters[tab].getCount();
    }

    public void clearResults() {
        for (SearchListAdapter adapter : listAdapters) {
            adapter.clear();
        }
    }

    @Override
    public int getCount() {
        return listAdapters.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TAB_TITLES[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListView list = new ListView(context);
        list.setAdapter(listAdapters[position]);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        container.addView(list);
        return list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

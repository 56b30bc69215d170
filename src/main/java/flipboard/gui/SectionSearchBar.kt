package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.util.AttributeSet
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.service.FlapClient
import flipboard.toolbox.observeOnMainThread
import rx.Subscription
import java.util.concurrent.TimeUnit

/**
 * A search field for sections (topics, sources, magazines): as the user types, it searches Flipboard
 * and hands the results, grouped by category, to its [SearchResultObserver].
 */
class SectionSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle)
    : AppCompatEditText(context, attrs, defStyleAttr) {

    /** Hears about the searches this bar runs. */
    interface SearchResultObserver {
        /** A search for new text has started. */
        fun notifySearchStarted() {}

        /** The text was cleared, so there is no search any more. */
        fun onSearchCleared() {}

        fun onSearchResults(searchResultCategories: List<SearchResultCategory>, searchTerm: String)

        fun onSearchError(throwable: Throwable)
    }

    private var queryType: String? = null
    private var searchResultObserver: SearchResultObserver? = null
    private var searchSubscription: Subscription? = null

    init {
        // the watcher is added in init, after the super constructor may have set the initial text
        addTextChangedListener(object : FLTextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                search(s?.toString()?.trim() ?: "")
            }
        })
    }

    /** The kind of results searched for, e.g. "vertical" for topics; null searches everything. */
    fun setQueryType(queryType: String?) {
        this.queryType = queryType
    }

    fun setSearchResultObserver(observer: SearchResultObserver?) {
        searchResultObserver = observer
    }

    private fun search(query: String) {
        searchSubscription?.unsubscribe()
        searchSubscription = null
        val observer = searchResultObserver ?: return
        if (query.isEmpty()) {
            observer.onSearchCleared()
            return
        }
        observer.notifySearchStarted()
        searchSubscription = FlapClient.sectionSearch(query, queryType ?: "")
                .delaySubscription(TYPING_DELAY_MS, TimeUnit.MILLISECONDS)
                .toList()
                .observeOnMainThread()
                .subscribe({ responses -> observer.onSearchResults(groupByCategory(responses), query) },
                        { error -> observer.onSearchError(error) })
    }

    override fun onDetachedFromWindow() {
        searchSubscription?.unsubscribe()
        searchSubscription = null
        super.onDetachedFromWindow()
    }

    companion object {
        // wait for a pause in typing before asking the server
        private const val TYPING_DELAY_MS = 300L

        private fun groupByCategory(responses: List<SectionSearchResponse>): List<SearchResultCategory> {
            val categories = LinkedHashMap<String?, SearchResultCategory>()
            for (response in responses) {
                val items: List<SearchResultItem> = response.searchResultItems ?: continue
                for (item in items) {
                    val category = categories.getOrPut(item.category) {
                        SearchResultCategory().apply {
                            this.category = item.category
                            this.categoryTitle = item.categoryTitle
                            this.searchResultItems = ArrayList()
                        }
                    }
                    category.searchResultItems.add(item)
                }
            }
            return ArrayList(categories.values)
        }
    }
}

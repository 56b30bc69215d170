/*
 * Builds the discovery page: it fetches the remote contentGuide.json, parses it, reorders its
 * folders into a list with a carousel first, and feeds that list to the adapter behind searchList.
 * The search box opens SearchActivity without animation and stays hidden until that activity
 * returns with request code 1. setPageVisible and setPageHidden share hintRunnable and the
 * adapter's carouselView. They start or stop carousel auto-scroll, and they post or cancel a
 * one-time popover hint anchored to the carousel.
 */
package flipboard.gui.discovery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.ContentDrawerActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.R;
import flipboard.gui.ContentDrawerListItemAdapter;
import flipboard.gui.FLTextView;
import flipboard.gui.PopoverWindow;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.GuideSwitch;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.HintManager;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DiscoveryFragment extends FlipboardPageFragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView, so setPageVisible and setPageHidden expect onCreateView to have run
     * before they dereference it.
     */
    ContentDrawerListItemAdapter listAdapter;
    ListView searchList;
    FLTextView searchBox;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discovery, null);
        // Binding happens before searchList gets the adapter and before searchBox is styled; both
        // fields are read right after this.
        ButterKnife.bind(this, v);
        // Returning true consumes every touch on the root view, so touches on empty areas do not
        // fall through to whatever lies behind the fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // absorb touch
                return true;
            }
        });

        listAdapter = new ContentDrawerListItemAdapter(getFlipboardActivity());
        searchList.setAdapter(listAdapter);
        searchList.setOnItemClickListener(this);

        // subscribeOn moves the fetch to the io scheduler, but the observeOn that follows means
        // the parsing, filtering and list building below all run on the main thread.
        Observable<List<Object>> fetchAndParse = FlipboardManager.INSTANCE.getRemoteFile("contentGuide.json").asObservable()
                .compose(BindTransformer.<Pair<String, byte[]>>bindUntilFragmentDestroy(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Pair<String, byte[]>, ConfigContentGuide>() {
                    @Override
                    public ConfigContentGuide call(Pair<String, byte[]> stringPair) {
                        return JsonSerializationWrapper.fromBytes(stringPair.second, ConfigContentGuide.class);
                    }
                }).filter(new Func1<ConfigContentGuide, Boolean>() {
                    @Override
                    public Boolean call(ConfigContentGuide configContentGuide) {
                        // A null guide or null sections list is dropped here, so onNext never
                        // fires and the list keeps whatever it showed before.
                        return configContentGuide != null && configContentGuide.sections != null;
                    }
                }).map(new Func1<ConfigContentGuide, List<Object>>() {
                    @Override
                    public List<Object> call(ConfigContentGuide configContentGuide) {
                        List<ConfigFolder> sections = configContentGuide.sections;
                        // Editions are stored on the manager as a side effect of every successful
                        // parse.
                        FlipboardManager.INSTANCE.setEditions(configContentGuide.editions);
                        ArrayList<ConfigFolder> spotlightSections = new ArrayList<>();
                        ArrayList<ConfigFolder> otherSections = new ArrayList<>();
                        int size = sections.size();
                        // Folders in the exploreSpotlight, new or simplifiedui groups go to
                        // spotlightSections in their original order, and every other folder goes
                        // to otherSections. Example: [new A, exploreSpotlight B, other C,
                        // simplifiedui D] gives spotlight [A, B, D] and other [C].
                        for (int i = 0; i < size; i++) {
                            ConfigFolder folder = sections.get(i);
                            if (folder.isGroup("exploreSpotlight")) {
                                spotlightSections.add(folder);
                            } else if (folder.isGroup("new")) {
                                spotlightSections.add(folder);
                            } else if (folder.isGroup("simplifiedui")) {
                                spotlightSections.add(folder);
                            } else {
                                otherSections.add(folder);
                            }
                        }
                        List<Object> objects = new ArrayList<>();
                        // move the "explore spotlight" block first and transform it into a carousel card
                        for (ConfigFolder spotlightSection : spotlightSections) {
                            // Continuing the example, A adds a header and A's merged bricks, then
                            // B's carousel is inserted at index 0, then D adds its header and
                            // bricks. The final list is [carousel B, header A, bricks A, header D,
                            // bricks D, C]. If several folders have this groupid, each is inserted
                            // at 0, so the last one ends up first.
                            if (spotlightSection.groupid.equals("exploreSpotlight")) {
                                CarouselCard carouselCard = new CarouselCard();
                                carouselCard.sections = spotlightSection.sections;
                                // explore spotlight goes first
                                objects.add(0, carouselCard);
                            } else {
                                GuideSwitch guideSwitch = new GuideSwitch();
                                objects.add(new ContentDrawerListItemHeaderWithGuideSwitcher(spotlightSection.title, guideSwitch));
                                for (ConfigSection section : spotlightSection.sections) {
                                    // drop the subheads
                                    section.subhead = null;
                                }
                                // Non-carousel spotlight folders are flattened into merged brick
                                // items rather than added as ConfigFolder rows.
                                objects.addAll(ContentDrawerHandler.mergeBricks(spotlightSection.sections));
                            }
                        }
                        // The plain folders go last; these ConfigFolder items are the only ones
                        // onItemClick acts on.
                        objects.addAll(otherSections);
                        return objects;
                    }
                });

        SubscriberAdapter<List<Object>> subscriberAdapter = new SubscriberAdapter<List<Object>>() {
            @Override
            public void onNext(List<Object> objects) {
                // The whole item list is replaced, not appended to, on each emission.
                listAdapter.setItems((List) objects);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable error) {
            }
        };
        fetchAndParse.subscribe(subscriberAdapter);

        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.discovery_search_icon, null);
        d.setColorFilter(ColorFilterUtil.getColorFilterForResource(getContext(), R.color.search_icon));
        // setCompoundDrawables needs explicit bounds, so they are set to the drawable's intrinsic
        // size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        searchBox.setCompoundDrawables(d, null, null, null);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(null);
            }
        });

        // A search_text extra on the host activity's intent starts a search right away and passes
        // the query on to SearchActivity.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("search_text")) {
            String searchQuery = intent.getStringExtra("search_text");
            startSearch(searchQuery);
        }

        return v;
    }

    /**
     * Pending popover hint, kept so setPageHidden can remove it from the manager's queue before it
     * runs.
     */
    Runnable hintRunnable;

    @Override
    public final void setPageVisible(boolean visible) {
        super.setPageVisible(visible);
        // The usage event is submitted on every call, whatever the value of visible.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();

        if (listAdapter.carouselView != null) {
            listAdapter.carouselView.startAutoScroll(2000);
        }

        // Shared-preference flag that defaults to true; once the page has been shown, it is
        // written false and stays false.
        boolean shouldShowExploreSpotlight = FlipboardManager.INSTANCE.getSharedPrefs().getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true);;
        // clear the one-time explore spotlight unread indicator flag
        if (shouldShowExploreSpotlight) {
            FlipboardManager.INSTANCE.getSharedPrefs().edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }
        // The delayed hint is scheduled only when the explore_spotlight hint has not been seen
        // yet.
        boolean showPopover = !HintManager.getInstance().hasHint("explore_spotlight");
        if (showPopover) {
            hintRunnable = new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        // re-check the hint before showing it
                        HintManager hintManager = HintManager.getInstance();
                        View targetView = listAdapter.carouselView;
                        // Checked again after the 500 delay because the carousel may not exist yet
                        // or the hint may have been marked seen in the meantime; if no carousel
                        // exists, nothing is shown and the hint stays unseen.
                        boolean canShowPopup = targetView != null && !hintManager.hasHint("explore_spotlight");
                        if (canShowPopup) {
                            Context context = targetView.getContext();
                            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.discovery_header, null);
                            view.setText(R.string.discovery_header_title);

                            PopoverWindow popoverWindow = new PopoverWindow(
                                    context,
                                    targetView,
                                    view,
                                    PopoverWindow.Orientation.VERTICAL,
                                    ContextCompat.getColor(context, R.color.brand_red_translucent),
                                    null
                            );
                            popoverWindow.show();
                            // Marking the hint seen after showing it means later calls skip
                            // scheduling, so the popover appears at most once.
                            hintManager.markHintSeen("explore_spotlight");
                        }
                    }
                }
            };
            FlipboardManager.INSTANCE.postDelayed(hintRunnable, 500);
        }
    }

    @Override
    public final void setPageHidden(boolean isHidden) {
        super.setPageHidden(isHidden);

        // Cancels a hint still waiting in the delay, so the popover cannot appear on a page that
        // is already hidden.
        if (hintRunnable != null) FlipboardManager.INSTANCE.removeCallbacks(hintRunnable);

        if (listAdapter.carouselView != null) {
            listAdapter.carouselView.stopAutoScroll();
        }
    }

    public final void startSearch(String searchQuery) {
        Intent intent = new Intent(getFlipboardActivity(), SearchActivity.class);
        // Null and empty queries both open SearchActivity with no search_text extra.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            intent.putExtra("search_text", searchQuery);
        }
        // Request code 1 is the value onActivityResult checks to show searchBox again.
        startActivityForResult(intent, 1);
        getFlipboardActivity().overridePendingTransition(0, 0);
        // The box is hidden while SearchActivity shows its own search bar; it comes back only
        // through onActivityResult.
        searchBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onDestroy() {
        Log.main.debug("DiscoveryFragment being destroyed");
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, from startSearch, restores the search box; other result codes and
        // data are ignored.
        if (requestCode == 1) {
            searchBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parant, View view, int position, long id) {
        Object item = parant.getItemAtPosition(position);
        // Carousel, header and brick rows do nothing here unless they are ConfigFolder instances;
        // folders open the content drawer by remoteid.
        if (item instanceof ConfigFolder) {
            ConfigFolder selectedFolder = (ConfigFolder)item;
            ContentDrawerActivity.open(getActivity(), selectedFolder.remoteid);
        }
    }
}

/*
 * Shows the magazines of one section as a grid. newInstance packs a section id and a navigation
 * source into the fragment arguments, and onCreate reads them back and resolves the section
 * through the current user. onCreateView then builds a RecyclerView driven by a
 * MagazineGridPresenter and fills the presenter's items whenever the section's sidebar groups are
 * emitted. Tapping a tile opens that magazine with the stored navigation source. onCreate has to
 * run before onCreateView, because the view code subscribes to the section field that onCreate
 * sets.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.section.component.MagazineGridPresenter;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import java.util.List;

import rx.functions.Action1;

public class MagazineGridFragment extends FlipboardFragment {
    private Section section;
    String navFrom;

    /**
     * The argument keys written here are the same ones onCreate reads, so changing a key on one
     * side alone leaves section and navFrom unset.
     */
    public static MagazineGridFragment newInstance(String sectionId, String navFrom) {
        MagazineGridFragment instance = new MagazineGridFragment();

        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            navFrom = args.getString("argument_nav_from");
            String sectionId = args.getString("argument_section_id");
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            section = flipboardManager.getUser().getSection(sectionId, null, null, null, null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView view = new RecyclerView(getActivity());
        final MagazineGridPresenter gridPresenter = new MagazineGridPresenter(view, false, false, null);

        gridPresenter.setOnMagazineSelected(new MagazineGridPresenter.OnMagazineSelectedListener() {
            @Override
            public final void onMagazineSelected(MagazineGridPresenter.MagazineGridItem item) {
                // The cast holds because the only items added to the presenter are the
                // MagazineTileItem objects created in the subscriber below.
                MagazineGridPresenter.MagazineTileItem magazineTileItem = (MagazineGridPresenter.MagazineTileItem) item;
                ActivityUtil.openMagazine(getActivity(), magazineTileItem.magazine, navFrom);
            }
        });

        // Each emitted list replaces the grid content. Groups with null items, or with a usage
        // type other than magazine, are skipped.
        section.getSidebarGroupsObservable().subscribe(new Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    // only the first magazine group is shown
                    for (SidebarGroup sidebarGroup : sidebarGroups) {
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            MagazineGridPresenter presenter = gridPresenter;
                            List<Magazine> magazines = Magazine.convertFeedItemListToMagazineList(sidebarGroup.items);
                            // dataLoaded is cleared and the list is emptied before it is refilled,
                            // so a null conversion result leaves an empty grid rather than stale
                            // tiles.
                            presenter.dataLoaded = false;
                            presenter.items.clear();
                            if (magazines != null) {
                                for (Magazine magazine : magazines) {
                                    presenter.items.add(new MagazineGridPresenter.MagazineTileItem(magazine));
                                }
                            }
                            // The adapter is notified only after the list is fully rebuilt, so the
                            // grid redraws once per emission.
                            presenter.adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }

            }
        });

        return view;
    }
}

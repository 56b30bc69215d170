/*
 * Shows people to follow as icon tabs, one tab per source, in a ViewPager linked to a
 * SlidingTabLayout. onCreate reads the user id and navigation source that newInstance stores in
 * the arguments. onCreateView chooses the list of sources, including the email-based list only
 * when contacts permission is granted, and builds an adapter that creates and caches one
 * UserListFragment per tab. A usage event is submitted the first time this instance creates its
 * view.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.Flap;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class SuggestedUsersFragment extends FlipboardFragment {
    String userId;
    /**
     * Zero until the first onCreateView. Later view creations on the same instance skip the show
     * event.
     */
    private long lastShownTime = 0;
    List<String> listTypes;
    /**
     * Tab fragments cached by page position. A new empty cache is made on each onCreateView, so
     * cached fragments last only as long as one view.
     */
    SparseArray<Fragment> fragments;
    private String navFrom;

    public static SuggestedUsersFragment newInstance(String userId, String navFrom) {
        SuggestedUsersFragment instance = new SuggestedUsersFragment();

        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are read without a null check, so the fragment is expected to be created
        // through newInstance.
        userId = args.getString("argument_user_id");
        navFrom = args.getString("argument_nav_from");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        PackageManager pm = getActivity().getPackageManager();
        // The order of this list sets the tab order. The email suggestion tab sits fourth and
        // appears only when READ_CONTACTS is granted.
        if (pm.checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            listTypes = Arrays.asList("flipboard", "facebook", "twitter", Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(), "googleplus");
        } else {
            listTypes = Arrays.asList("flipboard", "facebook", "twitter", "googleplus");
        }

        fragments = new SparseArray<>();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.suggested_users_fragment, null);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        FragmentPagerAdapterWithIcon adapterWithIcon = new FragmentPagerAdapterWithIcon(getChildFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
                // A fragment is created only on the first request for its position and is reused
                // after that.
                Fragment fragment = fragments.get(position);
                if (fragment == null) {
                    UserListFragment userListFragment = new UserListFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", userId);
                    String type = listTypes.get(position);
                    // The email list type is passed without a serviceId. Every other source
                    // becomes SUGGESTED_FOLLOWERS, with the tab's string as its serviceId.
                    if (type.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", type);
                    }
                    userListFragment.setArguments(args);

                    fragment = userListFragment;
                    fragments.put(position, fragment);
                }

                return fragment;
            }

            @Override
            public final int getCount() {
                return listTypes.size();
            }

            @Override
            public final int getIconResId(int position) {
                String s = listTypes.get(position);
                // An unmatched type returns 0. The weibo branch matches none of the lists built
                // above.
                int drawable = 0;
                if ("flipboard".equals(s)) {
                    drawable = R.drawable.icon_flipboard;
                } else if ("facebook".equals(s)) {
                    drawable = R.drawable.icon_facebook;
                } else if ("twitter".equals(s)) {
                    drawable = R.drawable.icon_twitter;
                } else if (Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(s)) {
                    drawable = R.drawable.icon_email;
                } else if ("googleplus".equals(s)) {
                    drawable = R.drawable.icon_google;
                } else if ("weibo".equals(s)) {
                    drawable = R.drawable.icon_weibo;
                }
                return drawable;
            }
        };
        viewPager.setAdapter(adapterWithIcon);
        ((SlidingTabLayout) rootView.findViewById(R.id.IndicatorPane)).setViewPager(0, viewPager, adapterWithIcon);

        // The show event fires only on the first view creation, while lastShownTime is still zero.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        // The time is refreshed on every view creation.
        lastShownTime = SystemClock.elapsedRealtime();

        return rootView;
    }
}

/*
 * Hosts the notifications screen as a page fragment that can also be shown in a bottom sheet.
 * onCreateView wraps the content in a FrameLayout. createTabView fills that frame either with a
 * create-account and login view for a user without an account, or with a ViewPager of notification
 * pages tied to a SlidingTabLayout. An observer registered in onCreate rebuilds the content on the
 * main thread when an account is created. setPageVisible and setPageHidden pass visibility on to
 * the pager's current child fragment, and each lifecycle callback is also forwarded to a
 * BottomSheetFragmentDelegate created on first use.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentDelegate;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;

public class NotificationSubTabsFragment extends FlipboardPageFragment implements BottomSheetFragmentInterface {
   ViewPager pager;
   SlidingTabLayout slidingTabLayout;
   View titleView;
   FrameLayout container;

   private NotificationsTabPagerAdapter pagerAdapter;
   private SectionsAndAccountObserver accountObserver = new SectionsAndAccountObserver();
   private BottomSheetFragmentDelegate bottomSheetDelegate;

   /**
    * The header flag is stored in the arguments and read back in createTabView, where false hides
    * titleView.
    */
   public static NotificationSubTabsFragment newInstance(boolean includeHeader) {
      NotificationSubTabsFragment f = new NotificationSubTabsFragment();
      Bundle args = new Bundle();
      args.putBoolean("extra_show_header", includeHeader);
      f.setArguments(args);
      return f;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      // The content sits inside this frame so the account observer can later swap it out without
      // replacing the fragment's root view.
      this.container = new FrameLayout(getActivity());
      this.container.addView(createTabView(inflater, this.container));
      return this.container;
   }

   /**
    * Returns null when there is no user. The account branch binds only the inner click handler, so
    * pager, slidingTabLayout, titleView and pagerAdapter stay unset in that case.
    */
   final View createTabView(LayoutInflater inflater, ViewGroup container) {
      User user = FlipboardManager.INSTANCE.getUser();
      if (user != null) {
         View root;
         if (user.hasNoFlipboardAccount()) {
            root = inflater.inflate(R.layout.fragment_notification_account_list, container, false);
            ((FLTextView) root.findViewById(R.id.button_create_account)).setText(FlipboardApplication.instance.getString(R.string.new_to_flipboard_label));
            ButterKnife.bind(new AccountLoginViewClickHandler(), root);
         } else {
            root = inflater.inflate(R.layout.fragment_notification_tab, container, false);
            ButterKnife.bind(this, root);

            // The child fragment manager is used because the pager's pages are fragments nested
            // inside this one.
            pagerAdapter = new NotificationsTabPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);

            Bundle args = getArguments();
            if (!args.getBoolean("extra_show_header"))
               titleView.setVisibility(View.GONE);

            slidingTabLayout.setViewPager(SlidingTabLayout.TAB_STYLE_TEXT, pager, pagerAdapter);

            FlipboardActivity activity = this.getFlipboardActivity();
            if (activity != null) {
               int selectedTabTextColor = ContextCompat.getColor(activity, R.color.brand_red);
               slidingTabLayout.setSelectedIndicatorColors(selectedTabTextColor);
            }
         }

         return root;
      }

      return null;
   }

   @Override
   public final void onResume() {
      super.onResume();

      // The activity's intent can name a starting subtab; -1 means none was given. The page type
      // is mapped to a pager position through pageTypes.indexOfValue, and the jump is made without
      // scroll animation.
      int pageType = getActivity().getIntent().getIntExtra("extra_notification_subtab", -1);
      if (pageType != -1) {
         int pageTypeIndex = pagerAdapter.pageTypes.indexOfValue(pageType);
         pager.setCurrentItem(pageTypeIndex, false);
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registered here and removed in onDestroy, so the observer lives as long as the fragment
      // instance.
      FlipboardManager.INSTANCE.addSectionsObserver(this.accountObserver);
      this.getBottomSheetDelegate().onCreate(savedInstanceState);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      FlipboardManager.INSTANCE.removeSectionsObserver(this.accountObserver);
   }

   @Override
   public final void setPageVisible(boolean visible) {
      super.setPageVisible(visible);

      // Visibility goes to the pager's current child only when one exists and is still added. Here
      // super is told first, while setPageHidden informs the child before super.
      FlipboardPageFragment currentFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
      if (currentFragment != null && currentFragment.isAdded()) {
         currentFragment.setPageVisible(visible);
      }
   }

   @Override
   public final void setPageHidden(boolean hidden) {
      FlipboardPageFragment currentFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
      if (currentFragment != null && currentFragment.isAdded()) {
         currentFragment.setPageHidden(hidden);
      }
      super.setPageHidden(hidden);
   }

   class AccountLoginViewClickHandler {

      void onClickCreateAccount() {
         ActivityUtil.openAccountScreen(getActivity(), false, "notification_list");
      }

      void onClickLogin() {
         ActivityUtil.openAccountScreen(getActivity(), true, "notification_list");
      }

   }

   class SectionsAndAccountObserver implements Observer {
      @Override
      public final void onEvent(Object _observable, Object _notificationType, Object _result) {
         // Only the account-created message causes a rebuild. The rebuild is skipped when the
         // fragment is no longer attached, since getActivity then returns null.
         if ((FlipboardManager.SectionsAndAccountMessage) _notificationType
               == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
            final NotificationSubTabsFragment fragment = NotificationSubTabsFragment.this;
            FlipboardManager.runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  FragmentActivity context = fragment.getActivity();
                  if (context != null) {
                     // createTabView checks the user's account state again, so the new view
                     // replaces the old content of the same frame.
                     View view = fragment.createTabView(LayoutInflater.from(context), fragment.container);
                     fragment.container.removeAllViews();
                     fragment.container.addView(view);
                  }
               }
            });
         }
      }
   }

   public final void show(FragmentManager _fragmentManager) {
      // Shows this fragment through the delegate in the bottom sheet with this id.
      this.getBottomSheetDelegate().show(_fragmentManager, R.id.notification_sub_tabs_bottom_sheet);
   }

   @Override
   public final ViewTransformer getViewTransformer() {
      // The transformer's transformView is empty, so sheet progress leaves the sheet view
      // unchanged.
      return new BaseViewTransformer() {
         @Override
         public final void transformView(float progress, float translationHeight, BottomSheetLayout bottomSheet, View sheet) {
         }
      };
   }

   @Override
   public final void onAttach(Context activity) {
      super.onAttach(activity);
      this.getBottomSheetDelegate().onAttach(activity);
   }

   @Override
   public final void onDetach() {
      // Teardown callbacks (onDetach, onDestroyView) reach the delegate before super; setup
      // callbacks reach it after super.
      this.getBottomSheetDelegate().onDetach();
      super.onDetach();
   }

   @Override
   public final LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
      // The delegate receives the inflater from super and returns the one this fragment actually
      // uses.
      return this.getBottomSheetDelegate().getLayoutInflater(savedInstanceState, super.getLayoutInflater(savedInstanceState));
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.getBottomSheetDelegate().onActivityCreated(savedInstanceState);
   }

   @Override
   public final void onStart() {
      super.onStart();
      this.getBottomSheetDelegate().onStart();
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.getBottomSheetDelegate().onSaveInstanceState(outState);
   }

   @Override
   public final void onDestroyView() {
      this.getBottomSheetDelegate().onDestroyView();
      super.onDestroyView();
   }

   private BottomSheetFragmentDelegate getBottomSheetDelegate() {
      // Created on first use, since onAttach, onCreate and getLayoutInflater may each be the first
      // to need it; later calls all reuse the same delegate.
      if (this.bottomSheetDelegate == null) {
         this.bottomSheetDelegate = BottomSheetFragmentDelegate.create(this);
      }

      return this.bottomSheetDelegate;
   }
}

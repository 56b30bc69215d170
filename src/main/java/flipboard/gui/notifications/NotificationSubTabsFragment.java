package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.AccessFragmentInternals;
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

   public static NotificationSubTabsFragment newInstance(boolean includeHeader) {
      NotificationSubTabsFragment f = new NotificationSubTabsFragment();
      Bundle args = new Bundle();
      args.putBoolean("extra_show_header", includeHeader);
      f.f(args);
      return f;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      this.container = new FrameLayout(getActivity());
      this.container.addView(createTabView(inflater, this.container));
      return this.container;
   }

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

            pagerAdapter = new NotificationsTabPagerAdapter(l());
            pager.setAdapter(pagerAdapter);

            Bundle args = p;
            if (!args.getBoolean("extra_show_header"))
               titleView.setVisibility(View.GONE);

            slidingTabLayout.setupWithPager(1, pager, pagerAdapter);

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
   public final void v() {
      super.v();

      int pageType = getActivity().getIntent().getIntExtra("extra_notification_subtab", -1);
      if (pageType != -1) {
         int pageTypeIndex = pagerAdapter.pageTypes.indexOfValue(pageType);
         pager.setCurrentItem(pageTypeIndex, false);
      }
   }

   @Override
   public final void a(Bundle savedInstanceState) {
      super.a(savedInstanceState);
      FlipboardManager.INSTANCE.addSectionsObserver(this.accountObserver);
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      delegate.f = AccessFragmentInternals.a(delegate.i) == 0;
      if (savedInstanceState != null) {
         delegate.f = savedInstanceState.getBoolean("bottomsheet:savedBottomSheet", delegate.f);
         delegate.g = savedInstanceState.getInt("bottomsheet:backStackId", -1);
         delegate.a = savedInstanceState.getInt("bottomsheet:bottomSheetLayoutId", -1);
      }

   }

   @Override
   public final void x() {
      super.x();
      FlipboardManager.INSTANCE.removeSectionsObserver(this.accountObserver);
   }

   @Override
   public final void setPageVisible(boolean visible) {
      super.setPageVisible(visible);

      FlipboardPageFragment currentFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
      if (currentFragment != null && currentFragment.isPageAttached()) {
         currentFragment.setPageVisible(visible);
      }
   }

   @Override
   public final void setPageHidden(boolean hidden) {
      FlipboardPageFragment currentFragment = pagerAdapter != null ? pagerAdapter.currentFragment : null;
      if (currentFragment != null && currentFragment.isPageAttached()) {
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
         if ((FlipboardManager.SectionsAndAccountMessage) _notificationType
               == FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED) {
            final NotificationSubTabsFragment fragment = NotificationSubTabsFragment.this;
            FlipboardManager.runOnMainThread(new Runnable() {
               @Override
               public void run() {
                  FragmentActivity context = fragment.getActivity();
                  if (context != null) {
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
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      FragmentManager fragmentManager = _fragmentManager;
      delegate.c = false;
      delegate.d = true;
      delegate.a = 2131886088;
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(delegate.i, "2131886088").b();
   }

   @Override
   public final ViewTransformer a() {
      return new BaseViewTransformer() {
         @Override
         public final void a(float progress, float translationHeight, BottomSheetLayout bottomSheet, View sheet) {
         }
      };
   }

   @Override
   public final void onAttach(Context activity) {
      super.onAttach(activity);
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (!delegate.d) {
         delegate.c = false;
      }

   }

   @Override
   public final void c() {
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (!delegate.d && !delegate.c) {
         delegate.c = true;
      }

      super.c();
   }

   @Override
   public final LayoutInflater b(Bundle savedInstanceState) {
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      LayoutInflater inflater = super.b(savedInstanceState);
      BottomSheetLayout bottomSheet;
      if (delegate.f) {
         if (delegate.b == null) {
            bottomSheet = null;
            Fragment parentFragment = delegate.i.D;
            if (parentFragment != null) {
               View parentView = parentFragment.P;
               if (parentView != null) {
                  bottomSheet = (BottomSheetLayout) parentView.findViewById(delegate.a);
               }
            } else {
               Activity activity = delegate.i.getActivity();
               if (activity != null) {
                  bottomSheet = (BottomSheetLayout) activity.findViewById(delegate.a);
               }
            }

            delegate.b = bottomSheet;
         }

         delegate.b = delegate.b;
         inflater = delegate.b != null ? LayoutInflater.from(delegate.b.getContext()) : LayoutInflater.from(delegate.i.getContext());
      }

      return inflater;
   }

   @Override
   public final void d(Bundle savedInstanceState) {
      super.d(savedInstanceState);
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (delegate.f) {
         View rootView = delegate.i.P;
         if (rootView != null && rootView.getParent() != null) {
            throw new IllegalStateException("BottomSheetFragment can not be attached to a container view");
         }
      }
   }

   @Override
   public final void d() {
      super.d();
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (delegate.b != null) {
         delegate.e = false;
         delegate.b.a(delegate.i.P, delegate.h.a());
         delegate.b.a(delegate);
      }

   }

   @Override
   public final void e(Bundle outState) {
      super.e(outState);
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (!delegate.f) {
         outState.putBoolean("bottomsheet:savedBottomSheet", false);
      }

      if (delegate.g != -1) {
         outState.putInt("bottomsheet:backStackId", delegate.g);
      }

      if (delegate.a != -1) {
         outState.putInt("bottomsheet:bottomSheetLayoutId", delegate.a);
      }

   }

   @Override
   public final void f() {
      BottomSheetFragmentDelegate delegate = this.getBottomSheetDelegate();
      if (delegate.b != null) {
         delegate.e = true;
         delegate.b.a((Runnable) null);
         delegate.b = null;
      }

      super.f();
   }

   private BottomSheetFragmentDelegate getBottomSheetDelegate() {
      if (this.bottomSheetDelegate == null) {
         this.bottomSheetDelegate = BottomSheetFragmentDelegate.a(this);
      }

      return this.bottomSheetDelegate;
   }
}

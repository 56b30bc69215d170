// Stand-in for com.flipboard:bottomsheet-commons (Flipboard's own library; not fetched). Lets a support
// Fragment show its view as the sheet of a BottomSheetLayout: show() adds the fragment without a container,
// onStart() shows its view in the layout found by id, and dismissing the sheet removes the fragment.
package com.flipboard.bottomsheet.commons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

public final class BottomSheetFragmentDelegate implements OnSheetDismissedListener {
    private static final String SAVED_SHOWS_BOTTOM_SHEET = "bottomsheet:savedBottomSheet";
    private static final String SAVED_BOTTOM_SHEET_LAYOUT_RES = "bottomsheet:bottomSheetLayoutRes";

    private final BottomSheetFragmentInterface sheetFragment;
    private final Fragment fragment;
    private int bottomSheetLayoutRes = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;
    private boolean dismissed;
    private boolean shownByMe;
    private boolean viewDestroyed;
    private boolean showsBottomSheet = true;

    private BottomSheetFragmentDelegate(BottomSheetFragmentInterface sheetFragment) {
        if (!(sheetFragment instanceof Fragment)) {
            throw new IllegalArgumentException("sheetFragment must be a Fragment");
        }
        this.sheetFragment = sheetFragment;
        this.fragment = (Fragment) sheetFragment;
    }

    public static BottomSheetFragmentDelegate create(BottomSheetFragmentInterface sheetFragment) {
        return new BottomSheetFragmentDelegate(sheetFragment);
    }

    public void show(FragmentManager manager, int bottomSheetLayoutId) {
        dismissed = false;
        shownByMe = true;
        bottomSheetLayoutRes = bottomSheetLayoutId;
        manager.beginTransaction().add(fragment, String.valueOf(bottomSheetLayoutId)).commit();
    }

    /**
     * Only this state-checked dismiss is public here, while the library's delegate also offers
     * dismissAllowingStateLoss(); in this stub, a commit that allows state loss happens only
     * through onDismissed().
     */
    public void dismiss() {
        dismissInternal(false);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        shownByMe = false;
        if (bottomSheetLayout != null) {
            BottomSheetLayout layout = bottomSheetLayout;
            bottomSheetLayout = null;
            layout.dismissSheet();
        }
        viewDestroyed = true;
        FragmentManager manager = fragment.getFragmentManager();
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction().remove(fragment);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    public void onAttach(Context context) {
        if (!shownByMe) {
            dismissed = false;
        }
    }

    public void onDetach() {
        if (!shownByMe && !dismissed) {
            dismissed = true;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        showsBottomSheet = fragment.getId() == 0;
        if (savedInstanceState != null) {
            showsBottomSheet = savedInstanceState.getBoolean(SAVED_SHOWS_BOTTOM_SHEET, showsBottomSheet);
            bottomSheetLayoutRes = savedInstanceState.getInt(SAVED_BOTTOM_SHEET_LAYOUT_RES, View.NO_ID);
        }
    }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState, LayoutInflater superInflater) {
        if (!showsBottomSheet) {
            return superInflater;
        }
        bottomSheetLayout = findBottomSheetLayout();
        return bottomSheetLayout != null ? LayoutInflater.from(bottomSheetLayout.getContext()) : superInflater;
    }

    private BottomSheetLayout findBottomSheetLayout() {
        Fragment parent = fragment.getParentFragment();
        if (parent != null && parent.getView() != null) {
            View view = parent.getView().findViewById(bottomSheetLayoutRes);
            if (view instanceof BottomSheetLayout) {
                return (BottomSheetLayout) view;
            }
        }
        Activity activity = fragment.getActivity();
        if (activity != null) {
            View view = activity.findViewById(bottomSheetLayoutRes);
            if (view instanceof BottomSheetLayout) {
                return (BottomSheetLayout) view;
            }
        }
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        if (!showsBottomSheet) {
            return;
        }
        View view = fragment.getView();
        if (view != null && view.getParent() != null) {
            throw new IllegalStateException("BottomSheetFragment can not be attached to a container view");
        }
    }

    public void onStart() {
        if (bottomSheetLayout != null && fragment.getView() != null) {
            viewDestroyed = false;
            bottomSheetLayout.showWithSheetView(fragment.getView(), sheetFragment.getViewTransformer(), this);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (!showsBottomSheet) {
            outState.putBoolean(SAVED_SHOWS_BOTTOM_SHEET, false);
        }
        if (bottomSheetLayoutRes != View.NO_ID) {
            outState.putInt(SAVED_BOTTOM_SHEET_LAYOUT_RES, bottomSheetLayoutRes);
        }
    }

    public void onDestroyView() {
        if (bottomSheetLayout != null) {
            viewDestroyed = true;
            BottomSheetLayout layout = bottomSheetLayout;
            bottomSheetLayout = null;
            layout.dismissSheet();
        }
    }

    @Override
    public void onDismissed(BottomSheetLayout layout) {
        if (!viewDestroyed) {
            dismissInternal(true);
        }
    }
}

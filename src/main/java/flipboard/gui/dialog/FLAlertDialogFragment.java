/*
 * Holds alert dialog settings in fields of a retained fragment and turns them into an
 * FLAlertDialog each time onCreateDialog runs. Title, message, custom view, item lists and button
 * texts are each applied only when set, and every click is forwarded to the inherited
 * responseListener, if any. Three item sources are supported: single-choice String items, plain
 * CharSequence items and a ListAdapter shown in a ListView. Callers set the fields and then show
 * the fragment; the dialog reads them afresh on each build.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import flipboard.app.FlipboardApplication;

public class FLAlertDialogFragment extends FLDialogFragment {
    public ListAdapter adapter;
    public boolean autoDismiss = true;
    /**
     * Used with selectedIndex for a single-choice list; both are set together through setItems.
     */
    String[] items;
    public CharSequence[] charSequenceItems;
    /**
     * Called on every build to make a fresh view, which replaces this.view.
     */
    public ViewProvider viewProvider;
    public String title;
    /**
     * Passed through FLAlertDialog.toGravityEnum; this default maps to START.
     */
    public int gravity = 8388611;
    String positiveText;
    String negativeText;
    String neutralText;
    /**
     * Zero, the default, means no layout; a positive id is inflated and used instead of view.
     */
    int layoutResId;
    int selectedIndex;
    /**
     * Cleared in onDestroyView so the retained fragment keeps no view past its dialog's teardown.
     */
    public View view;

    public final void setTitle(int titleId) {
        // Resolved through the application instance, so the string is fixed at call time, not when
        // the dialog is built.
        this.title = FlipboardApplication.instance.getString(titleId);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setPositiveText(int resourceId) {
        this.positiveText = FlipboardApplication.instance.getString(resourceId);
    }

    public final void setNegativeText(int resourceId) {
        this.negativeText = FlipboardApplication.instance.getString(resourceId);
    }

    public final void setNeutralText(int resourceId) {
        this.neutralText = FlipboardApplication.instance.getString(resourceId);
    }

    public final void setItems(String[] items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public final void setCharSequenceItems(CharSequence[] items) {
        this.charSequenceItems = items;
    }

    public final void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FLAlertDialog.Builder builder = new FLAlertDialog.Builder(getActivity());
        if (this.title != null) {
            builder.setTitle(this.title);
        }
        builder.dialogBuilder.contentGravity(FLAlertDialog.toGravityEnum(this.gravity));
        if (this.message != null) {
            builder.setMessage(this.message);
        }
        if (this.viewProvider != null) {
            this.view = this.viewProvider.createView(getActivity());
        }
        // A layout id wins over view: when both are set, only the inflated layout is shown.
        if (this.layoutResId > 0) {
            builder.setCustomView(View.inflate(builder.context, this.layoutResId, null));
        } else if (this.view != null) {
            builder.setCustomView(this.view);
        }
        builder.dialogBuilder.autoDismiss(this.autoDismiss);
        if (this.items != null) {
            // which is the tapped index into items, passed straight to onItemSelected.
            builder.setSingleChoiceItems(this.items, this.selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onItemSelected(FLAlertDialogFragment.this, which);
                    }
                }
            });
        }
        ListView adapterListView = null;
        DialogInterface.OnClickListener adapterListener = null;
        if (this.adapter != null) {
            final DialogInterface.OnClickListener realListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onItemSelected(FLAlertDialogFragment.this, which);
                    }
                }
            };
            // the dialog library lists only RecyclerView adapters, so a ListView shows the ListAdapter
            adapterListView = new ListView(builder.context);
            adapterListView.setAdapter(this.adapter);
            builder.setCustomView(adapterListView);
            // Kept so the item click listener, which needs the built dialog, can be attached after
            // createDialog below.
            adapterListener = realListener;
        }
        if (this.charSequenceItems != null) {
            builder.setItems(this.charSequenceItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onItemSelected(FLAlertDialogFragment.this, which);
                    }
                }
            });
        }
        if (this.positiveText != null) {
            builder.setPositiveButton(this.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onPositive(FLAlertDialogFragment.this);
                    }
                }
            });
        }
        if (this.neutralText != null) {
            builder.setNeutralButton(this.neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onNeutral();
                    }
                }
            });
        }
        if (this.negativeText != null) {
            builder.setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (FLAlertDialogFragment.this.responseListener != null) {
                        FLAlertDialogFragment.this.responseListener.onNegative(FLAlertDialogFragment.this);
                    }
                }
            });
        }
        // Created before the ListView listener is attached because that listener dismisses this
        // very dialog.
        final Dialog createDialog = builder.dialogBuilder.createDialog();
        createDialog.setCanceledOnTouchOutside(this.cancelableOnTouchOutside);
        if (adapterListView != null) {
            final DialogInterface.OnClickListener itemListener = adapterListener;
            adapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int which, long id) {
                    // Dismisses before notifying, so the listener sees a closed dialog; which is
                    // the row position in the adapter.
                    createDialog.dismiss();
                    itemListener.onClick(createDialog, which);
                }
            });
        }
        return createDialog;
    }

    @Override
    public void onDestroyView() {
        this.view = null;
        super.onDestroyView();
    }

    /**
     * With auto-dismiss off, buttons that have a listener leave the dialog open, and the response
     * listener must dismiss the fragment itself.
     */
    public final void disableAutoDismiss() {
        this.autoDismiss = false;
    }

    /**
     * Lets callers supply the body lazily, given the context of the activity building the dialog.
     */
    public interface ViewProvider {
        View createView(Context context);
    }
}

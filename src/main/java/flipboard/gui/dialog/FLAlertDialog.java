/*
 * Adapts the Material Dialogs library to the DialogInterface style of callbacks. Builder is the
 * front callers use: each setter forwards to a MaterialDialogBuilder and stores button listeners
 * on it, and show() builds and displays the dialog. MaterialDialogBuilder sets the app's typefaces
 * and button colours, and createDialog turns the three stored listeners into one library
 * ButtonCallback before constructing the FLAlertDialog. The dialog itself makes itself cancelable
 * and clears two window flags when created.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class FLAlertDialog extends MaterialDialog {
    protected FLAlertDialog(MaterialDialogBuilder builder) {
        super(builder);
    }

    /**
     * Maps an Android gravity int to the library's enum: 1 and 17 give CENTER, 8388613 gives END,
     * 8388611 gives START. Any other value logs an error and falls back to START, so a caller
     * passing e.g. 48 still gets a dialog, just start-aligned.
     */
    static GravityEnum toGravityEnum(int androidGravity) {
        GravityEnum materialDialogGravity;
        switch (androidGravity) {
            case 1:
            case 17:
                materialDialogGravity = GravityEnum.CENTER;
                break;
            case 8388611:
                materialDialogGravity = GravityEnum.START;
                break;
            case 8388613:
                materialDialogGravity = GravityEnum.END;
                break;
            default:
                materialDialogGravity = GravityEnum.START;
                Log.e("FLAlertDialog", "Invalid gravity param");
                break;
        }
        return materialDialogGravity;
    }

    /**
     * Fluent wrapper; each setter returns this so calls chain, and dialogBuilder stays public for
     * options the wrapper does not cover.
     */
    public static class Builder {
        public final MaterialDialogBuilder dialogBuilder;
        public final Context context;

        public Builder(Context context) {
            this.dialogBuilder = new MaterialDialogBuilder(context);
            this.context = context;
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            Typeface mediumTypeface = FlipboardManager.getMediumTypeface();
            FlipboardManager flipboardManager2 = FlipboardManager.INSTANCE;
            this.dialogBuilder.typeface(mediumTypeface, FlipboardManager.getNormalTypeface());
            // Makes the library call the multi-choice and input callbacks on every change rather
            // than only when the positive button is pressed.
            this.dialogBuilder.alwaysCallMultiChoiceCallback();
            this.dialogBuilder.limitIconToDefaultSize();
            this.dialogBuilder.alwaysCallInputCallback();
        }

        public final Builder setTitle(int titleId) {
            this.dialogBuilder.title(titleId);
            return this;
        }

        public final Builder setTitle(CharSequence title) {
            this.dialogBuilder.title(title);
            return this;
        }

        public final Builder setMessage(int messageId) {
            this.dialogBuilder.content(messageId);
            return this;
        }

        public final Builder setMessage(CharSequence message) {
            this.dialogBuilder.content(message);
            return this;
        }

        public final Builder setCustomView(View view) {
            // ScrollView, AdapterView (such as ListView) and WebView scroll on their own, so they
            // get false for the library's scroll-wrapping argument; any other view gets true.
            boolean wrapContent = !(view instanceof ScrollView) && !(view instanceof AdapterView) && !(view instanceof WebView);
            this.dialogBuilder.customView(view, wrapContent);
            return this;
        }

        public final Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.dialogBuilder.items(items);
            // Adapts the library's list callback to DialogInterface.OnClickListener, passing the
            // tapped item's index as which; the item text and view are dropped.
            this.dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public final void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    listener.onClick(dialog, which);
                }
            });
            return this;
        }

        public final Builder setSingleChoiceItems(CharSequence[] items, int selectedIndex, DialogInterface.OnClickListener listener) {
            this.dialogBuilder.items(items);
            // By default the library fires the single-choice callback only on the positive button;
            // this makes it fire on each tap.
            this.dialogBuilder.alwaysCallSingleChoiceCallback();
            this.dialogBuilder.itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public final boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    listener.onClick(dialog, which);
                    // Returning true lets the library accept the tapped item as the new selection.
                    return true;
                }
            });
            return this;
        }

        /**
         * Resolves the string through the builder's context and delegates, so both overloads end
         * in the same storage; the neutral and negative pairs work the same way.
         */
        public final Builder setPositiveButton(int textId, DialogInterface.OnClickListener onClickListener) {
            return setPositiveButton(this.context.getString(textId), onClickListener);
        }

        public final Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
            this.dialogBuilder.positiveText(text);
            // Stored on the builder rather than handed to the library; createDialog wraps it
            // later.
            this.dialogBuilder.positiveListener = onClickListener;
            return this;
        }

        public final Builder setNeutralButton(int textId, DialogInterface.OnClickListener onClickListener) {
            return setNeutralButton(this.context.getString(textId), onClickListener);
        }

        public final Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
            this.dialogBuilder.neutralText(text);
            this.dialogBuilder.neutralListener = onClickListener;
            return this;
        }

        public final Builder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
            return setNegativeButton(this.context.getString(textId), onClickListener);
        }

        public final Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
            this.dialogBuilder.negativeText(text);
            this.dialogBuilder.negativeListener = onClickListener;
            return this;
        }

        public final Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.dialogBuilder.dismissListener(onDismissListener);
            return this;
        }

        public final Builder applyDefaultTextColor() {
            // Colours only the message text, using the brand_red colour resource; title and
            // buttons keep their colours.
            int textColor = ContextCompat.getColor(this.context, R.color.brand_red);
            this.dialogBuilder.contentColor(textColor);
            return this;
        }

        public final FLAlertDialog show() {
            // Builds and shows in one step; the returned dialog is the handle for dismissing it
            // later.
            FLAlertDialog dialog = this.dialogBuilder.createDialog();
            dialog.show();
            return dialog;
        }
    }

    public static class MaterialDialogBuilder extends MaterialDialog.Builder {
        /**
         * Each stays null unless a Builder setter stores it; createDialog reads all three.
         */
        DialogInterface.OnClickListener negativeListener = null;
        DialogInterface.OnClickListener neutralListener = null;
        DialogInterface.OnClickListener positiveListener = null;

        public MaterialDialogBuilder(Context context) {
            super(context);
            FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
            Typeface mediumTypeface = FlipboardManager.getMediumTypeface();
            FlipboardManager flipboardManager2 = FlipboardManager.INSTANCE;
            typeface(mediumTypeface, FlipboardManager.getNormalTypeface());
            // Positive and negative buttons both use link_blue; the neutral button keeps the
            // library default.
            positiveColor(ContextCompat.getColor(context, R.color.link_blue));
            negativeColor(ContextCompat.getColor(context, R.color.link_blue));
        }

        public final FLAlertDialog createDialog() {
            // A ButtonCallback is installed only if at least one listener is set; with none, the
            // library's own button handling runs untouched.
            if (!(this.positiveListener == null && this.negativeListener == null && this.neutralListener == null)) {
                callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public final void onPositive(MaterialDialog dialog) {
                        // Passes -1 as which for positive, -2 for negative and -3 for neutral. A
                        // button with no listener of its own, present because another button has
                        // one, dismisses the dialog here when autoDismiss is off.
                        if (MaterialDialogBuilder.this.positiveListener != null) {
                            MaterialDialogBuilder.this.positiveListener.onClick(dialog, -1);
                        } else if (!MaterialDialogBuilder.this.autoDismiss) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public final void onNegative(MaterialDialog dialog) {
                        if (MaterialDialogBuilder.this.negativeListener != null) {
                            MaterialDialogBuilder.this.negativeListener.onClick(dialog, -2);
                        } else if (!MaterialDialogBuilder.this.autoDismiss) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public final void onNeutral(MaterialDialog dialog) {
                        if (MaterialDialogBuilder.this.neutralListener != null) {
                            MaterialDialogBuilder.this.neutralListener.onClick(dialog, -3);
                        } else if (!MaterialDialogBuilder.this.autoDismiss) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // Hands the whole builder to the MaterialDialog constructor, which reads its settings
            // from it.
            return new FLAlertDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable by the back key; the flags below are cleared so fields in a custom view can
        // take focus and bring up the keyboard.
        setCancelable(true);
        // Clear FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM
        getWindow().clearFlags(131080);
    }
}

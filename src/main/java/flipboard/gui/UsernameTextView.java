/*
 * Text view for a user name that shows an at-sign icon after the text when a verified type is
 * given.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;
import flipboard.toolbox.AndroidUtil;

public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVerifiedType(String verifiedType) {
        int iconRes;
        // Any non-null value, even an empty string, shows the icon; only null removes it.
        if (verifiedType != null) {
            iconRes = R.drawable.auth_at_sign;
        } else {
            iconRes = 0;
        }
        setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        int padding = 0;
        // Padding is read from a dimension resource only when an icon is shown, so a cleared icon
        // leaves no gap.
        if (iconRes != 0) {
            padding = AndroidUtil.dpToPx(getResources().getDimension(R.dimen.auth_at_sign_padding), getContext());
        }
        setCompoundDrawablePadding(padding);
    }
}

/*
 * Compact button showing an icon and a count for one social action. After inflation it looks up
 * its icon and count children; bindState picks the icon for the action type from the service
 * config, styles it for the selected and inverted states and colors the count. setNumber shows the
 * count only when it is positive.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import flipboard.app.R;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.util.FlipboardUtil;

/**
 * LinearLayout containing icon and number of likes/comments/shares. Shown in {@link AttributionBase}.
 */
public class AttributionButtonWithText extends LinearLayout {
    public FLChameleonImageView icon;
    public FLStaticTextView countText;

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are looked up once after inflation; bindState and setNumber dereference
        // them, so neither may be called before this.
        icon = (FLChameleonImageView) findViewById(R.id.image);
        countText = (FLStaticTextView) findViewById(R.id.text);
    }

    /**
     * The flip type uses a default icon and ignores the service config.
     */
    public final void bindState(ConfigService service, Type type, boolean selected, boolean inverted) {
        switch (type) {
            case comment:
                icon.setImageResource(FlipboardUtil.getReplyIconRes(service));
                break;
            case like:
                icon.setImageResource(FlipboardUtil.getLikeIconDefaultRes(service));
                break;
            case share:
                icon.setImageResource(FlipboardUtil.getRepostIconRes(service));
                break;
            case flip:
                icon.setImageResource(FlipboardUtil.getDefaultIconRes());
                break;
        }

        FlipboardUtil.styleChameleonImageView(icon, inverted, selected);

        // Selected wins over inverted: a liked item shows a brand-red count on any background;
        // otherwise the count is white on inverted backgrounds and gray on normal ones.
        if (selected) {
            countText.setTextColor(ContextCompat.getColor(getContext(), R.color.brand_red));
        } else {
            if (inverted) {
                countText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                countText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_count));
            }
        }
    }

    public void setNumber(int number) {
        // Zero or negative counts hide the text with GONE, so a button for an item with 0 likes
        // collapses to just its icon.
        if (number > 0) {
            countText.setVisibility(VISIBLE);
            countText.setText(String.valueOf(number));
        } else {
            countText.setVisibility(GONE);
        }
    }

    public enum Type {
        comment,
        like,
        share,
        flip
    }
}

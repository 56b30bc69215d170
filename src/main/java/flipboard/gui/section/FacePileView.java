package flipboard.gui.section;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.model.FeedItem;
import flipboard.model.Image;

/**
 * A row of the avatars of the people whose status items refer to an item (see {@link AttributionServiceInfo}): one
 * avatar for each different author, as many as fit.
 */
public class FacePileView extends LinearLayout {

    private static final int MAX_AVATARS = 8;

    private final int avatarSize;
    private final int avatarSpacing;
    private final List<FLMediaView> avatarViews = new ArrayList<>();
    private boolean inverted;

    public FacePileView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.attribution_avatar_height);
        avatarSpacing = getResources().getDimensionPixelSize(R.dimen.row_avatar_item_margin);
    }

    /**
     * Shows the avatars of the authors of {@code items}, each author once.
     */
    public void setItems(List<FeedItem> items) {
        removeAllViews();
        avatarViews.clear();
        if (items == null) {
            return;
        }
        List<String> seenAuthors = new ArrayList<>();
        for (FeedItem item : items) {
            if (avatarViews.size() >= MAX_AVATARS) {
                break;
            }
            String name = item.getAuthorDisplayName();
            String key = name != null ? name : item.getId();
            if (key != null && seenAuthors.contains(key)) {
                continue;
            }
            seenAuthors.add(key);
            Image image = item.getAuthorImage();
            String imageUrl = image != null ? image.getSmallestAvailableUrl() : null;

            FLMediaView avatarView = new FLMediaView(getContext());
            LayoutParams params = new LayoutParams(avatarSize, avatarSize);
            if (!avatarViews.isEmpty()) {
                params.leftMargin = avatarSpacing;
            }
            addView(avatarView, params);
            avatarViews.add(avatarView);
            ItemDisplayUtil.loadAvatar(getContext(), name, imageUrl, avatarView, avatarSize, avatarSize);
        }
        updateInverted();
    }

    /**
     * Light-on-dark (inverted) or dark-on-light: the avatars are drawn a little dimmer on a dark page.
     */
    public void setInverted(boolean inverted) {
        if (this.inverted != inverted) {
            this.inverted = inverted;
            updateInverted();
        }
    }

    private void updateInverted() {
        for (FLMediaView avatarView : avatarViews) {
            avatarView.setAlpha(inverted ? 0.9f : 1f);
        }
    }
}

package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.util.Load;

/**
 * One page of the paginated magazine carousel ({@link PageboxPaginatedCarousel}): the cover of a magazine with its
 * title, its curator and its description, and a button to subscribe to (follow) the magazine. It is the root of the
 * layout paginated_magazine_tile and lies over the carousel's darkened background, so it is drawn light on dark.
 */
public class PaginatedMagazineTile extends LinearLayout {

    final FLMediaView imageView;
    final TextView titleView;
    final TextView authorView;
    final TextView descriptionView;
    final FollowButton subscribeButton;

    public PaginatedMagazineTile(Context context) {
        this(context, null);
    }

    public PaginatedMagazineTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        int coverSize = (int) (120 * density);
        setPadding(padding, padding, padding, padding);

        imageView = new FLMediaView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(coverSize, coverSize));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(FlipboardManager.getBoldSerifTypeface());
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(0, padding, 0, 0);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        authorView = new TextView(context);
        authorView.setTextColor(Color.WHITE);
        authorView.setGravity(Gravity.CENTER_HORIZONTAL);
        authorView.setSingleLine(true);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        addView(authorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        descriptionView = new TextView(context);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionView.setMaxLines(3);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setPadding(0, padding, 0, padding);
        addView(descriptionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        subscribeButton = new SubscribeButton(context);
        subscribeButton.setInverted(true);
        addView(subscribeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the magazine of a (section link) item and binds the subscribe button to its section.
     */
    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        setTextOrHide(authorView, item.getAuthorDisplayName());
        setTextOrHide(descriptionView, item.getDescription());

        Image image = item.getAvailableImage();
        if (image != null) {
            imageView.setVisibility(VISIBLE);
            Load.createLoader(getContext()).load(image).into(imageView);
        } else {
            imageView.setVisibility(GONE);
        }

        subscribeButton.setSection(FlipboardManager.INSTANCE.getUser().getSectionForLink(new FeedSectionLink(item)));
    }

    private static void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * A follow button that keeps following/unfollowing when another click listener (the carousel's usage tracking)
     * is set on it: that listener is called after the button's own handling.
     */
    private static class SubscribeButton extends FollowButton {

        SubscribeButton(Context context) {
            super(context);
        }

        @Override
        public void setOnClickListener(final OnClickListener listener) {
            if (listener == null || listener == this) {
                super.setOnClickListener(listener);
                return;
            }
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscribeButton.this.onClick(v);
                    listener.onClick(v);
                }
            });
        }
    }
}

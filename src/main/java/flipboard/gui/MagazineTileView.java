/*
 * Builds the whole child tree in code, in drawing order: cover image, gradient scrim, bottom text
 * column, private icon at the top start and action menu at the top end, each later child drawn
 * over the earlier ones. Callers set images, texts and visibility directly through the public
 * final fields; the type and private icons start hidden.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;

/**
 * A square tile of a magazine (or board) in a grid: its cover image with its title, a subtitle,
 * a type icon, a private-magazine icon and an action menu button over it.
 */
public class MagazineTileView extends FrameLayout {

    /**
     * Callers load the cover into this view, and it is cropped to fill the whole tile.
     */
    public final FLMediaView backgroundImageView;
    public final TextView titleTextView;
    public final TextView subtitleTextView;
    public final ImageView typeIcon;
    public final ImageView privateIcon;
    public final ImageView actionMenu;

    public MagazineTileView(Context context) {
        this(context, null);
    }

    public MagazineTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp converted by screen density: at density 2.0, padding is 16 px and
        // iconSize is 40 px.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        int iconSize = (int) (20 * density);

        backgroundImageView = new FLMediaView(context);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // darken the lower part so the white text stays readable over any cover
        View scrim = new View(context);
        // The gradient runs from semi-transparent black at the bottom edge to transparent at the
        // top, across the full tile height.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x99000000, Color.TRANSPARENT}));
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(padding, padding, padding, padding);

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setMaxLines(3);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleTextView);

        LinearLayout subtitleRow = new LinearLayout(context);
        subtitleRow.setOrientation(LinearLayout.HORIZONTAL);
        subtitleRow.setGravity(Gravity.CENTER_VERTICAL);
        typeIcon = new ImageView(context);
        typeIcon.setVisibility(GONE);
        subtitleRow.addView(typeIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
        subtitleTextView = new TextView(context);
        subtitleTextView.setTextColor(Color.WHITE);
        subtitleTextView.setSingleLine(true);
        subtitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleRow.addView(subtitleTextView);
        textColumn.addView(subtitleRow);
        // Gravity.BOTTOM pins the wrap-content text column to the tile's bottom edge, over the
        // darkest part of the scrim.
        addView(textColumn, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        privateIcon = new ImageView(context);
        privateIcon.setImageResource(R.drawable.ic_private_lock);
        privateIcon.setVisibility(GONE);
        LayoutParams privateParams = new LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.START);
        privateParams.setMargins(padding, padding, padding, padding);
        addView(privateIcon, privateParams);

        actionMenu = new ImageView(context);
        actionMenu.setId(R.id.action_menu);
        actionMenu.setImageResource(R.drawable.ic_action_menu_overflow);
        actionMenu.setScaleType(ImageView.ScaleType.CENTER);
        actionMenu.setPadding(padding, padding, padding, padding);
        // The touch area is the icon plus padding on each side: with 8 dp padding and a 20 dp
        // icon, it is 36 dp square, with the icon centered and not scaled.
        addView(actionMenu, new LayoutParams(iconSize + 2 * padding, iconSize + 2 * padding, Gravity.TOP | Gravity.END));
    }

    /**
     * Passing the width spec as the height spec makes the height resolve exactly as the width
     * does: a cell 300 px wide gives a tile 300 px tall, whatever height the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // tiles are square, as wide as their grid cell
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * Lays out category cards in a fixed grid whose shape the constructor picks once from the screen
 * configuration: 6 by 3 below 600dp smallest width, otherwise 3 by 6 in landscape or 5 by 4.
 * onMeasure gives each child an exact cell size, which is the available space minus the gaps,
 * divided evenly. onLayout then centres the grid and places the children row by row. A static
 * helper styles one card as selected or unselected, using a shared grayscale filter that the
 * constructor builds.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

/**
 * The 3-6 row grid of category cards.
 */
public class SelectCategoriesGrid extends ViewGroup {
    /**
     * Static and rebuilt by each constructor, so bindCategoryView gets a null filter until at
     * least one grid has been created.
     */
    private static ColorMatrixColorFilter grayscaleFilter;

    private int spacing;
    private int rows;
    private int columns;
    public boolean compactLayout;
    /** Whether the category tiles leave their images out, on screens too short for them. */
    public boolean hideImages;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // grayscale filter
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes colour, and scaling alpha by 0.4 afterwards also leaves the image
        // 40% opaque.
        matrix.setSaturation(0);
        ColorMatrix darken = new ColorMatrix();
        darken.setScale(1, 1, 1, 0.4f);

        matrix.postConcat(darken);
        grayscaleFilter = new ColorMatrixColorFilter(matrix);

        compactLayout = false;
        // screenHeightDp is the current height, so a rotation can change this choice.
        hideImages = context.getResources().getConfiguration().screenHeightDp < 480;

        // smallestScreenWidthDp does not change on rotation, so these screens get 6 by 3 in either
        // orientation.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // 6 rows of 3 for a phone
            rows = 6;
            columns = 3;
            compactLayout = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 3 rows of 6 in landscape mode
            rows = 3;
            columns = 6;
        } else {
            // 5 rows of 4
            rows = 5;
            columns = 4;
        }
    }

    /**
     * Shows a category card as selected or unselected.
     */
    public static void bindCategoryView(Context context, View view, FLStaticTextView title, FirstRunSection category, boolean selected) {
        ImageView checkmark = (ImageView) view.findViewById(R.id.category_checkmark);
        if (selected) {
            checkmark.setImageResource(R.drawable.icon_category_picker_checked);
            title.setTextColor(ContextCompat.getColor(context, R.color.brand_red));
        } else {
            checkmark.setImageDrawable(null);
            title.setTextColor(ContextCompat.getColor(context, R.color.gray_dark));
        }

        // turn the image file name into a drawable resource name
        ImageView image = (ImageView) view.findViewById(R.id.category_image);
        // Hyphens become underscores and the last four characters are dropped as the extension, so
        // "news-tech.png" becomes "news_tech". A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String resourceName = category.selectedImageName != null ?
                category.selectedImageName.replaceAll("-", "_").substring(0, category.selectedImageName.length() - 4)
                : null;
        // With no image name, the image, its filter and the divider keep whatever they showed
        // before.
        if (resourceName != null) {
            final View divider = view.findViewById(R.id.category_cardview_border_top);
            if (selected) {
                image.setColorFilter(null);
                divider.setBackgroundResource(R.drawable.category_red_divider);
            } else {
                // dim and de-saturate the image
                image.setColorFilter(grayscaleFilter);
                divider.setBackgroundResource(R.drawable.category_gray_divider);
            }
            //set image icon
            int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            image.setImageResource(resId);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        spacing = getResources().getDimensionPixelSize(R.dimen.viewpager_page_margin);

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        // With width 1080, spacing 16 and 3 columns, each cell is (1080 - 32) / 3 = 349 px.
        // Integer division drops the remainder, which onLayout turns into margin.
        int cellWidth = (availableWidth - spacing * (columns - 1)) / columns;
        int cellHeight = (availableHeight - spacing * (rows - 1)) / rows;
        int spacedWidth = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int spacedHeight = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(spacedWidth, spacedHeight);
        }
    }

    @Override
    public void onLayout(boolean changed, int leftBound, int topBound, int rightBound, int bottomBound) {
        int childCount = getChildCount();
        int leftoverWidth = rightBound - leftBound;
        int leftoverHeight = bottomBound - topBound;
        // The grid size comes from the first child, so at least one child must exist; after
        // onMeasure all children share one size.
        int totalGridHeight = getChildAt(0).getMeasuredHeight() * rows;
        int totalGridWidth = getChildAt(0).getMeasuredWidth() * columns;
        // The leftover space is split evenly on both sides. In the example above, 1080 - 1047 - 32
        // = 1, so offsetX is 0.
        int offsetX = (leftoverWidth - totalGridWidth - (columns - 1) * spacing) / 2;
        int offsetY = (leftoverHeight - totalGridHeight - (rows - 1) * spacing) / 2;

        for (int i = 0; i < childCount; i++) {
            // Children fill rows from left to right: with 3 columns, child 7 goes to row 2, column
            // 1. Children past rows times columns go into further rows below the grid.
            int col = i % columns;
            int row = i / columns;
            int left = col * (getChildAt(i).getMeasuredWidth() + spacing) + offsetX;
            int top = row * (getChildAt(i).getMeasuredHeight() + spacing) + offsetY;
            int right = left + getChildAt(i).getMeasuredWidth();
            int bottom = top + getChildAt(i).getMeasuredHeight();
            getChildAt(i).layout(left, top, right, bottom);
        }
    }
}

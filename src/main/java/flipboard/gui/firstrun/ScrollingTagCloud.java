/*
 * Builds a vertical cloud of tag rows from a comma-separated string resource and scrolls the whole
 * layout upward without end. onMeasure records the height offered by the parent. A one-shot global
 * layout listener then adds rows until the content reaches twice that height, measuring the first
 * row to get the row height. The scroll animator then moves the view's y from its top to minus six
 * row heights over 15 seconds, repeating until the view is detached.
 */
package flipboard.gui.firstrun;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLTextView;

/**
 * Tag cloud in first-run welcome page. Lots of tags
 * scrolling upwards onscreen.
 */
public class ScrollingTagCloud extends LinearLayout {
    public int visibleHeight;
    ObjectAnimator scrollAnimator;
    String[] tags;
    int scrollDistance;
    int rowHeight;
    boolean rowMeasured = false;

    public ScrollingTagCloud(Context context) {
        super(context);
        populateTags(context);
    }

    public ScrollingTagCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateTags(context);
    }

    public ScrollingTagCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        populateTags(context);
    }

    private void populateTags(final Context context) {
        // The split does no trimming. Rows read five consecutive entries each for row indexes 0 to
        // 5, so the string must hold at least 30 entries or indexing throws
        // ArrayIndexOutOfBoundsException.
        tags = context.getString(R.string.first_run_welcome_tag_cloud_tags).split(",");
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // this event will fire once after the views are created
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final int tagsPerRow = 5;
                final int numRows = 6;

                LinearLayout tagRow;
                LayoutInflater inflater = LayoutInflater.from(getContext());

                // Add enough rows to fill the screen, plus an extra screen height
                int contentHeight = 0;
                int index;
                // The outer loop repeats the six-row block until contentHeight reaches maxHeight.
                // With visibleHeight 800 and rowHeight 50 it adds 32 rows: five full blocks and
                // then two more rows.
                for (int maxHeight = visibleHeight * 2; contentHeight < maxHeight; ) {
                    for (int j = 0; j < numRows; j++) {
                        tagRow = (LinearLayout) inflater.inflate(R.layout.scrolling_tag_cloud_row, null);

                        // add tags to the row, up to the max number of tags per-row
                        // use a mod function (%) to index into the array continuously
                        index = j % numRows;
                        for (int tag = 0; tag < tagsPerRow; tag++) {
                            FLTextView tagView = (FLTextView) inflater.inflate(R.layout.scrolling_tag_cloud_tag, tagRow, false);
                            tagRow.addView(tagView);
                            tagView.setText(tags[(index * tagsPerRow) + tag]);
                        }
                        // measure the first row to get the row height
                        if (!rowMeasured) {
                            rowMeasured = true;
                            tagRow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rowHeight = tagRow.getMeasuredHeight();
                        }
                        addView(tagRow);
                        contentHeight += rowHeight;
                        if (contentHeight >= maxHeight) {
                            break;
                        }
                    }
                }

                // animate upwards by scrolling (rowHeight * rowCount) pixels
                scrollDistance = rowHeight * numRows;
                float max = scrollDistance * -1;

                scrollAnimator = ObjectAnimator.ofFloat(ScrollingTagCloud.this, "y", getTop(), max);
                scrollAnimator.setInterpolator(new LinearInterpolator());
                scrollAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scrollAnimator.setDuration(15000);
                scrollAnimator.setStartDelay(500);
                // setFrameDelay is static, so it changes the frame delay for every ValueAnimator
                // in the process, not just this one.
                ValueAnimator.setFrameDelay(0);  // no delay between animation frames
                scrollAnimator.start();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        visibleHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 means UNSPECIFIED with size 0, so the layout takes the full height of its
        // rows instead of being capped by the parent.
        super.onMeasure(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator exists only after the first global layout, hence the null check.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
    }
}

/*
 * Shows a debug screen listing every section page template, each drawn as a scaled preview whose
 * areas are colored, numbered rectangles. onCreate inflates a list container and, on tablets,
 * swaps its list for a two-column grid. It then attaches one Adapter that both builds the rows and
 * handles clicks. Each row holds one DebugTemplateView, plus a second in the other orientation on
 * tablets. Tapping a row pushes a fragment that shows the template's debug string over the
 * content.
 */
package flipboard.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;

import java.util.List;

public class DebugLayoutActivity extends FlipboardActivity {
    /**
     * Gutter width in pixels, read in onCreate and used as the left margin between the two
     * previews of a tablet row.
     */
    int templateGap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        templateGap = getResources().getDimensionPixelSize(R.dimen.grid_gutter_size);
        setContentView(R.layout.fragment_list);
        // Inflated separately so the view tree can be edited before the later setContentView call
        // makes it the content view.
        ViewGroup listContainer = (ViewGroup) View.inflate(this, R.layout.fragment_list, null);
        Adapter adapter = new Adapter();
        if (FlipboardApplication.instance.isTablet2()) {
            // The list view is removed and a GridView is added in its place; both paths use the
            // same adapter for rows and for clicks.
            listContainer.removeView(listContainer.findViewById(R.id.list));
            GridView gridView = new GridView(this);
            gridView.setAdapter(adapter);
            gridView.setNumColumns(2);
            gridView.setOnItemClickListener(adapter);
            listContainer.addView(gridView);
        } else {
            ListView listView = (ListView) listContainer.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);
        }
        setContentView(listContainer);
        getToolbar().setTitle("Layout templates");
    }

    @Override
    public final String getPageName() {
        return "debug_layout";
    }

    /**
     * Serves the templates as rows and opens a detail fragment when a row is tapped; item ids are
     * simply the positions.
     */
    class Adapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        List<SectionPageTemplate> templates;

        /**
         * Holds a reference to the shared static template list, so the count and items follow that
         * list as it stands when they are asked for.
         */
        Adapter() {
            this.templates = SectionPageTemplates.templates;
        }

        @Override
        public Object getItem(int index) {
            return getTemplate(index);
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        private SectionPageTemplate getTemplate(int index) {
            return templates.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Builds a new row on each call, with name and description labels above a horizontal strip
         * of previews. The first preview is built with landscape true at weight 10. On tablets a
         * second one with landscape false follows at weight 15 after a gutter margin, so the two
         * split the remaining width 40% to 60%.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            final SectionPageTemplate template = getTemplate(index);
            LinearLayout container = new LinearLayout(DebugLayoutActivity.this);
            container.setOrientation(LinearLayout.VERTICAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.grid_half_gutter_size);
            container.setPadding(padding, padding, padding, padding);

            FLStaticTextView textView = new FLStaticTextView(DebugLayoutActivity.this);
            textView.setText("Name: " + template.getName());
            container.addView(textView);

            FLStaticTextView textView2 = new FLStaticTextView(DebugLayoutActivity.this);
            textView2.setText("Description: " + template.getDescription());
            container.addView(textView2);

            LinearLayout templatesContainer = new LinearLayout(DebugLayoutActivity.this);
            templatesContainer.setOrientation(LinearLayout.HORIZONTAL);
            templatesContainer.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
            DebugTemplateView templateView = new DebugTemplateView(DebugLayoutActivity.this, template, true);
            templatesContainer.addView(templateView, params);

            if (FlipboardApplication.instance.isTablet2()) {
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15);
                params.leftMargin = templateGap;
                templateView = new DebugTemplateView(DebugLayoutActivity.this, template, false);
                templatesContainer.addView(templateView, params);
            }
            container.addView(templatesContainer);
            return container;
        }

        /**
         * Pushes an anonymous fragment onto android.R.id.content with a back-stack entry, so Back
         * removes it and returns to the list. The fragment is just a text view showing the
         * template's debug string on a faint background.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            final SectionPageTemplate template = getTemplate(index);
            FlipboardFragment fragment = new FlipboardFragment() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    FLStaticTextView textView = new FLStaticTextView(inflater.getContext());
                    textView.setBackgroundResource(R.color.black_shade_faint);
                    textView.setText(JavaUtil.toDebugString(template));
                    return textView;
                }
            };
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Draws one template's areas as proportional rectangles over a filled background, for the
     * orientation chosen at construction.
     */
    private class DebugTemplateView extends View {
        Paint paint;
        private final boolean landscape;
        private final SectionPageTemplate template;

        public DebugTemplateView(Context context, SectionPageTemplate template, boolean landscape) {
            super(context);
            this.paint = new Paint();
            this.template = template;
            this.landscape = landscape;
            // The label size is 32 density-independent pixels converted to pixels, for example 64
            // px at density 2.
            this.paint.setTextSize(getResources().getDisplayMetrics().density * 32.0f);
            Paint paint = this.paint;
            FlipboardManager unused = DebugLayoutActivity.this.flipboardManager;
            paint.setTypeface(FlipboardManager.getBoldTypeface());
            AndroidUtil.preparePaint(this.paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the width given by the parent and derives the height from the ratio of the
            // screen's long side to its short side. On a 1920 by 1080 screen the ratio is about
            // 1.78, so a 300 px wide view is 533 px tall with landscape true and 168 px tall with
            // landscape false.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int screenWidth = AndroidUtil.getScreenWidth();
            int screenHeight = AndroidUtil.getScreenHeight();
            float ratio = ((float) Math.max(screenWidth, screenHeight)) / ((float) Math.min(screenWidth, screenHeight));
            if (landscape) {
                setMeasuredDimension(width, (int) (((float) width) * ratio));
            } else {
                setMeasuredDimension(width, (int) (((float) width) / ratio));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Fills the whole view first; the areas drawn over it are inset by 2 px, so this fill
            // shows as a border between neighboring areas.
            paint.setColor(-7829368);
            canvas.drawRect(0.0f, 0.0f, (float) width, (float) height, paint);
            int i = 0;
            for (SectionPageTemplate.Area area : template.getAreas(landscape)) {
                // Area positions and sizes are fractions of the view, scaled here to pixels; for
                // example, x 0.5 on a 300 px wide view puts the left edge at 150.
                float left = ((float) width) * area.getX(landscape);
                float top = ((float) height) * area.getY(landscape);
                float right = left + (((float) width) * area.getWidth(landscape));
                float bottom = top + (((float) height) * area.getHeight(landscape));
                // Colors cycle red, green, blue by index, and every three areas the shade rises by
                // 60 modulo 128 on a base of 128, so each channel stays between 128 and 255. Index
                // 0 gives red 128, index 4 gives green 188, index 6 gives red 248, and index 9
                // wraps to red 180.
                int intensity = ((i / 3) * 60) % 128;
                int channel = i % 3;
                int areaColor;
                if (channel == 0) {
                    int red = intensity + 128;
                    areaColor = Color.rgb(red, 0, 0);
                } else if (channel == 1) {
                    areaColor = Color.rgb(0, intensity + 128, 0);
                } else {
                    areaColor = Color.rgb(0, 0, intensity + 128);
                }
                paint.setColor(areaColor);
                canvas.drawRect(left + 2.0f, top + 2.0f, right - 2.0f, bottom - 2.0f, paint);
                paint.setColor(-1);
                // Incremented before the label is built, so areas are numbered from 1 in drawing
                // order.
                i++;
                String s = String.valueOf(i);
                // Centers the label: x is the middle of the area minus half the text width, and
                // the baseline sits half a text size below the vertical middle.
                canvas.drawText(s, (left + ((right - left) / 2.0f)) - (paint.measureText(s) / 2.0f), ((top + ((bottom - top) / 2.0f)) + (paint.getTextSize() / 2.0f)), paint);
            }
            super.onDraw(canvas);
        }
    }
}

/*
 * Pages a list of section cards in a ViewPager. instantiateItem reuses a card parked in a recycle
 * bin, or inflates and styles a new one; it then fills the card from the section at that position
 * and adds it to the container. destroyItem removes the card and parks it for reuse. Each card's
 * ViewHolder is kept as the view's tag, so a recycled card skips inflation and styling. Tapping a
 * card's image adds its section to the user's sections if missing, then opens that section.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.List;

public class CarouselCardPagerAdapter extends PagerAdapter {

    private List<ConfigSection> sections;
    private LayoutInflater inflater;
    Context context;
    private RecycleBin<Class> recycleBin;

    public CarouselCardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, so getCount follows later changes to it, while the bin's
        // second argument is the section count at construction time.
        this.recycleBin = new RecycleBin<Class>(1, sections.size());
    }

    @Override
    public final int getCount() {
        return sections.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the card view itself, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view;
        ViewHolder h;
        // Cards are filed under the ViewHolder class key, the same key destroyItem uses; null
        // means no card is parked.
        view = this.recycleBin.removeFromBin(ViewHolder.class, View.class);
        if (view == null) {
            view = inflater.inflate(R.layout.carousel_card, container, false);
            h = new ViewHolder(view);

            // set up the layout
            h.subheadView.setTextSize2(TypedValue.COMPLEX_UNIT_SP, 16);
            h.titleView.setTextSize2(TypedValue.COMPLEX_UNIT_SP, 25);

            int side = context.getResources().getDimensionPixelSize(R.dimen.carousel_card_image_size);
            int top = AndroidUtil.dpToPx(context, 8.0f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) h.titleView.getLayoutParams();
            layoutParams.setMargins(side, top, side, 0);
            h.titleView.setLayoutParams(layoutParams);

            h.titleView.setTypeface(FlipboardManager.INSTANCE.getBoldSerifTypeface());

            h.imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            h.imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // The holder is stored on the view so the recycled branch can recover it without
            // binding the view again.
            view.setTag(h);
        } else {
            h = (ViewHolder) view.getTag();
        }
        final ConfigSection configSection = this.sections.get(position);
        h.subheadView.setText(configSection.subhead);
        h.titleView.setText(configSection.getTitle());
        // The gradient behind the text shows only when the brick shows an author or a title;
        // otherwise it is GONE and takes no space.
        boolean hasText = configSection.brick.showAuthor || configSection.brick.showTitle;
        AndroidUtil.setVisibility(h.gradientView, hasText ? View.VISIBLE : View.GONE);

        Load.from(context)
                .loadUrl(configSection.brick.getImageURL())
                .prepare()
                .placeholder(R.drawable.placeholder_section)
                .into(h.imageView);
        // A fresh listener is set on every bind, replacing the one left from the card's previous
        // section, so a tap always uses the section now shown.
        h.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Section section = new Section(configSection);
                String sid = section.tocSection.getRemoteid();

                // The section is added only when the user has none with that remote id, which
                // keeps duplicates out of the user's list.
                if (FlipboardManager.INSTANCE.getUser().findSection(sid) == null) {
                    FlipboardManager.INSTANCE.getUser().addSection(section);
                }

                Intent intent = ActivityUtil.getSectionIntent(context, sid, "spotlight");
                context.startActivity(intent);
            }
        });
        h.imageView.setTag(configSection);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The card is parked under the same key instantiateItem reads from, so the next page
        // created can take it.
        this.recycleBin.addToBin(ViewHolder.class, object);
        container.removeView((View) object);
    }

    static class ViewHolder {
        FLMediaView imageView;
        FLStaticTextView titleView;
        FLStaticTextView subheadView;
        View gradientView;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}

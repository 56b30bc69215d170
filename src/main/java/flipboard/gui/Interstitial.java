/*
 * Full-size view group that finds its children by id after inflation, then measures and positions
 * them by hand. The title is centred vertically; detail, button, divider and footer stack upward
 * from it, and the description sits below it. The bottom button, with the skip link above it, is
 * centred at the bottom. As a MeterView it records an exit path and a service, and on detach it
 * submits a display_page usage event if setFlipping(true) was ever called.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeterView;
import flipboard.util.MeteringHelper;

public class Interstitial extends ViewGroup implements FLViewIntf, MeterView {
    /**
     * Reported as the usage event's method; it stays cancel unless setExitPath changes it.
     */
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;

    public FLMediaView backgroundView;
    public FLStaticTextView footerTextView;
    public FLTextView linkView;
    public FLStaticTextView detailView;
    public FLMediaView serviceLogo;
    public FLStaticTextView titleView;
    public FLStaticTextView descriptionView;
    private View closeView;
    private View buttonView;
    private View bottomButtonView;
    private View skipLinkView;
    /**
     * Edge margin, used both as the horizontal inset and as the vertical gap between stacked
     * children.
     */
    private int margin;
    private View divider;
    private FLToolbar toolbar;

    public Interstitial(Context context) {
        super(context);
    }

    public Interstitial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Interstitial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String service;
    public int displayFlags;

    /**
     * Latched by setFlipping(true) and never reset, so every later detach submits an event.
     */
    private boolean shouldSubmitUsage;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id looked up here must exist in the inflated layout, since onMeasure and onLayout
        // use these fields without null checks.
        this.toolbar = (FLToolbar) findViewById(R.id.toolbar);
        this.backgroundView = (FLMediaView) findViewById(R.id.background);
        this.footerTextView = (FLStaticTextView) findViewById(R.id.footer);
        this.linkView = (FLTextView) findViewById(R.id.link);
        this.linkView.setPaintFlags(this.linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The tag lets code holding only the link view reach this interstitial through getTag.
        this.linkView.setTag(this);

        this.detailView = (FLStaticTextView) findViewById(R.id.detail);
        this.titleView = (FLStaticTextView) findViewById(R.id.title);
        this.descriptionView = (FLStaticTextView) findViewById(R.id.description);

        this.closeView = findViewById(R.id.close);
        this.buttonView = findViewById(R.id.button);
        this.bottomButtonView = findViewById(R.id.bottomButton);
        this.skipLinkView = findViewById(R.id.skipLink);
        ((FLTextView) skipLinkView).setPaintFlags(((FLTextView) skipLinkView).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ((FLTextView) skipLinkView).setTag(this);
        this.margin = getResources().getDimensionPixelSize(R.dimen.sliding_title_edge_margin);
        this.divider = findViewById(R.id.divider);

        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Most children share this spec: at most the width less a margin on each side, and at most
        // the full height.
        int contentWidthSpec = MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.AT_MOST);
        int contentHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        closeView.measure(contentWidthSpec, contentHeightSpec);

        // The title leaves room for the close view plus three margins and is limited to half the
        // height.
        titleView.measure(MeasureSpec.makeMeasureSpec(width - margin * 3 - closeView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));

        if (getResources().getBoolean(R.bool.interstitial_show_as_dialog)) {
            detailView.measure(contentWidthSpec, contentHeightSpec);
        }

        descriptionView.measure(contentWidthSpec, contentHeightSpec);

        buttonView.measure(contentWidthSpec, contentHeightSpec);

        toolbar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
        bottomButtonView.measure(contentWidthSpec, contentHeightSpec);
        skipLinkView.measure(contentWidthSpec, contentHeightSpec);

        footerTextView.measure(contentWidthSpec, contentHeightSpec);

        // The layout params height is used as an exact pixel size, so it must be a fixed
        // dimension.
        divider.measure(MeasureSpec.makeMeasureSpec(footerTextView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider.getLayoutParams().height, MeasureSpec.EXACTLY));

        backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        backgroundView.layout(0, 0, width, height);

        toolbar.layout(0, 0, toolbar.getMeasuredWidth(), toolbar.getMeasuredHeight());

        int top = height / 2 - closeView.getMeasuredHeight() / 2;
        closeView.layout(width - closeView.getMeasuredWidth(), top, width, top + closeView.getMeasuredHeight());

        // For example, height 1000 and a title 100 high place the title at 450 to 550; with margin
        // 20, a detail 60 high in dialog mode, button 80, divider 2 and footer 40, the stack above
        // fills 370–430, 270–350, 248–250 and 188–228, one margin apart.
        top = height / 2 - titleView.getMeasuredHeight() / 2;
        int titleBottom = top + titleView.getMeasuredHeight();
        titleView.layout(margin, top, margin + titleView.getMeasuredWidth(), titleBottom);

        int top2 = top - margin;
        // Outside dialog mode the detail is not laid out, but its measured height, 0 if it was
        // never measured, is still subtracted, leaving top one margin above the title.
        top = top2 - detailView.getMeasuredHeight();

        if (getResources().getBoolean(R.bool.interstitial_show_as_dialog)) {
            detailView.layout(margin, top, margin + detailView.getMeasuredWidth(), top2);
            top -= margin;
        }

        top2 = top - buttonView.getMeasuredHeight();
        buttonView.layout(margin, top2, margin + buttonView.getMeasuredWidth(), top);

        top = top2 - divider.getMeasuredHeight() - margin;
        divider.layout(margin, top, divider.getMeasuredWidth() + margin, top2 - margin);

        top2 = top - footerTextView.getMeasuredHeight() - margin;
        footerTextView.layout(margin, top2, margin + footerTextView.getMeasuredWidth(), top - margin);

        // The description starts one margin below the title's bottom, at 570 in the example above.
        int top3 = titleBottom + margin;
        descriptionView.layout(margin, top3,
                margin + descriptionView.getMeasuredWidth(), top3 + descriptionView.getMeasuredHeight());

        // top3 and top2 are reused here as x positions that centre each view horizontally.
        top3 = (width - bottomButtonView.getMeasuredWidth()) / 2;
        // The bottom button ends one margin above the bottom edge, and the skip link ends one
        // margin above the button.
        int top4 = height - bottomButtonView.getMeasuredHeight() - margin;
        bottomButtonView.layout(top3, top4,
                bottomButtonView.getMeasuredWidth() + top3,
                height - margin);

        top2 = (width - skipLinkView.getMeasuredWidth()) / 2;
        top = top4 - margin - skipLinkView.getMeasuredHeight();
        skipLinkView.layout(top2, top,
                skipLinkView.getMeasuredWidth() + top2,
                top4 - margin);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath path) {
        this.exitPath = path;
    }

    @Override
    public MeteringHelper.MeteringViewUsageType getViewType() {
        return MeteringHelper.MeteringViewUsageType.interstitialPage;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only pages that started flipping report a display, and the exit path held at detach time
        // is sent as the method.
        if (shouldSubmitUsage) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
                    .set(UsageEvent.CommonEventData.target_id, service)
                    .set(UsageEvent.CommonEventData.display_style, MeteringHelper.MeteringViewUsageType.interstitialPage)
                    .set(UsageEvent.CommonEventData.method, exitPath)
                    .submit();
        }
    }

    @Override
    public final void setFlipping(boolean isFlipping) {
        if (isFlipping) {
            // false is ignored, so once flipping has started the event will be submitted.
            shouldSubmitUsage = true;
        }
    }
}

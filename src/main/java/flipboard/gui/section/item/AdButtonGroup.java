/*
 * Holds a row of ad buttons drawn over an optional bottom gradient. bindButtons replaces any
 * existing buttons by inflating one view per button, and records each button's colour in a list
 * kept at the same index. onMeasure gives every button the same width and height, onLayout centres
 * the row, and dispatchDraw strokes a rounded outline around each button before the children are
 * drawn. Click handling reads the ad and video info stored by setVideoInfo at the moment of the
 * click.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.VideoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for Ad buttons.
 */
public class AdButtonGroup extends ViewGroup {
    /**
     * buttonViews and buttonColors are parallel lists; dispatchDraw pairs them by index, so they
     * are always cleared and appended together.
     */
    private final List<View> buttonViews = new ArrayList<View>(2);

    private final List<Integer> buttonColors = new ArrayList<Integer>(2);

    /**
     * Stroke paint shared by every outline; only its colour and alpha change per button.
     */
    private final Paint paint = new Paint();

    private final RectF rect = new RectF();

    private final int cornerRadius;

    private final int buttonSpacing;

    /**
     * Full-size gradient, added as the first child so the buttons are drawn above it.
     */
    private final View gradientView;

    Ad.VideoInfo videoInfo;

    Ad ad;

    /**
     * The gradient view is created here rather than inflated, so it exists before any buttons are
     * bound.
     */
    public AdButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.border_width_ad_button));
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius_small_button);
        buttonSpacing = getResources().getDimensionPixelSize(R.dimen.ad_button_group_spacing);


        gradientView = new View(context);
        gradientView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        gradientView.setBackgroundResource(R.drawable.flip_window_bottom_gradient);

        addView(gradientView);

    }

    public AdButtonGroup(Context context) {
        this(context, null, 0);
    }

    public AdButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The click listeners read these fields when a click happens, so calling this after
     * bindButtons still affects existing buttons.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    /**
     * The group always takes the full size it is offered.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(wSize, hSize);

        if (gradientView.getVisibility() != GONE) {
            gradientView.measure(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));
        }

        int n = buttonViews.size();
        if (n > 0) {
            int totalSpacing = (n - 1) * buttonSpacing;
            // Each button's first measure may use an equal share of the padded width after
            // spacing. For example, 600px wide, no padding, 20px spacing and two buttons give
            // (600-20)/2 = 290px at most each.
            int wSpec = MeasureSpec.makeMeasureSpec((wSize - getPaddingLeft() - getPaddingRight() - totalSpacing) / n, MeasureSpec.AT_MOST);
            int hSpec = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST);

            int commonWidth = 0;
            int commonHeight = 0;
            for (View buttonView : buttonViews) {
                buttonView.measure(wSpec, hSpec);
                commonWidth = Math.max(commonWidth, buttonView.getMeasuredWidth());
                commonHeight = Math.max(commonHeight, buttonView.getMeasuredHeight());
            }

            // Second pass: every button is forced to the widest width and tallest height found, so
            // the row is uniform.
            wSpec = MeasureSpec.makeMeasureSpec(commonWidth, MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(commonHeight, MeasureSpec.EXACTLY);
            for (View buttonView : buttonViews) {
                buttonView.measure(wSpec, hSpec);
            }
        }
    }

    /**
     * The gradient fills the whole view, ignoring padding.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (gradientView.getVisibility() != GONE) {
            gradientView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        int n = buttonViews.size();
        if (n > 0) {
            int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int totalSpacing = (n - 1) * buttonSpacing;
            int buttonsWidth = 0;
            for (View buttonView : buttonViews) {
                buttonsWidth += buttonView.getMeasuredWidth();
            }

            // Centres the row horizontally within the padded width. For example, w=600, two 200px
            // buttons and 20px spacing give (600-20-400)/2 = 90 as the first left edge. Each
            // button is centred vertically within h.
            int itemLeft = (w - totalSpacing - buttonsWidth) / 2 + getPaddingLeft();
            for (View buttonView : buttonViews) {
                int yPos = (h - buttonView.getMeasuredHeight()) / 2;
                buttonView.layout(itemLeft, yPos, itemLeft + buttonView.getMeasuredWidth(), yPos + buttonView.getMeasuredHeight());
                itemLeft += buttonView.getMeasuredWidth() + buttonSpacing;
            }
        }
    }

    /**
     * Outlines are drawn before super.dispatchDraw, so the children paint over them. A pressed
     * button's outline is opaque, and the others are at half alpha (128).
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        int n = buttonViews.size();
        for (int i = 0; i < n; i++) {
            View buttonView = buttonViews.get(i);
            paint.setColor(buttonColors.get(i));
            paint.setAlpha(buttonView.isPressed() ? 255 : 128);
            rect.set(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * The previous buttons are removed before new ones are added, so repeated binding does not
     * stack rows. With no button info, or a null button list, the group ends up empty and the
     * gradient hidden. Otherwise the gradient is shown unless disable_gradient is set.
     */
    public final synchronized void bindButtons(final Section section, Ad.ButtonInfo buttonInfo, final List<String> allClickTrackingUrls) {
        for (View buttonView : buttonViews) {
            removeView(buttonView);
        }
        buttonViews.clear();
        buttonColors.clear();

        boolean disableGradient = true;
        if (buttonInfo != null && buttonInfo.buttons != null) {
            FLAdManager.log.info("ad has buttons: %s", buttonInfo);
            disableGradient = buttonInfo.disable_gradient;

            for (final Ad.Button button : buttonInfo.buttons) {
                View buttonView = View.inflate(getContext(), R.layout.ad_button, null);
                FLMediaView icon = (FLMediaView) buttonView.findViewById(R.id.image);
                FLStaticTextView text = (FLStaticTextView) buttonView.findViewById(R.id.text);

                if (button.icon_url != null) {
                    Load.createLoader(getContext()).load(button.icon_url).into(icon);
                } else {
                    icon.setVisibility(GONE);
                }

                int color = button.getColor();

                // Text uses the button colour with its alpha forced to fully opaque.
                text.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                text.setText(button.text);
                buttonView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // The click is tracked before anything opens. Video opens only when the
                        // button supports video and video info with a URL is present. Otherwise
                        // the button's click URL is opened as an ad link.
                        FLAdManager.trackClick(button.click_value, allClickTrackingUrls);

                        if (button.video_supported && videoInfo != null) {
                            if (videoInfo.url != null) {
                                VideoUtil.openVideoAd(getContext(), videoInfo, section);
                            }
                        } else {
                            FLAdManager.openAdLink(getContext(), section, ad, button.click_url);
                        }
                    }
                });

                // Only the pressed state has a drawable: the button colour at alpha 50 with the
                // same corner radius as the outline. Unpressed buttons have no fill.
                StateListDrawable stateListDrawable = new StateListDrawable();
                ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(
                        new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                                cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null));
                fillDrawable.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
                fillDrawable.getPaint().setStyle(Paint.Style.FILL);
                stateListDrawable.addState(new int[]{ android.R.attr.state_pressed }, fillDrawable);

                buttonView.setBackgroundDrawable(stateListDrawable);

                buttonViews.add(buttonView);
                buttonColors.add(button.getColor());
                addView(buttonView);
            }
        }

        gradientView.setVisibility(disableGradient ? GONE : VISIBLE);
    }

}

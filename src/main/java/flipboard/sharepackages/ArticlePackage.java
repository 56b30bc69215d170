/*
 * Lays out an article card with a title, a publisher line, an optional logo and an optional
 * background image, so that the card can be drawn into a share image. ButterKnife fills the view
 * fields in onFinishInflate, so bind must only be called on an inflated instance. bind fills the
 * text, then either loads the background image asynchronously or falls back to a plain grey
 * text-only style. Both paths end in signalReady, which pushes this view through the inherited
 * readySubject so that a subscriber knows it can now be drawn.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Load;

public final class ArticlePackage extends SharePackageView {

    protected FLMediaView backgroundImageView;
    protected ImageView logoView;
    protected LinearLayout textContainer;
    protected FLTextView titleView;
    protected FLTextView publisherTextView;
    protected FLTextView imageAttributionTextView;

    public ArticlePackage(Context context) {
        super(context);
    }

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * Emits this view once and then completes the inherited ReplaySubject. A subscriber that
     * attaches after this call still receives the view, because the subject replays it. A second
     * call after completion has no effect on subscribers.
     */
    final void signalReady() {
        readySubject.onNext(this);
        readySubject.onCompleted();
    }

    /**
     * The superclass call runs first so that the aspect ratio is set before it is used below to
     * size the image request.
     */
    @Override
    public final void bind(Section section, FeedItem item, boolean showLogo) {
        super.bind(section, item, showLogo);

        titleView.setText(item.getTitle());
        String sourceName = ItemDisplayUtil.getSourceName(item);
        // When the item yields no source name, the publisher line is hidden rather than left
        // empty.
        if (sourceName != null) {
            publisherTextView.setText(sourceName);
        } else {
            publisherTextView.setVisibility(View.GONE);
        }

        if (!showLogo) {
            logoView.setVisibility(View.GONE);
        }

        Image availableImage = item.getAvailableImage();
        // The image path is taken only for flipmag items that have an available image, which is
        // the same condition the superclass uses to pick a square ratio. Every other item gets the
        // text-only style straight away.
        if (availableImage != null && item.isFlipmagItem()) {
            textContainer.setBackgroundDrawable(ItemDisplayUtil.createGradientDrawable(ContextCompat.getColor(getContext(), R.color.gradient_dark), 80));

            // The request width is fixed at 500 and the height follows the current ratio: with a
            // ratio of 1.66 the height is (int)(500 / 1.66) = 301, and with a ratio of 1 it is
            // 500.
            Load.createLoader(getContext())
                    .load(availableImage)
                    .resize(500, (int) (500f / aspectRatio))
                    .into(new ObserverAdapter() {
                        @Override
                        public void onNext(Object value) {
                            Bitmap bitmap = (Bitmap) value;
                            backgroundImageView.setBitmap(bitmap);
                            // The view is inflated without a parent and never attached to a
                            // window, so it is measured and laid out by hand here. This gives it a
                            // measured size before signalReady lets renderShareImage draw it into
                            // a bitmap.
                            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
                            signalReady();
                        }

                        @Override
                        public void onError(Throwable e) {
                            applyTextOnlyStyle();
                        }
                    });
            backgroundImageView.setForeground(ContextCompat.getDrawable(getContext(), R.color.image_darken));

            if (availableImage.getAttribution() != null) {
                imageAttributionTextView.setText(availableImage.getAttribution());
            } else {
                imageAttributionTextView.setVisibility(View.GONE);
            }
        } else {
            applyTextOnlyStyle();
        }
    }

    /**
     * Removes the darkening foreground, puts a grey background behind dark text, hides the
     * attribution and then signals ready. It is reached either directly from bind or from the
     * image-load error callback.
     */
    final void applyTextOnlyStyle() {
        backgroundImageView.setForeground(null);
        backgroundImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_background));
        titleView.setTextColor(Color.BLACK);
        publisherTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.publisher_text));
        imageAttributionTextView.setVisibility(View.GONE);
        signalReady();
    }
}

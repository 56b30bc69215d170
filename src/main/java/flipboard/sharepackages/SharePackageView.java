/*
 * Abstract base for views that are drawn into share images. It chooses the card's aspect ratio
 * from the item and exposes a readiness stream. Subclasses decide when the view is ready by
 * emitting into readySubject, and renderShareImage waits on getReadyEvents before drawing.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import rx.Observable;
import rx.subjects.ReplaySubject;

public abstract class SharePackageView extends FixedAspectRatioFrameLayout {

    /**
     * A ReplaySubject is used so that a ready emission made before anyone subscribes is still
     * delivered later.
     */
    protected ReplaySubject<SharePackageView> readySubject = ReplaySubject.create();

    public SharePackageView(Context context) {
        super(context);
    }

    public SharePackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Observable<SharePackageView> getReadyEvents() {
        return readySubject.asObservable();
    }

    public void bind(Section section, FeedItem item, boolean showLogo) {
        // A flipmag item with an image in portrait or square orientation gets a square card (ratio
        // 1). Every other item gets a ratio of 1.66.
        float ratio = item.hasImage() && item.isFlipmagItem() && !item.getAvailableImage().isLandscape() ? 1f : 1.66f;
        setAspectRatio(ratio);
    }
}

/*
 * Full-bleed magazine cover view. bind or setItem attaches a Section and its cover FeedItem, then
 * fills the background image, title, subtitle, credit text, privacy icon and profile metrics.
 * Metrics come either from the item's cached commentary or from a fetch that returns through
 * CommentaryCallback and ProfileMetricsUpdater. While the view is attached, each
 * ContributorsUpdated event from the section runs setContributors, which fills names, avatars and
 * the invite button. Attaching also requests fresh contributors from the network.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ContributorsUpdateObserver;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ExtensionUtilKt;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class SectionCover extends FLViewGroup implements SectionViewHolder {
    protected FLMediaView backgroundImageView;
    protected View bottomGradient;
    protected FLTextView titleTextView;
    protected FLTextView subtitleTextView;
    protected LinearLayout contributorInfo;
    protected FLTextView authorTextView;
    protected OverlappingFacePileView contributorAvatars;
    protected View inviteButton;
    protected FLTextView infoTextView;
    protected MetricBar metricBar;
    protected View privacyIcon;

    /**
     * When set, setBackgroundImageView loads the bitmap itself and calls this listener on
     * completion, instead of loading straight into the media view.
     */
    private OnSectionCoverReadyListener coverReadyListener;
    /**
     * Set by bind before setItem runs; if it is still null, setItem falls back to
     * section.coverItem.
     */
    FeedItem item;
    Section section;
    /**
     * Count from the last setContributors call. The contributor row's click opens the contributor
     * list when it is above 1, and the profile section otherwise.
     */
    int contributorCount = 0;

    /**
     * Package-level entry that ProfileMetricsUpdater uses to reach the private setProfileMetrics.
     */
    static void access$1100(SectionCover cover, List list) {
        cover.setProfileMetrics(list);
    }

    public SectionCover(Context context) {
        super(context);
    }

    public SectionCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionCover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view fields are assigned by this binding, so it must run before any of them is used
        // below.
        ButterKnife.bind(this);

        metricBar.setUnselectedTextColor(ContextCompat.getColor(getContext(), R.color.white));

        bottomGradient.setBackgroundDrawable(ItemDisplayUtil.createGradientDrawable(getResources().getColor(R.color.gradient_dark), 80));

        contributorAvatars.setAvatarSize(getResources().getDimensionPixelSize(R.dimen.section_cover_avatar_size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Counting the privacy icon's outer width as already used leaves room for the icon beside
        // the metric bar on the same row.
        measureChildWithMargins(metricBar, widthMeasureSpec, getOuterWidth(privacyIcon), heightMeasureSpec, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        backgroundImageView.layout(left, top, right, bottom);

        bottomGradient.layout(left, bottomGradient.getMeasuredHeight(), right, bottom);

        final int outerLeft = getPaddingLeft();
        final int outerRight = (right - left) - getPaddingRight();
        // Each amount returned by layoutVertical is added to topY, so title, subtitle and
        // contributor row stack downward in that order.
        int topY = 0;

        topY += layoutVertical(titleTextView, topY, outerLeft, outerRight, Gravity.START);
        topY += layoutVertical(subtitleTextView, topY, outerLeft, outerRight, Gravity.START);
        topY += layoutVertical(contributorInfo, topY, outerLeft, outerRight, Gravity.START);

        // The bottom block builds upward from the padded bottom. The info text takes the lowest
        // slot, and the metric bar and privacy icon share the row above it, at start and end.
        int bottomY = (bottom - top) - getPaddingBottom();
        bottomY -= layoutVerticalEnd(infoTextView, bottomY, outerLeft, outerRight, 1);
        layoutVerticalEnd(metricBar, bottomY, outerLeft, outerRight, Gravity.START);
        layoutVerticalEnd(privacyIcon, bottomY, outerLeft, outerRight, Gravity.END);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        // item must be assigned first, because setItem falls back to the section's cover item only
        // when item is null.
        this.item = item;
        setItem(section);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The cover offers no action views, ignores action listeners and content padding, and is never
     * sticky.
     */
    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionId, View.OnClickListener actionClickListener) {

    }

    @Override
    public final boolean setContentTopPadding(int topPadding) {
        return false;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing is subscribed when no item is bound. bind and setItem set both item and section,
        // so section is non-null here.
        if (item != null) {
            // Each ContributorsUpdated event recomputes the contributor list. Lists equal to the
            // previous one are skipped, and the rest are applied on the main thread, as
            // setContributors requires, until the view detaches.
            section.events.observe().filter(e ->  e instanceof Section.SectionEvent.ContributorsUpdated)
                    .compose(BindTransformer.bindUntilViewDetached(this))
                    .map(event -> ItemDisplayUtil.getContributors(((Section.SectionEvent) event).section, item))
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<List<Contributor>>() {
                        @Override
                        public void onNext(List<Contributor> contributors) {
                            setContributors(contributors);
                        }
                    });
            // Fetches the magazine's contributors on an IO thread and hands the response to a
            // ContributorsUpdateObserver for this section.
            ExtensionUtilKt.subscribeOnIo(FlapClient.getNetwork().magazineContributors(section.tocSection.getRemoteid()))
                    .subscribe((Observer) new ContributorsUpdateObserver(section));
        }
    }

    /**
     * Binds the section cover to the specified section and FeedItem as the "cover item".
     */
    public void setItem(Section section) {
        this.section = section;
        // An item supplied by bind is kept; the section's cover item is used otherwise, and that
        // may still leave item null.
        if (item == null) {
            item = section.coverItem;
        }

        if (section.isPublicMagazine()) {
            privacyIcon.setVisibility(View.GONE);
        } else {
            privacyIcon.setVisibility(View.VISIBLE);
        }

        if (item != null) {
            // Deferred with post, so the background view may have been laid out by the time this
            // runs; setBackgroundImageView uses screen dimensions for any side still zero.
            post(() -> setBackgroundImageView(item));

            // Commentary is fetched when none is cached or the item reports its activity as stale,
            // and the result arrives asynchronously through CommentaryCallback. Otherwise the
            // cached metrics are shown at once.
            if (item.getCommentary().profileMetrics == null || item.shouldFetchActivity(System.currentTimeMillis())) {
                FlipboardManager.INSTANCE.fetchCommentary(Collections.singletonList(item.getItemActivityId()), new CommentaryCallback(this));
            } else {
                setProfileMetrics(item.getCommentary().profileMetrics);
            }

            AndroidUtil.setText(infoTextView, ItemDisplayUtil.getCreditText(item));

            String title = item.getTitle();
            if (!JavaUtil.isBlank(title)) {
                // Two 32dp margins, converted to pixels, are added to the title's width when
                // checking whether it fits.
                int maxTitleWidth = AndroidUtil.dpToPx(32.0f, getContext()) * 2;
                int maxTitleSize = AndroidUtil.pxToDp(getResources().getDimensionPixelSize(R.dimen.cover_max_title_size), getContext());
                // Example: a 40dp maximum gives a 34dp minimum, so at most seven sizes, 40 down to
                // 34, are tried.
                int minTitleSize = (int) (maxTitleSize * 0.85f);
                // The title stays hidden while it is measured at trial sizes and is shown again
                // after the loop.
                titleTextView.setVisibility(View.INVISIBLE);
                titleTextView.setText(title);
                int textSize = maxTitleSize;
                // Shrink the title until it fits the screen width, down to 85% of the default size
                while (textSize >= minTitleSize) {
                    titleTextView.setTextSize2(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    // Unspecified specs let the measured width reflect the whole text at this
                    // size.
                    titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // The loop stops at the first size where the width plus the margins is under
                    // the screen width.
                    if (titleTextView.getMeasuredWidth() + maxTitleWidth < AndroidUtil.getScreenWidth()) {
                        break;
                    }
                    titleTextView.setTextSize2(TypedValue.COMPLEX_UNIT_DIP, maxTitleSize);
                    textSize--;
                }
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
            AndroidUtil.setText(subtitleTextView, item.getDescription());
        }

        // contributorCount is read at click time, so the click follows the latest setContributors
        // call rather than the count when setItem ran.
        contributorInfo.setOnClickListener(v -> {
            if (contributorCount > 1) {
                // With several contributors, the list screen opens only if the section already
                // holds a non-empty contributor list.
                if (section.contributors != null && !section.contributors.isEmpty()) {
                    ActivityUtil.showContributors(getContext(), section.tocSection.getRemoteid(), "magazine_cover");
                }
            } else {
                // With one contributor or none, the tap opens the profile section linked in the
                // section's metadata, and does nothing when there is no link.
                FeedSectionLink link = section.getMeta2().getProfileSectionLink();
                if (link != null) {
                    Section profileSection = FlipboardManager.INSTANCE.getUser().getSection(link);
                    ActivityUtil.openSection(getContext(), profileSection, "mag_cover");
                }
            }
        });
    }

    private void setProfileMetrics(List<Metric> metrics) {
        // At most the first four metrics are shown: six metrics show indices 0 to 3, and an empty
        // list shows none. The second argument answers false for every metric.
        int bound = Math.min(4, metrics.size());
        metricBar.setMetrics(metrics.subList(0, bound), value -> false);
    }

    private void setInfoTextClickUrl(final String url) {
        // Tapping the credit text sends an ACTION_VIEW intent for the URL.
        infoTextView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        });
    }

    /**
     * Populates the contributor information portion of the section cover.
     * <p/>
     * Caller must be on the main thread.
     */
    final void setContributors(List<Contributor> contributors) {
        // With several contributors, names are formatted for 3, then 2, then 1 shown names, and
        // the first text that fits the screen with the spacing is kept. If none fits, the 1-name
        // text remains.
        if (contributors.size() > 1) {
            // Twice the cover spacing, one for each side.
            int space = getResources().getDimensionPixelSize(R.dimen.section_cover_space) * 2;
            authorTextView.setVisibility(View.INVISIBLE);
            for (int i = 3; i > 0; i--) {
                String text = ItemDisplayUtil.formatContributorNames(contributors, i);
                authorTextView.setText(text);
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (authorTextView.getMeasuredWidth() + space < AndroidUtil.getScreenWidth()) {
                    break;
                }
            }
            authorTextView.setVisibility(View.VISIBLE);
        } else {
            String text = ItemDisplayUtil.formatContributorNames(contributors, 1);
            AndroidUtil.setText(authorTextView, text);
        }

        // Will invite option be available to the user?
        boolean showInviteButton;
        // The invite button appears only on magazines, and only to the owner or to a contributor
        // of the magazine's target when that magazine lets contributors invite others.
        if (section.isMagazine()) {
            boolean canAnyonePost = false;
            if (section.getMeta2().getMagazineTarget() != null) {
                canAnyonePost = FlipboardManager.INSTANCE.getUser().isContributorOf(section.getMeta2().getMagazineTarget()) &&
                        section.getMeta2().getMagazineContributorsCanInviteOthers();
            }
            showInviteButton = section.isOwnedBy(FlipboardManager.INSTANCE.getUser()) || canAnyonePost;
        } else {
            showInviteButton = false;
        }

        inviteButton.setVisibility(showInviteButton ? View.VISIBLE : View.GONE);

        // Stored for the contributor row's click handler set in setItem.
        contributorCount = contributors.size();
        contributorAvatars.setVisibility(View.VISIBLE);
        // Collects at most five avatars, in list order; a contributor without an image gets a null
        // URL.
        List<OverlappingFacePileView.FacePileAvatar> avatars = new ArrayList<OverlappingFacePileView.FacePileAvatar>(contributors.size());
        for (Contributor contributor : contributors) {
            String url = contributor.image != null ? contributor.image.getSmallestUrl() : null;
            avatars.add(new OverlappingFacePileView.FacePileAvatar(contributor.name, url));
            if (avatars.size() >= 5) {
                break;
            }
        }
        contributorAvatars.setFacePileList(avatars);
    }

    /**
     * Loads the cover image of the given item into the background view.
     */
    void setBackgroundImageView(final FeedItem item) {
        // Uses the main item's available image when there is one, and otherwise the default
        // magazine image from the config.
        Image image = null;
        if (item.getMainItem() != null) {
            image = item.getMainItem().getAvailableImage();
        }
        final Load.CompleteLoader loader;
        if (image != null) {
            loader = Load.createLoader(getContext()).loadImage(image)
                    .loadImage(image);
            // The credit text links to the largest image URL. With no image, it links to the main
            // item's source URL, if that exists.
            setInfoTextClickUrl(image.getLargestAvailableUrl());
        } else {
            loader = Load.createLoader(getContext()).loadUrl(FlipboardManager.INSTANCE.getConfigSetting().DefaultMagazineImageURLString);
            if (item.getMainItem() != null && item.getMainItem().getSourceURL() != null) {
                setInfoTextClickUrl(item.getMainItem().getSourceURL());
            }
        }

        // Copied to a final local, so the callbacks use the listener present when the load starts
        // even if it is replaced later.
        final OnSectionCoverReadyListener listener = coverReadyListener;
        if (listener != null) {
            // The bitmap is loaded at the view's size, using the screen size for any side that is
            // still zero, and set by hand. The listener runs on completion, so a failed load never
            // calls it.
            loader.into(
                    backgroundImageView.getWidth() > 0 ? backgroundImageView.getWidth() : AndroidUtil.getScreenWidth(),
                    backgroundImageView.getHeight() > 0 ? backgroundImageView.getHeight() : AndroidUtil.getScreenHeight()
            ).subscribe(new ObserverAdapter<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    backgroundImageView.setBitmap(bitmap);
                }

                @Override
                public void onCompleted() {
                    listener.onSectionCoverReady();
                }
            });
        } else {
            // Without a listener, the loader drives the media view directly.
            loader.intoMediaView(backgroundImageView);
        }
    }

    /**
     * Affects only loads started by setBackgroundImageView after this call.
     */
    public void setOnSectionCoverReadyListener(OnSectionCoverReadyListener onSectionCoverReadyListener) {
        coverReadyListener = onSectionCoverReadyListener;
    }

    public interface OnSectionCoverReadyListener {
        void onSectionCoverReady();
    }
}

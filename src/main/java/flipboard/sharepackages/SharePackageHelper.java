/*
 * Builds and sends a share of a feed item to the app chosen by the caller's intent. share renders
 * an optional card image, wraps it in a SharePackage, and shortens the item and section URLs on
 * the io scheduler. It then builds the share text and, on the main thread, dispatches to an
 * app-specific sender or to the generic intent filler, finally submitting a usage event. Every
 * stage mutates the same SharePackage instance, so a later stage reads fields that an earlier
 * stage set.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.FlipboardUtil;

import java.io.File;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OnSubscribeTakeLastOne;
import rx.schedulers.Schedulers;

public final class SharePackageHelper {

    /**
     * The returned Observable does the shortening, text building and intent launching only once it
     * is subscribed. renderShareImage, however, binds the card and starts its image load as soon
     * as share is called. A null component on the intent would throw here, so callers must pass an
     * explicit component.
     */
    public static Observable<?> share(final FlipboardActivity activity, final Section section, final FeedItem item, final Intent intent, final String navFrom) {
        boolean isMessenger = "com.facebook.orca".equals(intent.getComponent().getPackageName());
        Observable<Uri> imageUriResult;
        if (item.hasImage() && item.isFlipmagItem()) {
            // The logo is left off the card only when the target package is the one tested in
            // isMessenger.
            imageUriResult = renderShareImage(activity, section, item, !isMessenger);
        } else {
            imageUriResult = Observable.just((Uri) null);
        }
        return imageUriResult
                .map(new Func1<Uri, SharePackage>() {
                    @Override
                    public SharePackage call(final Uri imageUri) {
                        SharePackage sharePackage = new SharePackage();
                        sharePackage.imageUri = imageUri;
                        sharePackage.id = item.getIdString();
                        sharePackage.sourceURL = item.getSourceURL();
                        return sharePackage;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(createShareTransformer(activity, section, item))
                .doOnNext(new Action1<SharePackage>() {
                    @Override
                    public void call(SharePackage sharePackage) {
                        boolean hasImage = sharePackage.imageUri != null;

                        // hasImage makes buildShareText leave out the title, since the card image
                        // already shows it.
                        sharePackage.text = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, hasImage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<SharePackage>() {
                    @Override
                    public void call(SharePackage sharePackage) {
                        String packageName = intent.getComponent().getPackageName();
                        // Two package names get their own senders, three messaging packages share
                        // the SMS sender, and every other target gets the caller's intent filled
                        // in by populateShareIntent.
                        switch (packageName) {
                            case "com.whatsapp":
                                shareToWhatsApp(activity, sharePackage);
                                break;
                            case "com.google.android.talk":
                            case "com.google.android.apps.messaging":
                            case "com.android.mms":
                                shareToSms(activity, sharePackage, packageName);
                                break;
                            default:
                                populateShareIntent(intent, sharePackage, activity, item);
                                break;
                        }
                        UsageEvent event = UsageHelper.createEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, packageName);
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.submit();
                    }
                });
    }

    /**
     * For a section item, the source URL is reused as the short URL and no network call is made.
     * For any other item, the section and item shortening requests run together and both mutate
     * the same package. Each failure is replaced by the unchanged package, so a failed request
     * only leaves its field null. Taking the last emission waits for both requests to finish and
     * then yields that shared, fully updated package.
     */
    public static Func1<SharePackage, Observable<SharePackage>> createShareTransformer(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return new Func1<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> call(final SharePackage sharePackage) {
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else {
                    Func1 returnPackage = new Func1() {
                        @Override
                        public Object call(Object ignored) {
                            return sharePackage;
                        }
                    };
                    Observable<SharePackage> needsShortening = Observable.merge(
                            shortenSectionUrl(section, sharePackage).onErrorReturn(returnPackage),
                            shortenUrl(activity, sharePackage).onErrorReturn(returnPackage));
                    return Observable.create(new OnSubscribeTakeLastOne<>(needsShortening));
                }
            }
        };
    }

    /**
     * Stores the returned permalink in sectionUrl. The request is subscribed on the io scheduler,
     * and the name is passed as null.
     */
    static Observable<SharePackage> shortenSectionUrl(Section section, final SharePackage sharePackage) {
        return FlapClient.getNetwork().shortenSection(section.tocSection.getRemoteid(), section.getTitle(), section.tocSection.getImageUrl(), null)
                .subscribeOn(Schedulers.io())
                .map(new Func1<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage call(ShortenSectionResponse shortenSectionResponse) {
                        sharePackage.sectionUrl = shortenSectionResponse.getPermalink();
                        return sharePackage;
                    }
                });
    }

    /**
     * Stores the shortened link in shortURL; the thread this runs on is whatever
     * FlapClient.shortenURL uses.
     */
    static Observable<SharePackage> shortenUrl(FlipboardActivity activity, final SharePackage sharePackage) {
        return FlapClient.shortenURL(activity, sharePackage.sourceURL)
                .map(new Func1<ShortenURLResponse, SharePackage>() {
                    @Override
                    public SharePackage call(ShortenURLResponse shortenedUrl) {
                        sharePackage.shortURL = shortenedUrl.result;
                        return sharePackage;
                    }
                });
    }

    /**
     * The map is attached before bind is called because bind may signal ready synchronously on the
     * text-only path. The replaying subject keeps that emission for the later subscriber. The
     * result is null when saveBitmapToUri cannot create a file.
     */
    public static Observable<Uri> renderShareImage(final FlipboardActivity activity, Section section, FeedItem item, boolean showLogo) {
        SharePackageView sharePackage = (SharePackageView) activity.getLayoutInflater().inflate(R.layout.package_article, null);
        Observable<Uri> imageResult = sharePackage.getReadyEvents().map(new Func1<SharePackageView, Uri>() {
            @Override
            public Uri call(SharePackageView sharePackageView) {
                // RGB_565 stores no alpha and uses 2 bytes per pixel, so an opaque card costs half
                // the memory of ARGB_8888. The bitmap is recycled once the JPEG is written,
                // because only the file is needed after that.
                Bitmap bitmap = Bitmap.createBitmap(sharePackageView.getMeasuredWidth(), sharePackageView.getMeasuredHeight(), Bitmap.Config.RGB_565);
                sharePackageView.draw(new Canvas(bitmap));
                Uri result = saveBitmapToUri(bitmap, activity);
                bitmap.recycle();
                return result;
            }
        });
        sharePackage.bind(section, item, showLogo);
        return imageResult;
    }

    /**
     * An empty or null short URL falls back to the item's source URL. The title is included only
     * when there is no image and the title is non-null. The section-specific formats apply only
     * when a section URL exists, and magazines and profiles additionally require a non-private
     * section. For example, a non-private magazine, no image and the title "T" select the magazine
     * title format with "T", the short URL, the section title and the section URL. A section item
     * without any of these matches gets the check-out format.
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortURL, String sectionURL, boolean hasImage) {
        if (TextUtils.isEmpty(shortURL)) {
            shortURL = item.getSourceURL();
        }
        boolean includeTitle = !hasImage && item.getTitle() != null;
        String shareText;
        if (sectionURL != null && section.isMagazine() && !section.tocSection.get_private()) {
            shareText = includeTitle ?
                    Format.format(activity.getString(R.string.share_text_magazine_title_format), item.getTitle(), shortURL, section.getTitle(), sectionURL) :
                    Format.format(activity.getString(R.string.share_text_magazine_format), shortURL, section.getTitle(), sectionURL);
        } else if (sectionURL != null && section.isTwitterList()) {
            shareText = includeTitle ?
                    Format.format(activity.getString(R.string.share_text_list_title_format), item.getTitle(), shortURL, section.getTitle(), sectionURL) :
                    Format.format(activity.getString(R.string.share_text_list_format), shortURL, section.getTitle(), sectionURL);
        } else if (sectionURL != null && section.isProfile() && !section.tocSection.get_private()) {
            shareText = includeTitle ?
                    Format.format(activity.getString(R.string.share_text_profile_title_format), item.getTitle(), shortURL, section.getTitle(), sectionURL) :
                    Format.format(activity.getString(R.string.share_text_profile_format), shortURL, section.getTitle(), sectionURL);
        } else if (item.isSection()) {
            shareText = Format.format(activity.getString(R.string.check_out_format), shortURL);
        } else {
            shareText = includeTitle ? Format.format(activity.getString(R.string.share_text_title_format), item.getTitle(), shortURL) : Format.format(activity.getString(R.string.share_text_format), shortURL);
        }
        return shareText;
    }

    /**
     * Writes the given bitmap to a file and returns a content URI pointing to this file.
     */
    static Uri saveBitmapToUri(Bitmap bitmap, Activity activity) {
        Uri uri = null;
        if (bitmap != null) {
            File file = AndroidUtil.createFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
            if (file != null) {
                FlipboardUtil.saveBitmapAsJpeg(bitmap, file);
                String authority = activity.getResources().getString(R.string.file_provider_authority);
                uri = FileProvider.getUriForFile(activity, authority, file);
            }
        }
        return uri;
    }

    static void shareToWhatsApp(Activity activity, SharePackage sharePackage) {
        Intent whatsAppIntent = new Intent();
        whatsAppIntent.setAction(Intent.ACTION_SEND);
        whatsAppIntent.setPackage("com.whatsapp");
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            whatsAppIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            whatsAppIntent.setType("image/jpeg");
        } else {
            whatsAppIntent.setType("text/plain");
        }
        // Grants read access so the receiving app can open the content URI of the image; without
        // it, the receiving app cannot read the file.
        whatsAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(whatsAppIntent);
        } catch (ActivityNotFoundException e) {
            // Only a missing target app is caught here; the user sees a toast instead of a crash.
            new FLToast(activity, "WhatsApp is not installed.", (byte) 0).show();
        }
    }

    /**
     * The text goes under both the "sms_body" extra and EXTRA_TEXT so that apps reading either key
     * get it. Unlike the sender above, a missing target app is not caught here.
     */
    static void shareToSms(Activity activity, SharePackage sharePackage, String packageName) {
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        if (packageName != null) {
            smsIntent.setPackage(packageName);
        }
        smsIntent.putExtra("sms_body", sharePackage.text);
        smsIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            smsIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            smsIntent.setType("image/jpeg");
        } else {
            smsIntent.setType("text/plain");
        }
        smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(smsIntent);
    }

    /**
     * Fills the caller's intent with a subject chosen by item kind and a body, then starts it.
     * Targets whose component string contains "mail" get HTML with an excerpt, install
     * instructions and an attached image. Every other target gets plain text built from the title,
     * or from the plain text for status items.
     */
    static void populateShareIntent(Intent intent, SharePackage sharePackage, FlipboardActivity activity, FeedItem item) {
        String url;
        if (sharePackage.shortURL != null) {
            url = sharePackage.shortURL;
        } else {
            url = item.getSourceURL();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        String title = item.getTitle();
        if (title == null) {
            title = "";
        }
        String subject = null;
        if (item.isStatus()) {
            String format = activity.getString(R.string.status_subject_format);
            String authorName = item.getAuthorDisplayName();
            String serviceName = JavaUtil.capitalize(item.getService());
            // The service name is capitalized first, so the comparison is made case-insensitively
            // to still match "twitter".
            if ("twitter".equalsIgnoreCase(serviceName)) {
                subject = Format.format(format, activity.getString(R.string.tweet), authorName, serviceName);
            } else {
                subject = Format.format(format, activity.getString(R.string.status_update), authorName, serviceName);
            }
            // Status items carry their details in the subject, so the title is cleared for them.
            title = null;
        } else if (item.isPost()) {
            subject = Format.format("%s: %s", activity.getString(R.string.article), title);
        } else if (item.isVideo()) {
            subject = Format.format("%s: %s", activity.getString(R.string.video), title);
        } else if (item.isImage()) {
            subject = Format.format("%s: %s", activity.getString(R.string.photo), title);
        } else if (item.isAlbum()) {
            subject = Format.format("%s: %s", activity.getString(R.string.album), title);
        } else if (item.isAudio()) {
            subject = Format.format("%s: %s", activity.getString(R.string.audio), title);
        } else if (item.isSection()) {
            subject = Format.format(activity.getString(R.string.check_out_format), title);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        boolean useHTML = false;
        String body;
        if (intent.getComponent().toString().toLowerCase(Locale.US).contains("mail")) {
            // this is email intent, use HTML
            useHTML = true;
            body = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(body)) {
                intent.setType("text/html");
                // Soft hyphens are removed, then the body is capped at 300 characters: a
                // 450-character excerpt becomes its first 297 characters plus "...", which is
                // exactly 300 characters.
                body = body.replaceAll("\u00ad", "");
                if (body.length() > 300) {
                    body = Format.format("%s...", body.substring(0, 300 - 3));
                }
            } else {
                body = null;
            }
        } else {
            if (item.isStatus()) {
                body = item.getPlainText();
            } else {
                body = item.getTitle();
            }
            intent.setType("text/plain");
        }
        // An empty body leaves just the link, wrapped as HTML for mail. A body without links is
        // joined with the link. A body that already contains links replaces the link entirely.
        if (TextUtils.isEmpty(body)) {
            if (useHTML) {
                if (item.isSection()) {
                    url = Format.format(activity.getString(R.string.check_out_section_html_format), title, url, url);
                } else {
                    url = Format.format("<a href=%s>%s</a>", url, url);
                }
            }
        } else if (AndroidUtil.findLinks(body, 0).isEmpty()) {
            if (useHTML) {
                if (item.isSection()) {
                    url = Format.format("%s<br/><br/>%s", Format.format(activity.getString(R.string.check_out_section_html_format), title, url, url), body);
                } else {
                    url = Format.format("%s<br/><br/><a href=%s>%s</a>", body, url, url);
                }
            } else {
                url = Format.format("%s\n\n%s", body, url);
            }
        } else {
            url = body;
        }
        if (useHTML) {
            String instructions = activity.getString(R.string.share_instructions);
            String installText = Format.format(instructions, "http://share.example", FlipboardManager.INSTANCE.getDownloadLink());
            String detail = Format.format("%s<br/><br/>%s", url, installText);
            // The HTML is converted to styled text with Html.fromHtml, so mail clients receive
            // links rather than raw tags. In that case the earlier EXTRA_TEXT is overwritten.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(detail));
            if (sharePackage.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, url);
        }
        activity.startActivity(intent);
    }
}

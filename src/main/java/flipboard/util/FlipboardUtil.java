/*
 * Static helpers for the app: icon resources chosen from a service config, opening links in the
 * detail screen, locale-based right-to-left checks, broadcasting account changes to companion
 * packages, downscaling and saving shared images, walking view trees, rewriting link spans, and
 * posting an item to a magazine over the network. The class keeps no mutable state of its own
 * beyond two fixed package-name arrays. It reads the current user, tokens and app instance from
 * the FlipboardManager and FlipboardApplication singletons. Image paths flow from
 * getImagePathFromUri or downscaleImage into saveShareImage, which writes one fixed cache file and
 * then copies EXIF tags through copyExifAttributes. HTML links flow from setHtmlTextWithLinks into
 * FlURLSpan, whose click starts the detail screen for a result.
 */
package flipboard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLToast;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.service.FlCrashListener;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.hockeyapp.android.ExceptionHandler;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Class containing app-specific utility methods.
 *
 */
public class FlipboardUtil {
    /**
     * Packages that receive the account-sync broadcast; broadcastUserSync targets them one at a
     * time with setPackage, so each entry gets its own explicit delivery. The three boxer names
     * from the next array are included here as well.
     */
    private static final String[] syncPackageNames = new String[]{"sstream.app",
            "com.sec.android.magazinewidget",
            "com.samsung.android.internal.headlines",
            "com.samsung.android.app.headlines",
            "com.samsung.android.internal.providers.news",
            "flipboard.boxer.debug",
            "flipboard.boxer.internal",
            "flipboard.boxer.app"};

    /**
     * Packages checked by hasBoxerPackageInstalled; a match on any one of them makes it return
     * true.
     */
    private static final String[] boxerPackageNames = new String[]{"flipboard.boxer.app",
            "flipboard.boxer.internal",
            "flipboard.boxer.debug"};

    /**
     * Remove the items whose section the user already follows.
     */
    public static List<FeedItem> removeHiddenSectionItems(List<FeedItem> items) {
        // Builds a new list and leaves the input untouched; items keep their original order.
        List<FeedItem> filteredItems = new ArrayList<>();
        for (FeedItem item : items) {
            Section section = FlipboardManager.INSTANCE.getUser().getSectionById(item.getRemoteid());
            // An item stays when the user has no section with its remote id at all, or has one but
            // is not following it, so only items from followed sections are dropped.
            if (section == null || !section.isFollowing()) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    /**
     * Maps the config's like-icon style to an enabled or disabled drawable, treating a null style
     * as "thumbsUp". For example, style "plusOne" with enabled false gives the disabled variant of
     * that pair.
     */
    public static int getLikeIconRes(ConfigService configService, boolean enabled) {
        String style = (configService.likeIconStyle != null) ? configService.likeIconStyle : "thumbsUp";
        switch (style) {
            case "heart":
                return enabled ? R.drawable.like_twitter : R.drawable.like_twitter_disabled;
            case "thumbsUp":
                return enabled ? R.drawable.button_facebook_like : R.drawable.button_facebook_like_disabled;
            case "plusOne":
                return enabled ? R.drawable.button_googleplus_like : R.drawable.button_googleplus_like_disabled;
            case "star":
                return enabled ? R.drawable.button_tumblr_like : R.drawable.button_tumblr_like_disabled;
        }
        // Any style outside the four known ones gives 0, which callers must treat as no icon,
        // since 0 is never a valid resource id.
        return 0;
    }

    /**
     * A null share style counts as "retweet"; only "reblog" and "retweet" have icons.
     */
    public static int getShareIconRes(ConfigService configService) {
        String style = (configService.shareIconStyle != null) ? configService.shareIconStyle : "retweet";
        if (style.equals("reblog")) {
            return R.drawable.button_like_default;
        } else if (style.equals("retweet")) {
            return R.drawable.button_like_tumblr;
        }
        // Unknown share styles give 0, the same no-icon value as getLikeIconRes.
        return 0;
    }

    /**
     * The literal sits on the left of equals, so a config with a null id quietly takes the else
     * branch instead of throwing.
     */
    public static int getServiceIconRes(ConfigService configService) {
        if ("twitter".equals(configService.id)) {
            return R.drawable.button_like_share_default;
        } else {
            return R.drawable.flipboard_icon;
        }
    }

    /**
     * Unlike getLikeIconRes this never returns 0: "star" and every unknown style fall through to
     * the last drawable.
     */
    public static int getLikeIconDefaultRes(ConfigService configService) {
        String style = (configService.likeIconStyle != null) ? configService.likeIconStyle : "thumbsUp";
        switch (style) {
            case "heart":
                return R.drawable.icon_share_default;
            case "thumbsUp":
                return R.drawable.share_twitter;
            case "plusOne":
                return R.drawable.share_googleplus;
        }
        // Reached by "star", by any style not matched above, and never by a null style, which was
        // already turned into "thumbsUp".
        return R.drawable.share_flickr;
    }

    /**
     * Chooses between two reply icons by the config id alone; a null id picks the second one.
     */
    public static int getReplyIconRes(ConfigService configService) {
        if ("twitter".equals(configService.id)) {
            return R.drawable.share_tumblr;
        } else {
            return R.drawable.share_facebook;
        }
    }

    /**
     * Only "reblog" selects the first icon; a null style becomes "retweet" and, like every other
     * value, gets the second.
     */
    public static int getRepostIconRes(ConfigService configService) {
        String style = (configService.shareIconStyle != null) ? configService.shareIconStyle : "retweet";
        if ("reblog".equals(style)) {
            return R.drawable.share_linkedin;
        } else {
            return R.drawable.share_pinterest;
        }
    }

    /**
     * A fixed icon that does not depend on any service configuration.
     */
    public static int getDefaultIconRes() {
        return R.drawable.share_weibo;
    }

    /**
     * Builds the detail-screen intent and puts the page address in the "detail_open_url" extra,
     * which the detail screen reads to load the page.
     */
    public static void openUrlInDetail(Context context, String url, String navFrom) {
        Intent intent = ActivityUtil.getDetailIntent(context, null, navFrom, true, false, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    /**
     * Same intent as openUrlInDetail, but with no navigation source and with the wide viewport
     * turned off.
     */
    public static void openUrlInDetailForResult(Activity activity, String url) {
        Intent intent = ActivityUtil.getDetailIntent(activity, null, null, true, false, null);
        intent.putExtra("detail_open_url", url);
        intent.putExtra("use_wide_viewport", false);
        // Request code 101 is the same one FlURLSpan uses, so the caller's onActivityResult sees
        // both kinds of launch under one code.
        activity.startActivityForResult(intent, 101);
    }

    /**
     * The cast holds only because every FLTextIntf implementation is a View; any other
     * implementation would throw ClassCastException here.
     */
    public static void applyStyle(FLTextIntf view, int fontType) {
        AndroidUtil.setFontStyle((View) view, fontType);
    }

    /**
     * Tints the icon white when exclusiveColor is set and black otherwise, with brand red as the
     * disabled colour in both cases.
     */
    public static void styleChameleonImageView(FLChameleonImageView imageView, boolean exclusiveColor, boolean checked) {
        int resId;
        if (exclusiveColor) {
            resId = R.color.white;
        } else {
            resId = R.color.black;
        }
        int iconColor = ContextCompat.getColor(imageView.getContext(), resId);
        int iconDisabledColor = ContextCompat.getColor(imageView.getContext(), R.color.brand_red);
        // All of the tint fields must be set before updateTint, which reads them; setChecked runs
        // last so the checked state is drawn with the new tint.
        imageView.defaultColor = iconColor;
        imageView.tintDefault = true;
        imageView.disabledColor = iconDisabledColor;
        imageView.tintPressed = false;
        imageView.tintChecked = false;
        imageView.updateTint();
        imageView.setChecked(checked);
    }

    /**
     * True for English, or for any locale whose translated warning text differs from the English
     * sentence. It is false only for a non-English locale that still falls back to the
     * untranslated English string.
     */
    public static boolean shouldShowAttachmentWarning() {
        Context context = FlipboardApplication.instance;
        String attachmentWarning = context.getString(R.string.compose_attachment_warning);
        return (Locale.getDefault().getLanguage().equals("en")) || !attachmentWarning.equals("All text and attachments will be removed.");
    }

    /*
     * True for an Arabic locale on a device that is not a tablet.
     */
    public static boolean isRtlLayoutNeeded() {
        return isArabicLocale() && !FlipboardApplication.instance.isTablet2();
    }

    /*
     * True for an Arabic locale on a device that is not a tablet.
     */
    public static boolean isRtlLayoutRequired() {
        return isArabicLocale() && !FlipboardApplication.instance.isTablet2();
    }

    /**
     * Language codes from Locale are lower case, so an Arabic locale reports "ar" whatever its
     * region, e.g. both ar_EG and ar_SA match.
     */
    private static boolean isArabicLocale() {
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    /** Whether the layout runs right to left (see {@link #isRtlLayoutRequired()}). */
    public static boolean isRtl() {
        return isRtlLayoutRequired();
    }

    /** Tells the other Flipboard apps on the device that the user signed out of a service. */
    public static void signOutOfService(String uid, Context context, String serviceId, boolean signout) {
        // The tuuid is read from FlipboardManager rather than passed in. Because signout is passed
        // straight through, a sign-out is broadcast even when no tokens are stored.
        broadcastUserSync(uid, FlipboardManager.getTuuid(), serviceId, signout);
    }

    /**
     * Either starts a token fetch or broadcasts the user change, never both in one call. After a
     * successful fetch, the callback here only logs; it does not broadcast.
     */
    public static void broadcastUserSync(String uid, String tuuid, String serviceId, boolean signout) {
        String accessToken = FlipboardManager.getAccessToken();
        String refreshToken = FlipboardManager.getRefreshToken();
        // Both tokens must be present; a single missing token counts as no valid token.
        boolean validToken = ((refreshToken != null) && (accessToken != null));
        // Without both tokens, fetch them from flap instead of broadcasting, unless signing out.
        if (!validToken && !signout) {
            // A null uid or "0" means there is no signed-in user, so there is nothing to fetch for
            // and the call does nothing.
            if (uid != null && !uid.equals("0")) {
                Log.log(Log.Level.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", uid);
                FlipboardManager.INSTANCE.fetchApiToken(new Flap.TypedResultObserver() {
                    @Override
                    public void notifySuccess(Object result) {
                        Log.log(Log.Level.DEBUG, "Successfully fetched api accesstoken from flap");
                    }

                    @Override
                    public void notifyFailure(String message) {
                        Log.log(Log.Level.ERROR, "Failed to fetch api accesstoken from flap: %s", message);
                    }
                });
            }
        } else {
            // Reached when both tokens exist, or when signing out; in a sign-out without tokens
            // the two token extras are sent as null.
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", uid);
            intent.putExtra("tuuid", tuuid);
            intent.putExtra("service_name", serviceId);
            // Action id 0 marks a sign-out and 1 a sign-in or other change.
            intent.putExtra("sstream.api.action.id", signout ? 0 : 1);
            // Without this flag the platform skips packages in the stopped state, such as apps
            // installed but never launched, so they would miss the change.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // push token to sync
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);

            // The same intent object is reused: setPackage overwrites the target each pass, and
            // every other extra stays as it is.
            for (String pkgName : syncPackageNames) {
                intent.setPackage(pkgName);

                // The receiver must hold the named permission to get the broadcast; the tokens go
                // to the log only after Log.maskString.
                FlipboardApplication.instance.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                Log.log(Log.Level.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s] " +
                                " [service: %s] " +
                                " [logout: %s] " +
                                "[accessToken: %s]  [refreshToken: %s]", pkgName, uid, serviceId, signout,
                        Log.maskString(6, accessToken),
                        Log.maskString(6, refreshToken)
                );
            }
        }
    }


    /**
     * Check if any boxer related package is installed.
     *
     * @return if any boxer related package has been installed
     */
    public static boolean hasBoxerPackageInstalled() {
        // Any failure while listing packages is caught and reported as false, the same answer as
        // when nothing is installed.
        try {
            PackageManager pm = FlipboardApplication.instance.getApplicationContext().getPackageManager();
            // Compares every installed package against each boxer name and returns at the first
            // match, so the cost is installed packages times three.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                for (String packageName : boxerPackageNames) {
                    if (packageInfo.packageName.equals(packageName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Track the creation of a magazine.
     */
    public static void trackMagazineUsage(Magazine magazine, String nav_from_mag_domain) {
        // Sends one create event in the magazine category, built up field by field on the same
        // UsageEvent.
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String stripedRemoteid = magazine.getAuthStrippedRemoteId();
        // Only default magazines get a type value, formed as "default_" plus the title; e.g. a
        // default magazine titled "Travel" gets "default_Travel".
        if (magazine.magazineIsDefault) {
            String value = AndroidUtil.concat("default_", magazine.title);
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, value);
        }
        // A visible magazine is reported as public and any other magazine as private.
        usageEvent
                .set(UsageEvent.CommonEventData.magazine_id, stripedRemoteid)
                .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
                .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.nav_from, nav_from_mag_domain)
                .submit();
    }

    /**
     * Reduce the size of the given image if it is larger than the target number of pixels.
     * Create the scaled image in a new file. If it doesn't need to be scaled, returns the given path.
     *
     * @return - path to the new file if it was scaled, path to the old file if it wasn't scaled
     * @throws IOException
     */
    public static String downscaleImage(Context context, String path, int targetPixels) throws IOException {
        // First pass reads only the image size; no pixel memory is allocated for it.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The product and the quotient are computed in int before widening to double. For example,
        // 4000 x 3000 against 1,000,000 target pixels gives a scale of 12.
        double scale = options.outWidth * options.outHeight / targetPixels;
        // With a scale of 1 or below the original path is returned untouched and no file is
        // written.
        if (scale > 1) {
            Bitmap origImage = BitmapFactory.decodeFile(path);
            ExifInterface exif = new ExifInterface(path);
            // Each side is divided by the square root, so the pixel count drops by the whole
            // scale. With a scale of 12 the root is about 3.464, and 4000 x 3000 becomes 1154 x
            // 866, just under a million pixels.
            double sqrt = Math.sqrt(scale);
            Bitmap scaledImage = Bitmap.createScaledBitmap(origImage, (int) (options.outWidth / sqrt), (int) (options.outHeight / sqrt), true);
            // The full-size bitmap is recycled as soon as the scaled copy exists, so two large
            // bitmaps are held only briefly.
            origImage.recycle();
            // EXIF is read from the source file before scaling and passed on, since the newly
            // compressed JPEG carries none of the original metadata.
            path = saveShareImage(context, scaledImage, exif);
        }
        return path;
    }


    /**
     * Gets the actual filepath from the Uri of an image
     */
    public static String getImagePathFromUri(Uri imageUri, Activity activity) {
        // Stays null when the URI is null, when the query finds no rows, or when every way of
        // getting a file fails.
        String path = null;
        try {
            if (imageUri != null) {
                String uriString = imageUri.toString();
                // URIs under the com.android.gallery3d provider are rewritten to the
                // com.google.android.gallery3d authority before they are queried.
                if (uriString.startsWith("content://com.android.gallery3d.provider")) {
                    // use the com.google provider, not the com.android provider.
                    uriString = uriString.replace("com.android.gallery3d", "com.google.android.gallery3d");
                    imageUri = Uri.parse(uriString);
                }
                String[] projection = {MediaStore.Images.Media.DATA};
                // Asks the media provider for the DATA column, which holds the file path of the
                // image.
                Cursor cursor = activity.managedQuery(imageUri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    // An empty cursor returns null straight away, without trying the stream
                    // fallback below.
                    if (cursor.getCount() == 0) {
                        return path;
                    }
                    path = cursor.getString(column_index);
                } else {
                    path = imageUri.getPath();
                }
                // A null path here comes from a null DATA value, or from a URI that has no path.
                // The image is then decoded from the content stream and copied into the cache
                // file.
                if (path == null) {
                    // No file path; decode the content stream and save it.
                    try {
                        InputStream inputStream = activity.getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap != null) {
                            // A stream that does not decode to a bitmap leaves the path null.
                            path = saveShareImage(activity, bitmap, null);
                        }
                    } catch (IOException e) {
                        Log.main.warn("Error sharing image to somewhere else, %s", e);
                        path = null;
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, for example a missing DATA column, is only printed; the method
            // returns whatever path it had found before the error.
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Saves the image as a JPEG in the cache directory, copying the given EXIF attributes if any.
     */
    @SuppressLint("InlinedApi")
    private static String saveShareImage(Context context, Bitmap image, ExifInterface exif) throws IOException {
        // Everything is written to one fixed file in the app cache directory, so each call
        // overwrites the image from the previous call and every earlier returned path now shows
        // the new image.
        File tempFile = context.getCacheDir();
        StringBuilder path = new StringBuilder(tempFile.getAbsolutePath());
        // Adds a separator only when the cache path does not already end in one.
        if (path.charAt(path.length() - 1) != '/') {
            path.append("/");
        }

       path.append("share_image.jpg");
        File fout = new File(path.toString());
        // The old file is deleted and a new empty one created before writing, so no bytes from a
        // longer earlier image remain.
        fout.delete();
        fout.createNewFile();
        saveBitmapAsJpeg(image, fout);
        // The bitmap is recycled here, so callers must not use it after passing it in.
        image.recycle();

        // Tags are copied after the JPEG is written, because ExifInterface edits a file that
        // already exists on disk.
        if (exif != null) {
            ExifInterface newExif = new ExifInterface(fout.getAbsolutePath());
            List<String> attributes = new ArrayList<String>();
            attributes.add(ExifInterface.TAG_F_NUMBER);
            attributes.add(ExifInterface.TAG_EXPOSURE_TIME);
            attributes.add(ExifInterface.TAG_ISO_SPEED_RATINGS);
            attributes.add(ExifInterface.TAG_GPS_ALTITUDE);
            attributes.add(ExifInterface.TAG_GPS_ALTITUDE_REF);
            attributes.add(ExifInterface.TAG_DATETIME);
            attributes.add(ExifInterface.TAG_FLASH);
            attributes.add(ExifInterface.TAG_FOCAL_LENGTH);
            attributes.add(ExifInterface.TAG_GPS_DATESTAMP);
            attributes.add(ExifInterface.TAG_GPS_LATITUDE);
            attributes.add(ExifInterface.TAG_GPS_LATITUDE_REF);
            attributes.add(ExifInterface.TAG_GPS_LONGITUDE);
            attributes.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
            attributes.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);
            attributes.add(ExifInterface.TAG_GPS_TIMESTAMP);
            attributes.add(ExifInterface.TAG_IMAGE_LENGTH);
            attributes.add(ExifInterface.TAG_IMAGE_WIDTH);
            attributes.add(ExifInterface.TAG_MAKE);
            attributes.add(ExifInterface.TAG_MODEL);
            attributes.add(ExifInterface.TAG_ORIENTATION);
            attributes.add(ExifInterface.TAG_WHITE_BALANCE);
            copyExifAttributes(exif, newExif, attributes);
        }
        return fout.getAbsolutePath();
    }

    /**
     * Copies only the listed tags that the source file actually has; absent tags are skipped
     * rather than written as empty.
     */
    private static void copyExifAttributes(ExifInterface oldExif, ExifInterface newExif, List<String> attributes) throws IOException {
        for (String attrib : attributes) {
            String attr = oldExif.getAttribute(attrib);
            if (attr != null) {
                newExif.setAttribute(attrib, attr);
            }
        }
        // Nothing reaches the file until saveAttributes, which rewrites it once with every copied
        // tag.
        newExif.saveAttributes();
    }

    /** The email of the device's Google account, to prefill a sign-in form; null when there is none. */
    public static String getDefaultEmail(Context context) {
        // Delegates to getGoogleAccountEmail, so it is null when no account name holds an email
        // address.
        return getGoogleAccountEmail(context);
    }

    public static String getDeviceEmail(Context context) {
        return getGoogleAccountEmail(context);
    }

    /** The file path of an image picked by its content URI (see {@link #getImagePathFromUri}). */
    public static String getPathFromUri(Uri uri, Activity activity) {
        return getImagePathFromUri(uri, activity);
    }

    /** Opens a web page in the app's detail view. */
    public static void openUrl(Context context, String url) {
        openUrlInDetail(context, url, null);
    }

    /**
     * Forwards to AndroidUtil.setVisibility.
     */
    public static void setVisibility(View view, int visibility) {
        AndroidUtil.setVisibility(view, visibility);
    }

    /** The same for a text view known by its text interface (the views that implement it are all views). */
    public static void setVisibility(flipboard.gui.FLTextIntf view, int visibility) {
        AndroidUtil.setVisibility((View) view, visibility);
    }

    /** Tints an action icon for the background it sits on (see {@link #styleChameleonImageView}). */
    public static void applyIconTint(FLChameleonImageView imageView, boolean onLightBackground, boolean checked) {
        styleChameleonImageView(imageView, onLightBackground, checked);
    }

    /**
     * Invokes the callback on the nearest ancestor of the view that is of the given type, if there is one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> void withParentOfType(View view, Class<T> viewClass, Callback<T> callback) {
        // Hands the first ancestor of that class to the callback, and does nothing when there is
        // none.
        T parent = AndroidUtil.findParentOfType(view, viewClass);
        if (parent != null) {
            callback.onResult(parent);
        }
    }

    /**
     * Returns the first address found, scanning accounts of type com.google in the order
     * AccountManager lists them.
     */
    public static String getGoogleAccountEmail(Context context) {
        String email = null;

        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account account : accounts) {
                String possibleEmail = account.name;
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                Matcher matcher = emailPattern.matcher(possibleEmail);

                // find matches an address anywhere inside the account name, and only the matched
                // part is kept.
                if (matcher.find()) {
                    email = matcher.group();
                    break;
                }
            }
        } catch (Throwable t) {
            // failures are only logged
            Log.main.debugException(t);
        }
        // Any Throwable, for example a denied account permission, is logged and the method returns
        // null.
        return email;
    }

    /**
     * Recurse through a view hierarchy and invoke the given callback on each view of the given type.
     */
    public static <T extends View> void forEachChildOfType(ViewGroup view, Class<T> viewClass, Callback<T> callback) {
        // Depth-first and pre-order: each child is tested before its own children. The root passed
        // in is never tested itself.
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            if (viewClass.isInstance(child)) {
                callback.onResult((T) child);
            }
            // A matching ViewGroup is both reported and searched, so nested matches are all
            // reported as well.
            if (child instanceof ViewGroup) {
                forEachChildOfType((ViewGroup) child, viewClass, callback);
            }
        }
    }

    /**
     * Walk up the view hierarchy and invoke the given callback on the first view of the given type encountered.
     */
    public static <T extends View> void forEachAncestorOfType(View view, Class<T> viewClass, Callback<T> callback) {
        // Starts from the view's parent, never the view itself, and stops after the first match.
        if (view == null) {
            return;
        }

        View current = view;
        while (true) {
            // The topmost view's parent is not a View, so reaching it ends the walk without
            // calling back.
            if (!(current.getParent() instanceof View)) {
                return;
            }
            View next = (View) current.getParent();
            // Only the nearest matching ancestor reaches the callback; ancestors higher up are
            // never visited.
            if (viewClass.isInstance(next)) {
                callback.onResult((T) next);
                return;
            }
            if (!(next instanceof ViewGroup)) {
                return;
            }
            current = next;
        }
    }

    /**
     * Three levels, ordered by ordinal from least to most severe.
     */
    public enum ErrorSeverity {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Link span that opens its URL inside the app's detail screen rather than handing it to the
     * system.
     */
    public static class FlURLSpan extends URLSpan {
        /**
         * Final and null, so every link opened through this span has no navigation source.
         */
        private final String navFrom = null;

        public FlURLSpan(String url) {
            super(url);
        }

        /**
         * Opens the link in a detail view of the hosting FlipboardActivity.
         */
        @Override
        public void onClick(View widget) {
            // The widget's context must be a FlipboardActivity; any other context throws
            // ClassCastException at the cast below.
            Intent intent = ActivityUtil.getDetailIntent(widget.getContext(),
                    null, null, true,
                    false /* fromNotification */, navFrom);
            intent.putExtra("detail_open_url", getURL());
            ((FlipboardActivity) widget.getContext()).startActivityForResult(intent, 101);
        }
    }

    /**
     * Sets the html text on the TextView and replaces each URLSpan with a FlURLSpan so that links open in a detail view.
     *
     * @param text to set. It will be used to set the first argument of textView.setText()
     */
    public static void setHtmlTextWithLinks(TextView textView, String text) {
        // Parses the HTML first; the plain parsed text is shown even if no link is found.
        Spanned sequence = Html.fromHtml(text);
        textView.setText(sequence);

        if (sequence.length() > 0) {
            // Empty text skips the link pass entirely, since the range end would be -1.
            URLSpan[] spans = sequence.getSpans(0, sequence.length()-1, URLSpan.class);
            if (spans.length > 0) {
                for (URLSpan span : spans) {
                    int start = sequence.getSpanStart(span);
                    int end = sequence.getSpanEnd(span);
                    FlURLSpan flURLSpan = new FlURLSpan(span.getURL());
                    // Each pass copies the text currently on the view, so spans replaced in
                    // earlier passes stay. The offsets from the parsed sequence still hold because
                    // the characters never change.
                    SpannableString spannableString = new SpannableString(textView.getText());
                    spannableString.removeSpan(span);
                    spannableString.setSpan(flURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableString);
                }
                // Set only when there was at least one link; without it the spans would draw but
                // clicks would not reach them.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Replaces all URLSpan in the given spannable string with UnderlineSpan.
     */
    public static Spanned replaceUrlSpansWithUnderline(Spanned text) {
        // With no links the same object is returned, and nothing is copied.
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        if (spans.length > 0) {
            SpannableString spannable = new SpannableString(text);
            for (URLSpan span : spans) {
                spannable.setSpan(
                        new UnderlineSpan(),
                        spannable.getSpanStart(span),
                        spannable.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The span's start and end are read while it is still attached, and it is removed
                // only after the underline takes its exact range.
                spannable.removeSpan(span);
            }
            return spannable;
        }
        return text;
    }

    /**
     * Given a View and a Rect, generate a Move animation that will transition the View to the rect over 'durationMs' milliseconds, with relative
     * start and end x,y values.
     */
    public static void moveViewToRect(View v, Rect toRect, int durationMs, Rect relativeTo) {
        moveViewToRectAndRun(v, toRect, durationMs, relativeTo, null);
    }

    /**
     * Already at the target's left and top: the view is laid out at once, so a changed size still
     * applies, and no animation runs.
     */
    public static void moveViewToRectAndRun(View v, Rect toRect, int durationMs, Rect relativeTo, Runnable runAfterMove) {
        int x = v.getLeft();
        int y = v.getTop();
        if (x == toRect.left && y == toRect.top) {
            v.layout(toRect.left, toRect.top, toRect.right, toRect.bottom);
            if (runAfterMove != null) {
                // The follow-up runs through runOnMainThread in this branch, so callers can pass
                // null for no follow-up.
                FlipboardManager.runOnMainThread(runAfterMove);
            }
        } else {
            // Any other start position hands the view, target, reference rect and follow-up to
            // FLAnimation.Move.
            new FLAnimation.Move(v, durationMs, toRect, relativeTo, runAfterMove);
        }
    }

    /**
     * Flushes the Load disk cache first, then waits on the Download cache, in that order.
     */
    public static void startLoadAndDownload() {
        Load.flushDiskCache();
        Download.awaitCache();
    }

    /** Checks that a step (named for the report) runs on the UI thread. */
    public static void checkpoint(String name) {
        checkUIThread(name);
    }

    /**
     * Off the main thread it reports a non-fatal crash with no extra info and then returns; it
     * never throws to the caller.
     */
    public static void checkUIThread(String errorMsg) {
        if (!AndroidUtil.checkMainThread(errorMsg)) {
            RuntimeException exception = new RuntimeException("checkUIThread failed");
            ErrorSeverity severity = ErrorSeverity.WARNING;
            reportCrash(exception, null);
        }
    }

    /**
     * Tries three sources in order and stops at the first non-null target: the TOC item, the
     * section's meta, then the user's magazine with the TOC section's remote id.
     */
    public static String getMagazineTargetFor(Section section, FeedItem sectionTocItem) {
        String magazineTarget = null;
        if (sectionTocItem != null) {
            magazineTarget = sectionTocItem.getMagazineTarget();
        }
        // The section must be non-null; the last two steps run only when it has a TOC section.
        if (magazineTarget == null && section.tocSection != null) {
            magazineTarget = section.getMeta2().getMagazineTarget();
        }
        if (magazineTarget == null && section.tocSection != null) {
            Magazine magazine = FlipboardManager.INSTANCE.getUser().getMagazineByRemoteId(section.tocSection.getRemoteid());
            if (magazine != null) {
                magazineTarget = magazine.magazineTarget;
            }
        }
        return magazineTarget;
    }

    /**
     * Converts a Bitmap to a JPEG file and saves it to the disk.
     * @param image - bitmap image to save
     * @param fout - file to save image on.
     */
    public static void saveBitmapAsJpeg(Bitmap image, File fout) {
        // Compression or file errors are logged and swallowed, so a caller such as saveShareImage
        // learns of a failed write only from the file's contents.
        try {
            OutputStream stream = new FileOutputStream(fout);
            try {
                // JPEG at quality 80 out of 100.
                image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            } finally {
                // The stream is closed in finally, so it is released even when compress throws.
                stream.close();
            }
        } catch (IOException e) {
            Log.main.errorException(e);
        }
    }

    /**
     * Posts the section using the Flap post api
     *
     * @param action the action to apply to the item.
     */
    public static void postToMagazine(final FlipboardActivity activity, final Magazine magazine, String targetUrl, String action) {

        // The request targets only this magazine's own target.
        List<String> targetUrls = new ArrayList<>();
        targetUrls.add(magazine.magazineTarget);

        // The request runs on the io scheduler. The map turns a failed result into an exception,
        // so every failure reaches onError, and the binding drops the subscription when the
        // activity is destroyed.
        Observable<String> observable = FlapClient.getNetwork()
                .compose(action, magazine.service, targetUrl, magazine.remoteid, targetUrls, null)
                .subscribeOn(Schedulers.io())
                .map(new Func1<FlapObjectResult<String>, String>() {
                    @Override
                    public String call(FlapObjectResult<String> postResult) {
                        if (postResult.success) {
                            return postResult.result;
                        }
                        throw new RuntimeException("Flap returned false");
                    }
                })
                .compose(BindTransformer.<String>bindUntilActivityDestroy(activity))
                .observeOn(AndroidSchedulers.mainThread());

        // The progress dialog's transformer shows the sending message while the request runs, and
        // the user may cancel it.
        FlipboardActivity.ProgressDialogParams params = activity.createProgressDialogParams().setMessage(R.string.sending);
        params.cancelable = true;
        observable
                .compose(params.<String>transformer())
                .subscribe(new ObserverAdapter<String>() {
                    @Override
                    public void onNext(String result) {
                        String format = activity.getApplicationContext().getString(R.string.flipped_into_magazine_format);
                        FLToast.showSuccessToast(activity, String.format(format, magazine.title));
                        FlipboardManager.INSTANCE.getUser().syncMagazines(true);
                    }

                    @Override
                    public void onCompleted() {
                        // Runs only after a successful stream; the activity finishes with
                        // RESULT_OK, and on error it stays open.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    @Override
                    public void onError(Throwable exception) {
                        String errorText;
                        // The error message depends on connectivity when the error arrives, not on
                        // the error itself: offline text when disconnected, generic text
                        // otherwise.
                        if (!NetworkManager.instance.isConnected()) {
                            errorText = activity.getString(R.string.flip_error_offline);
                        } else {
                            errorText = activity.getString(R.string.flip_error_generic);
                        }
                        activity.getToast().showWithIcon(R.drawable.toast_error, errorText);
                    }
                });
    }

    /**
     * Report a non-fatal exception with optional extra information.
     *
     * @param t     (optional)
     * @param extra (optional) Extra information that you think would help to investigate.
     */
    public static void reportCrash(Throwable t, final String extra) {
        // Saves the exception through the HockeyApp handler for the current thread; the extra
        // string comes back through the listener and may be null.
        ExceptionHandler.saveException(t, Thread.currentThread(),
                new FlCrashListener() {

                    @Override
                    public String getExtraInfo() {
                        return extra;
                    }
                });
    }

    /**
     * Show a snackbar on the given view with the given text resource.
     *
     * @param target   view to show the snackbar on
     * @param context  context used to resolve the background color
     * @param res      text resource to show in the snackbar
     * @param callback (optional) snackbar callback
     */
    public static void showSnackbar(View target, Context context, int res, Snackbar.Callback callback) {
        // Always shown for the long duration with a brand red background.
        Snackbar snackbar = Snackbar.make(target, res, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red));
        // The text view is found by the design library's own id and set in the bold typeface.
        TextView snackText = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        snackText.setTypeface(FlipboardManager.getBoldTypeface());

        // A null callback leaves the snackbar's callback unset.
        if (callback != null) {
            snackbar.setCallback(callback);
        }
        snackbar.show();
    }
}

/*
 * Helpers that turn a library request's category, locale and content type into a section id taken
 * from the cached external feeds file, and that open an item's detail screen in that section.
 * getSectionId is shared with the feed content provider and the messenger service. openLibraryItem
 * adds string parsing on top of it and starts an activity.
 */
package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.service.RemoteWatchedFile;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.Locale;
import java.util.Map;

public class RemoteServiceUtil {
    /**
     * Opens the detail view for itemId and returns true only when an activity was started. The
     * locale string must be a language and a country joined by an underscore, so "en_US" gives
     * Locale("en", "US"). "en" alone has no second part and fails with
     * ArrayIndexOutOfBoundsException. Null parameters, a bad content type name or a missing
     * section for the key each log a warning and return false.
     */
    public static boolean openLibraryItem(Context context, String categoryId, String locale, String contentType, String itemId) {
        Log.log(Log.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", categoryId, contentType, locale, itemId);
        if (categoryId != null && locale != null && contentType != null && itemId != null) {
            try {
                String[] localeParts = locale.split("_");
                Locale localeObject = new Locale(localeParts[0], localeParts[1]);
                FLFeedItemContentProvider.ContentType typeObject = FLFeedItemContentProvider.ContentType.valueOf(contentType);
                String sectionId = getSectionId(categoryId, localeObject, typeObject);
                Log.log(Log.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);
                if (sectionId != null) {
                    Intent intent = ActivityUtil.getDetailIntent(context, itemId, sectionId, false, false, "flipboard_data_lib");
                    context.startActivity(intent);
                    return true;
                }

                Log.log(Log.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", categoryId, locale, contentType, itemId);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.log(Log.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentType, locale);
            }
        } else {
            Log.log(Log.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", categoryId, locale, contentType, itemId);
        }

        return false;
    }

    /**
     * Looks up the section id in the feeds file, or returns null in any of these cases: the
     * category is null or empty, the locale is null, the file is not ready or holds no bytes, or
     * the key is absent. The key uses a lowercase country and type, so category "news",
     * Locale("en", "US") and TEXT give "news_us_text". A locale without a country gives
     * "news_unknown_text", and the language plays no part. contentType must not be null, because
     * toString is called on it.
     */
    public static String getSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
        String id = null;
        if (categoryId != null && categoryId.length() != 0 && locale != null) {
            RemoteWatchedFile file = FlipboardManager.INSTANCE.getRemoteFile("externalLibraryFeeds.json");
            if (!file.ready) {
                Log.log(Log.Level.ERROR, "Get section id null. WatchFile not ready", new Object[0]);
            } else {
                byte[] json = file.readLocalBytes();
                if (json != null) {
                    // The whole file is parsed into a map on every call, and nothing is cached by
                    // this method.
                    Map map = JsonSerializationWrapper.fromBytes(json, Map.class);
                    String country = locale.getCountry().toLowerCase(Locale.US);
                    // Key format: <categoryId>_<country>_<contenttype>
                    String key = categoryId + "_" + (country.length() == 0 ? "unknown" : country) + "_" + contentType.toString().toLowerCase(Locale.US);
                    id = JavaUtil.getString(map, key);
                    Log.log(Log.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", new Object[]{key, id});
                } else {
                    Log.log(Log.Level.ERROR, "Feeds file was supposed to be ready, but it had no data", new Object[0]);
                }
            }
        } else {
            Log.log(Log.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none", new Object[0]);
        }

        return id;
    }
}

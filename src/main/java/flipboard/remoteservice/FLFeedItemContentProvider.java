/*
 * Serves cached feed items to other apps as a read-only cursor. The selection arguments of a query
 * carry the category, language, country and content type. query turns them into a section id
 * through RemoteServiceUtil.getSectionId and reads that section's items from the disk cache. It
 * keeps posts that have text, or audio items that have an audio URL, and writes one row for each
 * kept item through addItemToCursor. update, delete and insert change nothing, and getType answers
 * only for URIs registered in the static block.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import flipboard.io.SectionDataCache;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.List;
import java.util.Locale;

public class FLFeedItemContentProvider extends ContentProvider {
    public static final Log log = Log.getLog("Content provider");
    /**
     * The root URI is given code -1, the same code UriMatcher returns for no match, so getType
     * rejects it like any unregistered URI.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);

    /**
     * Callers pass the constant name as text in the selection arguments, and query parses it with
     * valueOf. The spelling must match exactly, so "AUDIO" works and "audio" does not. The name is
     * also written to the type column of each row.
     */
    public static enum ContentType {
        TEXT,
        AUDIO
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because every query reads from the disk cache.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This column order must match the order of values that addItemToCursor writes. The uri,
        // projection, selection and sortOrder arguments are ignored, so every query returns all
        // eight columns.
        String[] columns = new String[]{BaseColumns._ID, "title", "text", "author", "type", "sourceurl", "pagekey", "time"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // All four selection arguments are required, in this order: category id, language,
        // country, content type name. If any one is missing, the query returns an empty cursor
        // instead of throwing.
        if (selectionArgs == null || selectionArgs.length != 4 || selectionArgs[0] == null || selectionArgs[1] == null || selectionArgs[2] == null || selectionArgs[3] == null) {
            log.warn("Invalid selection parameters - selection parameters are required");
        } else {
            String categoryId = selectionArgs[0];
            String language = selectionArgs[1];
            String country = selectionArgs[2];

            ContentType contentType;
            try {
                // An unknown type name makes valueOf throw, and the caller gets an empty cursor.
                contentType = ContentType.valueOf(selectionArgs[3]);
            } catch (IllegalArgumentException e) {
                Log.main.warnException(e);
                return matrixCursor;
            }

            Locale locale;
            try {
                locale = new Locale(language, country);
            } catch (Exception e) {
                Log.main.warnException(e);
                return matrixCursor;
            }

            // This is null when the feeds file is not ready or has no entry for this category,
            // country and type, and the cursor then stays empty.
            String sectionId = RemoteServiceUtil.getSectionId(categoryId, locale, contentType);
            if (sectionId != null) {
                // A null list, meaning nothing is cached for the section, leaves the cursor empty.
                List<FeedItem> items = SectionDataCache.readItemsFromDisk(sectionId);
                if (items != null) {
                    for (FeedItem item : items) {
                        // Items are filtered by the requested type. An item that is neither a post
                        // for TEXT nor audio for AUDIO is dropped without a warning.
                        if (contentType == ContentType.TEXT && item.isPost()) {
                            // A post is kept if either its full text or its stripped excerpt is
                            // non-null and non-empty.
                            if ((item.getFullText() != null && item.getFullText().length() > 0) || (item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length() > 0)) {
                                addItemToCursor(matrixCursor, item, contentType);
                            } else {
                                log.warn("Text item without text, skipping");
                            }
                        } else if (contentType == ContentType.AUDIO && item.isAudio()) {
                            // An audio item with no URL of its own is replaced by its first inline
                            // item when that item has a URL. The whole row, including id and
                            // title, then comes from the inline item.
                            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                                item = item.getInlineItems().get(0);
                            }

                            if (item.getAudioURL() == null) {
                                log.warn("Audio item without a URL, skipping");
                            } else {
                                addItemToCursor(matrixCursor, item, contentType);
                            }
                        }
                    }
                }
            }
        }

        return matrixCursor;
    }

    /**
     * Writes one row in the column order declared in query. The text column takes the full text
     * whenever it is non-null, otherwise the stripped excerpt. The type column holds the enum
     * name, such as "TEXT", and the creation date is written as its string form.
     */
    private static void addItemToCursor(MatrixCursor matrixCursor, FeedItem item, ContentType contentType) {
        String text = item.getFullText() != null ? item.getFullText() : item.getStrippedExcerptText();
        matrixCursor.addRow(new String[]{item.getId(), item.getStrippedTitle(), text, item.getPublisher(), contentType.name(), item.getSourceURL(), item.getNextPageKey(), String.valueOf(item.getDateCreated())});
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        // The provider is read-only, so nothing changes and zero rows are reported.
        return 0;
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        // Nothing is deleted, and zero is reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Code 1 gives the directory MIME type and code 2 the single-item type. Any other URI
        // throws, including a numbered item path under the debug authority, because that authority
        // is registered only for the collection path.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.flipboard.feeditems";
            case 2:
                return "vnd.android.cursor.item/vnd.flipboard.feeditems";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        // Nothing is stored, and the given URI is handed back unchanged.
        return uri;
    }

    static {
        // Both authorities map the collection path to code 1. Only the first authority also has
        // the feeditems/# item path, where # matches one numeric segment.
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
    }
}

/*
 * Exposes the signed-in user's profile and account tokens to other apps as a cursor with at most
 * one row. query waits for the application to finish initializing, then fills the row from the
 * user and from the account found for the service key. Writes are ignored, and every URI gets the
 * same type.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.app.FlipboardApplication;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

public class UserContentProvider extends ContentProvider {
    /**
     * Maps the "user" path under the registered authority to code 1. Neither query nor getType
     * consults it.
     */
    private static final UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This column order must match the order of the values passed to addRow below. All query
        // arguments are ignored.
        String[] columns = new String[7];
        columns[0] = "username";
        columns[1] = "displayName";
        columns[2] = "avatar";
        columns[3] = "numberOfMagazine";
        columns[4] = "uid";
        columns[5] = "accessToken";
        columns[6] = "refreshToken";
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Waits for application initialization before the manager and user are read.
        FlipboardApplication.waitForInit();
        if (FlipboardManager.INSTANCE != null) {
            User user = FlipboardManager.INSTANCE.getUser();
            // Zero rows are returned when the manager or user is absent, no one is logged in, or
            // no account exists for the service key, so callers must handle an empty cursor.
            if (user != null && user.isLoggedIn()) {
                Account account = user.getAccountForService("flipboard");
                if (account != null) {
                    // Counts every magazine the user has, and the count is sent as a string.
                    int numberOfMagazine = user.getAllMagazines().size();
                    matrixCursor.addRow(new String[]{
                            account.userService.screenname,
                            account.getName(),
                            account.userService.getProfileImage(),
                            String.valueOf(numberOfMagazine),
                            String.valueOf(user.uid),
                            account.meta.accessToken,
                            account.meta.refreshToken});
                }
            }
        }
        return matrixCursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same fixed string for any URI, whether it matches or not.
        return "user";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        // Nothing is stored, and the given URI is returned.
        return uri;
    }

    static {
        (uriMatcher = new UriMatcher(-1)).addURI("flipboard.auth", "user", 1);
    }
}

/*
 * Base for per-table database helpers. Subclasses hold a tableName and database, run query to load
 * a cursor, read the current row's columns by name, and call closeCursor before the next query.
 * Inserts, updates and deletes target tableName and report failures through logging or return
 * values.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.toolbox.Format;
import flipboard.util.Log;

import java.util.HashMap;

public abstract class DatabaseHandler {

    protected String tableName;

    protected SQLiteDatabase database;
    protected Cursor cursor;

    /**
     * Maps column names to cursor indexes; created on first lookup and filled one name at a time.
     */
    private HashMap<String, Integer> columnIndexCache;

    /**
     * Returns the new row id. A failed insert (negative id) is logged and that value is still
     * returned, and an id beyond int range throws.
     */
    protected final int insert(ContentValues values) {
        long row = database.insert(tableName, null, values);
        if (row < 0) {
            Log.main.error("FAILED TO INSERT ROW: table=%s, values=%s", tableName, values);
        }
        if (row > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(Format.format("row id too larger for int: %d", row));
        }
        return (int)row;
    }

    protected abstract void prepareQuery();

    protected final void query(String sql, String... args) {
        setCursor(database.rawQuery(sql, args));
    }

    /**
     * Queries sqlite_master with the name as a bound parameter and closes that cursor before
     * returning.
     */
    protected final boolean tableExists(String table) {
        boolean exists = false;
        Cursor tableQuery = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
        exists = tableQuery.getCount() > 0;
        tableQuery.close();
        return exists;
    }

    private int getColumnIndex(String columnName) {
        if (columnIndexCache == null) {
            // A load factor of 2 lets the map hold 20 entries before it grows.
            columnIndexCache = new HashMap<>(10, 2);
        }
        Integer columnIndex = columnIndexCache.get(columnName);
        if (columnIndex == null) {
            columnIndex = cursor.getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, columnIndex);
        }
        return columnIndex;
    }

    public final String getString(String column) {
        // A NULL column yields null here, 0 from getInt and false from getBoolean.
        return cursor.isNull(getColumnIndex(column)) ? null : cursor.getString(getColumnIndex(column));
    }

    public final int getInt(String column) {
        return cursor.isNull(getColumnIndex(column)) ? 0 : cursor.getInt(getColumnIndex(column));
    }

    public final byte[] getBlob(String column) {
        return cursor.isNull(getColumnIndex(column)) ? null : cursor.getBlob(getColumnIndex(column));
    }

    public final boolean getBoolean(String column) {
        // Only a stored 1 counts as true; 2 or NULL give false.
        return getInt(column) == 1;
    }

    protected final boolean update(ContentValues values, String whereClause, String[] whereArgs) {
        // True only when exactly one row changed; zero or several give false.
        if (database.update(tableName, values, whereClause, whereArgs) == 1) {
            return true;
        }
        return false;
    }

    protected final boolean deleteSingleRow(String whereClause, String[] whereArgs) {
        // Zero or several deleted rows both log and return false, though the rows are still
        // deleted.
        if (database.delete(tableName, whereClause, whereArgs) != 1) {
            Log.main.error("FAILED TO DELETE ROW: table=%s, where=%s", tableName, whereClause);
            return false;
        }
        return true;
    }

    protected final int deleteRows(String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }

    final void closeCursor() {
        if (cursor != null) {
            cursor.close();
            this.setCursor(null);
        }
    }

    private void setCursor(Cursor cursor) {
        // Logs when a live cursor is replaced by another; passing null, as closeCursor does,
        // clears it without logging.
        if (this.cursor != null && cursor != null) {
            Log.main.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }
}

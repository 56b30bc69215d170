/*
 * Holds one record's metadata map, read from the metadata blob of the row's table on the first
 * getMetaData call and decoded from JSON by setMetaDataBytes. Once loaded, the same map is
 * returned on later calls; toString never loads it, while equals loads both sides before
 * comparing.
 */
package flipboard.service;

import android.support.v4.util.ArrayMap;

import flipboard.json.JsonSerializationWrapper;
import flipboard.toolbox.Format;
import flipboard.util.Log;

import java.util.Map;

/**
 * Lazily-loaded meta data for a record.
 */
public class MetaData {
    static final Log log = FlipboardManager.getLog();

    DatabaseRow row;
    /**
     * Null means not loaded yet; getMetaData and toString both test for it.
     */
    Map<String, Object> metaData;

    public MetaData(DatabaseRow row) {
        this.row = row;
    }

    public final Map<String, Object> getMetaData() {
        // The query runs in the table chosen by the row key and matches id to the row id as a
        // string; no matching row, an exception or a null decode all fall through to the empty-map
        // fallback below.
        if (metaData == null) {
            // Lazy-load the meta data
            FlipboardManager.INSTANCE.runInTable(row.getRowKey(), new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    try {
                        query(Format.format("select metadata from %s where id=?", tableName), String.valueOf(row.getRowId()));
                        if (cursor.moveToNext()) {
                            setMetaDataBytes(getBlob("metaData"));
                        }
                    } catch (Exception e) {
                        log.warn("Unexpected exception: %s loading %s.%d.metadata", e, tableName, row.getRowId());
                    }

                    // If we didn't find the meta data in the database, instantiate an
                    // empty meta data representation
                    if (metaData == null) {
                        metaData = new ArrayMap<>();
                    }
                }
            });
        }

        return metaData;
    }

    /**
     * Null bytes give an empty map rather than null, so a later getMetaData will not query the
     * database again.
     */
    public final void setMetaDataBytes(byte[] metaDataBytes) {
        if (metaDataBytes != null) {
            metaData = JsonSerializationWrapper.fromBytes(metaDataBytes, Map.class);
        } else {
            metaData = new ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetaData)) {
            return false;
        }

        MetaData other = (MetaData) obj;
        // Comparing through getMetaData can run a database query for either object that is not
        // loaded yet.
        return getMetaData().equals(other.getMetaData());
    }

    @Override
    public String toString() {
        if (metaData == null) {
            return "<not loaded>";
        } else {
            return JsonSerializationWrapper.toJson(this.metaData);
        }
    }
}

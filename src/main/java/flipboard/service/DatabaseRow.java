/*
 * Interface for a stored row that exposes its integer row id and string key.
 */
package flipboard.service;

public interface DatabaseRow {
    public int getRowId();
    public String getRowKey();
}

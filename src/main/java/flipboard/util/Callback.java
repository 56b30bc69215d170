package flipboard.util;

/**
 * Receives one result of an operation.
 */
public interface Callback<T> {
    void onResult(T result);
}

/*
 * Mutable running totals of bytes sent, bytes received and requests made.
 */
package flipboard.io

data class ByteCounts(
        var upload: Long = 0L,
        var download: Long = 0L,
        var requestCount: Long = 0
)

/*
 * Stops the running Android method trace and shows a long toast on the application context saying
 * it is done.
 */
package flipboard.app

import android.os.Debug
import android.widget.Toast

internal object StartupTraceStopRunnable : Runnable {
    override fun run() {
        Debug.stopMethodTracing()
        Toast.makeText(FlipboardApplication.getInstance(), "Trace done!", Toast.LENGTH_LONG).show()
    }
}

/*
 * Handles errors from a File observable by only printing their stack trace.
 */
package flipboard.service

import flipboard.toolbox.rx.ObserverAdapter
import java.io.File

class ConfigSettingsErrorObserver : ObserverAdapter<File>() {

    override fun onError(e: Throwable) {
        e.printStackTrace()
    }
}

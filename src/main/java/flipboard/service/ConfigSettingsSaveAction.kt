/*
 * Ignores each emitted value and writes the shared FlipboardManager.configSetting as JSON to the
 * given file.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import java.io.File
import rx.functions.Action1

class ConfigSettingsSaveAction(private val file: File) : Action1<Any> {

    override fun call(o: Any) {
        JsonSerializationWrapper.writeToFile(FlipboardManager.configSetting, file)
    }
}

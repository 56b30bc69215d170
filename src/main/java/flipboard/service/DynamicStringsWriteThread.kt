/*
 * Once started, this named thread writes the given map as JSON to the file, away from the caller's
 * thread.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import java.io.File

class DynamicStringsWriteThread(private val map: Map<*, *>?, private val file: File, name: String) : Thread(name) {
    override fun run() {
        JsonSerializationWrapper.writeToFile(map, file)
    }
}

/*
 * Picks the dynamic strings for the device locale and hands them to FlipboardManager. A non-local
 * update first tries a per-locale cache file. When that file is missing, fails to parse, or parses
 * to null, the full multi-language data is parsed and one locale's map is chosen by fallback. That
 * map is then written to the cache on a separate thread, and parse IOExceptions are logged and
 * rethrown.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import flipboard.json.JsonSerializationWrapper
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class DynamicStringsFileObserver : RemoteWatchedFile.Observer {

    override fun onUpdate(name: String, data: ByteArray, local: Boolean) {
        try {
            val start = System.currentTimeMillis()
            // Load the dynamic strings only for the locale language and variant
            val locale = Locale.getDefault()
            val langAndCountry = locale.language
            val langAndVariant = locale.toString()

            val backupLocale = FlipboardManager.getBackupLocale(langAndCountry, langAndVariant)
            // For a French-France locale, language is "fr" and toString() is "fr_FR"; the cache
            // file is the watched file's path with "fr_FR" appended directly.
            val localFile = File(FlipboardManager.watchedFiles[name]!!.localFile.absolutePath + langAndVariant)
            var specificLocaleMap: Map<String, Any>? = null
            val typeDescriptor = DynamicStringsMapType()
            // A local update always skips the cache and reads data.
            if (!local && localFile.exists()) {
                // Try the cached strings for the current locale first; if they can't be parsed,
                // the full data is loaded below instead
                FlipboardManager.getLog().info("Only loading the relevant language")
                val ios = FileInputStream(localFile)
                try {
                    specificLocaleMap = JsonSerializationWrapper.fromStreamType(ios, typeDescriptor.type) as Map<String, Any>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    FlipboardUsageManager.sendUsageEvent(UsageEvent.EventAction.unwanted, "loadDynamicStrings_parseFLObject_ArrayIndexOutOfBoundsException")
                    localFile.delete()
                    // Drop the unreadable cache file
                    specificLocaleMap = null
                }

            }
            if (specificLocaleMap == null) {
                FlipboardManager.getLog().info("Have to load all languages this time")
                // If data does not yield a map either, the strings are set to null below.
                val objectMap = JsonSerializationWrapper.fromBytesType(data, typeDescriptor.type) as Map<String, Any>?
                if (objectMap != null) {
                    // Fallback order, e.g. for fr_FR: "fr_FR", then the backup locale, then "en",
                    // and otherwise an empty map with a warning; the empty map is cached too.
                    if (objectMap.containsKey(langAndVariant)) {
                        specificLocaleMap = JavaUtil.getMap(objectMap, langAndVariant)
                    } else if (objectMap.containsKey(backupLocale)) {
                        specificLocaleMap = JavaUtil.getMap(objectMap, backupLocale)
                    } else if (objectMap.containsKey("en")) {
                        specificLocaleMap = JavaUtil.getMap(objectMap, "en")
                    } else {
                        Log.main.warn("unable to find dynamic strings for %s: keys=%s", backupLocale, objectMap.keys)
                        specificLocaleMap = ArrayMap()
                    }

                    // The cache is written off this thread; the current load does not wait for it.
                    DynamicStringsWriteThread(specificLocaleMap, localFile, "write-localized-dynamicstrings").start()
                }
            }
            // Reached on every path that does not throw, even when the map is null.
            FlipboardManager.setDynamicStrings(specificLocaleMap)
            FlipboardManager.getLog().debug("Loading strings took %s ms", System.currentTimeMillis() - start)
        } catch (e: IOException) {
            FlipboardManager.getLog().warn("failed to parse dynamicStrings.json: %-E", e)
            throw e
        }

    }

    override fun onMaintenance(msg: String) {
        FlipboardManager.getLog().warn("fail loading dynamicStrings, maintenance: %s", msg)
    }

    override fun onError(msg: String) {
        FlipboardManager.getLog().warn("fail loading dynamicStrings: %s", msg)
    }
}

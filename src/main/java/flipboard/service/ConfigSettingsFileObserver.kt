/*
 * Turns the config settings file into the app's ConfigSetting and then notifies the app. The
 * settings come from the "_processed" copy of an earlier run, or from the raw JSON map, which is
 * flattened for this idiom and device, converted, and saved as that copy on the IO scheduler.
 * Either way, the same steps then run in order: the refresh flag, push defaults for a user with a
 * valid uid, the loaded hook and the ad-block update. Maintenance marks the manager suppressed; an
 * update or any other error clears that flag.
 */
package flipboard.service

import flipboard.io.AdBlockHelper
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigSetting
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import java.io.File
import java.io.IOException
import rx.Observable

class ConfigSettingsFileObserver : RemoteWatchedFile.Observer {

    override fun onUpdate(name: String, data: ByteArray, local: Boolean) {
        FlipboardManager.setSuppressed(false)
        // The name must belong to a registered watched file, or !! throws; the copy is the local
        // file's path with "_processed" appended.
        val processedFile = File(FlipboardManager.watchedFiles[name]!!.localFile.absolutePath + "_processed")
        var processed = false
        // The saved copy is used only for a non-local update and only if it parses; in every other
        // case the raw data below is processed.
        if (!local && processedFile.exists()) {
            val configSetting = JsonSerializationWrapper.fromFile(processedFile, ConfigSetting::class.java)
            if (configSetting != null) {
                FlipboardManager.setConfigSetting(configSetting)
                processed = true
            }
        }

        if (!processed) {
            // Data that does not parse ends the update with IOException before any setting
            // changes.
            val map = JsonSerializationWrapper.fromBytesType(data, ConfigSettingsMapType().type) as MutableMap<String, Any>?
                ?: throw IOException("Invalid config.json")
            if (map.containsKey("idioms")) {
                val idiomsMap = JavaUtil.getMap(map, "idioms")
                // The keys under the idioms entry for this idiom overwrite top-level keys, e.g.
                // idioms.<idiom>.x replaces x; idioms is removed only when this idiom had an
                // entry.
                if (idiomsMap.containsKey(FlipboardManager.idiom)) {
                    map.putAll(JavaUtil.getMap(idiomsMap, FlipboardManager.idiom))
                    map.remove("idioms")
                }
            }

            val deviceKey: String?
            if (FlipboardManager.isKindleDevice) {
                deviceKey = "kindle"
            } else if (FlipboardManager.isBarnesDevice) {
                deviceKey = "nook"
            } else {
                deviceKey = null
            }

            // Store overrides come from a top-level key literally named "stores.kindle" or
            // "stores.nook" and are merged the same way.
            if (deviceKey != null && map.containsKey("stores.$deviceKey")) {
                val deviceKeyMap = JavaUtil.getMap(map, "stores.$deviceKey")
                map.putAll(deviceKeyMap)
                map.remove("stores")
            }

            // Round-trips the merged map through JSON to get a typed ConfigSetting; if that yields
            // null, the previous setting stays.
            val configSetting = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(map), ConfigSetting::class.java)
            if (configSetting != null) {
                FlipboardManager.setConfigSetting(configSetting)
            }
            Observable.just(processedFile).subscribeOnIo()
                .doOnNext(ConfigSettingsSaveAction(processedFile))
                .subscribe(ConfigSettingsErrorObserver())
        }

        FlipboardManager.markRefreshNeeded()
        if (FlipboardManager.user.hasValidUid()) {
            FlipboardManager.ensurePushDefaults(FlipboardManager.user)
        }
        FlipboardManager.onConfigSettingsLoaded()
        AdBlockHelper.onConfigUpdated(FlipboardManager.configSetting)
    }

    override fun onMaintenance(msg: String) {
        FlipboardManager.setSuppressed(true)
        Log.main.warn("fail loading config, maintenance: %s", msg)
    }

    override fun onError(msg: String) {
        FlipboardManager.setSuppressed(false)
        Log.main.warn("fail loading config: %s", msg)
    }
}

/*
 * Rebuilds the service lookup tables each time the services file loads. The parsed ConfigServices
 * is stored first; when it is null, nothing else changes and the previous maps stay. Otherwise two
 * fresh maps are filled, one from service id and one from content domain suffix, and they are
 * published only once they are complete.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import java.util.concurrent.ConcurrentHashMap

class ConfigServicesFileObserver : RemoteWatchedFile.Observer {

    override fun onUpdate(name: String, data: ByteArray, local: Boolean) {
        val want = ConcurrentHashMap<String, ConfigService>()
        val domains = ConcurrentHashMap<String, ConfigService>()

        FlipboardManager.setServicesConfig(JsonSerializationWrapper.fromBytes(data, ConfigServices::class.java))
        FlipboardManager.servicesConfig?.let { configServices ->
            FlipboardManager.servicesConfig?.let {
                for (service in configServices.services) {
                    service.fromServer = true
                    // Only these services are marked fromServer. Read-later services are added
                    // later, so a read-later service with the same id replaces this entry.
                    want[service.id] = service
                    service.contentDomainURLs?.let {
                        for (suffix in it) {
                            // When several services claim the same suffix, the last one listed
                            // wins.
                            domains[suffix] = service
                        }
                    }
                }
                configServices.readLaterServices?.let { readList ->
                    for (configService in readList) {
                        want[configService.id] = configService
                    }
                    FlipboardManager.setConfigServiceList(configServices.readLaterServices)
                } ?: FlipboardManager.setConfigServiceList(ArrayList())
                FlipboardManager.setConfigServicesMap(want)
                FlipboardManager.setDomainServicesMap(domains)
            }
        }
    }

    override fun onMaintenance(msg: String) {
        FlipboardManager.getLog().warn("fail loading services, maintenance: %s", msg)
    }

    override fun onError(msg: String) {
        FlipboardManager.getLog().warn("fail loading services: %s", msg)
    }
}

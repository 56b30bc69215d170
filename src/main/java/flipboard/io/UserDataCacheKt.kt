/*
 * Holds the keys and the lazily built persister that UserDataCache uses for favorites and their
 * version.
 */
package flipboard.io

import flipboard.app.FlipboardApplication
import flipboard.json.FlipboardSerializer
import flipboard.toolbox.persist.DiskPersister
import flipboard.toolbox.persist.MemoryBackedPersister
import flipboard.toolbox.persist.Persister
import flipboard.toolbox.persist.Serializer
import java.io.File

val versionKey = "version"

val cacheDirName = "user-data-cache"

/**
 * Built on first use: creates the cache subdirectory and wraps a disk persister in a memory-backed
 * one.
 */
val userPersister: MemoryBackedPersister by lazy {
    val cacheDir = File(FlipboardApplication.instance.cacheDir, cacheDirName)
    cacheDir.mkdir()
    val serializer: Serializer = FlipboardSerializer()
    val diskPersister: Persister = DiskPersister(cacheDir, serializer)
    MemoryBackedPersister.get(diskPersister) as MemoryBackedPersister
}

val favoritesKey = "favorites"

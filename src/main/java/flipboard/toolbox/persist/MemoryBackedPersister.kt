/*
 * Puts a ten-entry LRU memory cache in front of another Persister. Saves update the cache at once
 * and write to the delegate on an AsyncTask. Loads check the cache first, then fall back to the
 * delegate. Remove and clear act on both layers, while loadAll reads only from the delegate.
 */
package flipboard.toolbox.persist

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

/**
 * A [Persister] that relies on a delegate but keeps a bounded (10 max) cache of Objects in memory.
 */
class MemoryBackedPersister private constructor(private val persister: Persister) : Persister {

    companion object {
        fun get(persister: Persister): Persister {
            return MemoryBackedPersister(persister)
        }
    }

    private val cache: LruCache<String, Any> = LruCache(10)

    override fun save(key: String, obj: Any) {
        cache.put(key, obj)
        // The delegate write finishes after save returns, so a load soon afterwards is answered
        // from the cache unless the entry was evicted.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                persister.save(key, obj)
                return null
            }
        }.execute()
    }

    override fun <T> load(key: String, type: Class<T>): T? {
        // A null from the cache counts as a miss. Any non-null result, from either layer, is put
        // back into the cache, which also moves a hit to the most recently used position.
        var obj: Any? = cache.get(key)
        if (obj == null) {
            obj = persister.load(key, type)
        }

        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as T?
    }

    override fun <T> load(key: String, type: Type): T? {
        var obj: Any? = cache.get(key)
        if (obj == null) {
            obj = persister.load(key, type)
        }

        if (obj != null) {
            cache.put(key, obj)
        }
        return obj as T?
    }

    override fun remove(key: String) {
        cache.remove(key)
        persister.remove(key)
    }

    override fun clear() {
        cache.evictAll()
        persister.clear()
    }

    override fun loadAll(): Map<String, Any> {
        return persister.loadAll()
    }

}

package flipboard.toolbox;

import android.util.Log;
import android.util.LruCache;

import java.util.LinkedList;

/**
 * A class that manages a smarter recycling cache than using a simple LruCache
 * and does does not tie itself to the current state of the Android device.
 * It's really a "stash" and (un)"stash" algorithm. 
 */
public class RecycleBin<T> {
	private boolean loggable = false;
	/**
	 * LruCache counts one per key by default, so maxTotal limits the number of keys; evicting a
	 * key drops its whole list.
	 */
	private final LruCache<T, LinkedList<Object>> cache;
	private final int maxPerKey;
	
	public RecycleBin(int maxTotal, int maxPerKey) {
		cache = new LruCache<>(maxTotal);
		this.maxPerKey = maxPerKey;
	}

	/**
	 * Adds the object to the recycle bin with a key as its type type.
	 * 
	 * @return {@code true} this object was added successfully to the recycle
	 *         bin
	 */
	public final boolean addToBin(T key, Object item) {
		// Locking the cache also guards every per-key list.
		synchronized (cache) {
			LinkedList<Object> items = cache.get(key);
			if (items == null) {
				items = new LinkedList<Object>();
				cache.put(key, items);
			}

			// Rejects a full list or an item already held (by equals).
			boolean success = items.size() < maxPerKey && !items.contains(item) && items.add(item);
			
			// Log any items that were added
			if (success) {
				log("[add] Added item: %s to recycle bin, new count: %d", item, items.size());
			}
			
			// The callback runs even when the add was rejected.
			if (item instanceof Recyclable) {
				log("[add] object: %s is a Recyclable, calling onAddToBin callback", item);
				((Recyclable)item).onAddToBin(this);
			}
			
			return success;
		}
	}

	/**
	 * Pulls an object from the recycling bin. The key should be a variable
	 * matching the type of view that is retried.
	 * 
	 * @return the recycled object or {@code null}
	 */
	public final <C> C removeFromBin(T key, Class<C> cls) {
		C item = null;
		if (key != null) {
			synchronized (cache) {
				LinkedList<Object> items = cache.get(key);
				if (items != null && !items.isEmpty()) {
					// The oldest item comes out first.
					Object obj = items.removeFirst();
					
					// Log the item that was removed
					log("[remove] Removed item: %s from recycle bin, new count: %d", obj, items.size());

					if (obj instanceof Recyclable) {
						((Recyclable)obj).onRemoveFromBin(this);
					}
					try {
						// The item has already left the bin, so a failed cast gives null and the
						// item is gone.
						item = cls.cast(obj);
					} catch (ClassCastException cce) {
						// Shouldn't be hit if the implementation is proper
						log("[remove] Invalid cast of object: %s to class: %s", obj, cls);
					}
				}
			}
		}
		return item;
	}
	
	private void log(String format, Object... args) {
		// Formatting only happens when logging is on.
		if (loggable) {
			Log.d("RecycleBin", String.format(format, args));
		}
	}
	
	public interface Recyclable {
		void onAddToBin(RecycleBin recycleBin);
		void onRemoveFromBin(RecycleBin recycleBin);
	}
}

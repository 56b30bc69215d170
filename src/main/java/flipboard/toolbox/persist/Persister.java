package flipboard.toolbox.persist;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Persister interface allows data objects to be saved and retrieved via a
 * simplistic API.
 * <p>
 * An object is saved under a {@code key} using the
 * {@code #save(String, Object)} method. The object can then be retrieved via
 * one of the {@code #load} methods and it's types. If the type does not match,
 * the object could be read as {@code null}.
 */
public interface Persister {
	/**
	 * Stores object under key, replacing what that key held before, so a later load with the same
	 * key finds it.
	 */
	void save(String key, Object object);

	/**
	 * Loads an object from its key identifier.
	 *
	 * @param key the key that contains the saved object
	 * @param type the type of object to attempt to load
	 * @return the loaded object or {@code null} does not exist
	 * @param <T> the type of object to load (and cast)
	 */
	<T> T load(String key, Class<T> type);

	/**
	 * Loads an object from its key identifier. The {@code type} specified here
	 * can be a {@link java.lang.reflect.ParameterizedType}, which can specify
	 * any sub-types for Collections and Maps. This can be handy if you use
	 * field variables from a class, like using {@link java.lang.reflect.Field}
	 * , which will supply the Type for a loading method.
	 *
	 * @param key the key that contains the saved object
	 * @param type the type of object to attempt to load
	 * @param <T> the type of object to load (and cast)
	 * @return the loaded object or {@code null}
	 */
	<T> T load(String key, Type type);

	/**
	 * Returns every stored object mapped by the key it was saved under.
	 */
	Map<String, Object> loadAll();

	/**
	 * Removes an object by key from the cache.
	 *
	 * @param key the key that contains the saved object
	 */
	void remove(String key);

	/**
	 * Convenience method to clear all backing stores of this
	 * {@code #Persister}.
	 */
	void clear();
}

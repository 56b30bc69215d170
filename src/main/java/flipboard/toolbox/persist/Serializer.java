package flipboard.toolbox.persist;

import java.io.File;
import java.lang.reflect.Type;

/**
 * This interface handles the serializing and deserializing of completely
 * cross-platform objects to an on-disk storage system.
 */
public interface Serializer {

	<T> T read(File file, Class<T> klass);

	<T> T read(File file, Type type);

	/**
	 * Whatever is written here must be readable back by read from the same file.
	 */
	void write(File file, Object object);

}

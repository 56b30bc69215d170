/*
 * Stores each object as its own file in one directory, handing all reading and writing to the
 * given Serializer. Every key passes through encodeKey, a UTF-8 URL encoding, before it becomes a
 * file name, so save, load and remove for one key all reach the same file. loadAll works the other
 * way, decoding file names back into keys and reading each file as Object.
 */
package flipboard.toolbox.persist;

import android.support.v4.util.ArrayMap;

import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@code Persister} that stores each object in its own file inside a
 * directory. The files are named with a URL encoding of the key.
 */
public class DiskPersister implements Persister {
	private final File directory;
	private final Serializer serializer;

	public DiskPersister(File directory, Serializer serializer) {
		this.directory = directory;
		this.serializer = serializer;
	}

	@Override
	public final void save(String key, Object object) {
		key = encodeKey(key);

		serializer.write(new File(directory, key), object);
	}

	@Override
	public final <T> T load(String key, Class<T> clazz) {
		key = encodeKey(key);

		return serializer.read(new File(directory, key), clazz);
	}

	@Override
	public final <T> T load(String key, Type type) {
		key = encodeKey(key);

		return serializer.read(new File(directory, key), type);
	}

	@Override
	public final void remove(String key) {
		key = encodeKey(key);

		new File(directory, key).delete();
	}

	private static String encodeKey(String key) {
		try {
			// URL encoding turns characters such as '/' and spaces into escapes, so each key stays
			// a single file name; for example "a/b c" becomes "a%2Fb+c".
			key = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}

	@Override
	public final void clear() {
		// Empties the directory but leaves the directory itself in place, so later saves can still
		// write into it.
		JavaUtil.deleteContents(directory);
	}

	@Override
	public final Map<String, Object> loadAll() {
		File[] files = directory.listFiles();
		List<String> keys = new ArrayList<String>(files.length);
		for (File file : files) {
			try {
				keys.add(HttpUtil.decodeWithCharset(file.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Ignore
			}
		}

		ArrayMap<String, Object> map = new ArrayMap<String, Object>(keys.size());
		for (int i = 0, sz = keys.size(); i < sz; i++) {
			map.put(keys.get(i), serializer.read(files[i], Object.class));
		}
		return map;
	}
}

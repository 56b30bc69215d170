/*
 * Persists objects as JSON files through JsonSerializationWrapper. Both reads return null when the
 * file doesn't exist, and read and write failures are printed there rather than thrown.
 */
package flipboard.json;

import flipboard.toolbox.persist.Serializer;

import java.io.File;
import java.lang.reflect.Type;

public class FlipboardSerializer implements Serializer {

    @Override
    public final void write(File file, Object object) {
        JsonSerializationWrapper.writeToFile(object, file);
    }

    @Override
    public final <T> T read(File file, Class<T> type) {
        return file.exists() ? JsonSerializationWrapper.fromFile(file, type) : null;
    }

    @Override
    public final <T> T read(File file, Type type) {
        return file.exists() ? JsonSerializationWrapper.fromFileType(file, type) : null;
    }
}

/*
 * Wraps a single shared Gson built by registerAdapters, and every other method uses it, so
 * registerAdapters must run first. Most readers and writers catch any Throwable, print it and
 * return null, an empty list or nothing, so callers detect failure by the result; fromBytesType
 * lets errors propagate instead. Types passed to registerAdapters are handled by
 * PreserveUnknownElementsAdapter, which round-trips JSON keys through toMap and a second Gson that
 * lacks those adapters.
 */
package flipboard.json;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import flipboard.toolbox.JavaUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JsonSerializationWrapper {

    static final JsonParser parser = new JsonParser();
    /**
     * Only assigned in registerAdapters; each call replaces it with a fresh instance.
     */
    static Gson gson;

    /**
     * Builds both Gson instances in lenient mode. The secondary one has no hierarchy adapters, so
     * an adapter can bind its own type through it without calling itself again. Its
     * MapDeserializer makes Map-typed fields come back as toMap structures.
     */
    @SafeVarargs
    public static void registerAdapters(Class<? extends PreserveUnknownElements>... preserveUnknown) {
        GsonBuilder builder = new GsonBuilder();
        builder.setLenient();
        GsonBuilder secondaryBuilder = new GsonBuilder();
        secondaryBuilder.setLenient();
        secondaryBuilder.registerTypeAdapter(Map.class, new MapDeserializer());
        Gson secondaryGson = secondaryBuilder.create();
        // Each listed class and its subclasses get their own adapter; the unchecked cast only
        // satisfies the adapter's generic bound and leaves the Class object unchanged.
        for (Class<? extends PreserveUnknownElements> type : preserveUnknown) {
            //noinspection unchecked
            Class<PreserveUnknownElements> asPreserveUnknownType = (Class<PreserveUnknownElements>) type;
            builder.registerTypeHierarchyAdapter(type, new PreserveUnknownElementsAdapter<>(asPreserveUnknownType, secondaryGson));
        }

        gson = builder.create();
    }

    /**
     * Recursively converts a JSON object into an ArrayMap whose values come from toJavaObject:
     * nested objects become maps, arrays become lists and JSON null becomes null.
     */
    static Map<String, Object> toMap(JsonObject jsonObject) {
        ArrayMap<String, Object> result = new ArrayMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            result.put(entry.getKey(), toJavaObject(entry.getValue()));
        }
        return result;
    }

    /**
     * Booleans and strings keep their Java types, and any other primitive is treated as a number.
     */
    private static Object toJavaObject(JsonElement jsonElement) {
        Object value;
        if (jsonElement.isJsonObject()) {
            value = toMap(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<Object> list = new ArrayList<>(jsonArray.size());
            for (JsonElement element : jsonArray) {
                list.add(toJavaObject(element));
            }
            value = list;
        } else if (jsonElement.isJsonNull()) {
            value = null;
        } else {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (jsonPrimitive.isBoolean()) {
                value = jsonPrimitive.getAsBoolean();
            } else if (jsonPrimitive.isString()) {
                value = jsonPrimitive.getAsString();
            } else {
                // Numbers try BigInteger first and fall back to BigDecimal, so "42" becomes
                // BigInteger 42, while "4.2" or "1e3" throw NumberFormatException and become
                // BigDecimal.
                String jsonValue = jsonPrimitive.getAsString();
                try {
                    value = new BigInteger(jsonValue);
                } catch (NumberFormatException e) {
                    value = new BigDecimal(jsonValue);
                }
            }
        }
        return value;
    }

    /**
     * Returns null instead of throwing when parsing fails.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the stream in every case, so the caller must not reuse it; fromBytes relies on this
     * with a byte array stream.
     */
    public static <T> T fromStream(InputStream stream, Class<T> type) {
        try {
            return gson.fromJson(new InputStreamReader(stream), type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            JavaUtil.closeQuietly(stream);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromStreamDescriptor(InputStream stream, TypeDescriptor<T> requestedGenericType) {
        try {
            return (T) gson.fromJson(new InputStreamReader(stream), requestedGenericType.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static <T> T fromBytesDescriptor(byte[] data, TypeDescriptor<T> requestedGenericType) {
        return fromStreamDescriptor(new ByteArrayInputStream(data), requestedGenericType);
    }

    public static <T> T fromBytes(byte[] data, Class<T> type) {
        return fromStream(new ByteArrayInputStream(data), type);
    }

    /**
     * On failure this returns an immutable empty list rather than null, so callers can iterate the
     * result but must not add to it.
     */
    public static <T> List<T> fromJsonList(String json, TypeDescriptor<List<T>> requestedGenericType) {
        try {
            return gson.fromJson(json, requestedGenericType.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Reads the whole file as one JSON value. A missing or malformed file yields null after the
     * stack trace is printed, and the reader is closed either way.
     */
    public static <T> T fromFile(File file, Class<T> type) {
        T json = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            json = gson.fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            JavaUtil.closeQuietly(reader);
        }
        return json;
    }

    /**
     * Same as fromFile but takes a reflective Type, such as a parameterized collection; on failure
     * it also reads the file's first line before printing the trace.
     */
    public static <T> T fromFileType(File file, Type type) {
        T json = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            json = gson.fromJson(reader, type);
        } catch (Throwable t) {
            readFirstLine(file.getAbsolutePath());
            t.printStackTrace();
        } finally {
            JavaUtil.closeQuietly(reader);
        }
        return json;
    }

    /**
     * Returns the first line, null for an empty file, or "unknown" if the file can't be opened or
     * read.
     */
    private static String readFirstLine(String fileName) {
        String line = "unknown";
        try {
            FileReader fileReader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            line = bufferedReader.readLine();
            JavaUtil.closeQuietly(bufferedReader);
        } catch (Exception e) {
            // ignore
        }
        return line;
    }

    /**
     * Leaves the stream open and returns null on failure; JsonConverter turns that null into an
     * IOException.
     */
    public static <T> T fromStreamType(InputStream stream, Type type) {
        T json = null;
        try {
            json = gson.fromJson(new InputStreamReader(stream), type);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json;
    }

    /**
     * The only reader here without a catch, so Gson's parse exceptions reach the caller.
     */
    public static <T> T fromBytesType(byte[] data, Type type) {
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), type);
    }

    /**
     * Wraps the stream without reading it, and records are later read one line at a time by
     * JsonIteratorImpl. Closing the iterator closes the stream. The fallback to EmptyJsonIterator
     * applies only if construction throws.
     */
    public static <T> JsonIterator<T> iterate(InputStream stream, Class<T> type) {
        JsonIterator<T> jsonIterator;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            jsonIterator = new JsonIterator.JsonIteratorImpl<>(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            jsonIterator = new JsonIterator.EmptyJsonIterator<>();
        }
        return jsonIterator;
    }

    /**
     * Returns null if serialization throws.
     */
    public static String toJson(Object object) {
        String json = null;
        try {
            json = gson.toJson(object);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json;
    }

    /**
     * Encodes with the platform default charset through String.getBytes(), and returns null if
     * serialization throws.
     */
    public static byte[] toJsonBytes(Object object) {
        byte[] bytes = null;
        try {
            bytes = gson.toJson(object).getBytes();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bytes;
    }

    /**
     * Flushes but doesn't close the writer, so the stream stays with the caller.
     */
    public static void writeToStream(Object object, OutputStream stream) {
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        try {
            gson.toJson(object, writer);
            writer.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void writeToFile(Object object, File file) {
        // mkdirs turns the whole path, including the file's own name, into directories. delete
        // then removes that empty leaf, or a previous file, so createNewFile can create the file
        // with its parent directories in place. The booleans are ignored, and any real failure
        // surfaces when FileWriter opens the file.
        try {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
            BufferedWriter outputStreamWriter = new BufferedWriter(new FileWriter(file));
            gson.toJson(object, outputStreamWriter);
            JavaUtil.closeQuietly(outputStreamWriter);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Gson adapter for PreserveUnknownElements types that keeps every key of the JSON object, not
     * only the mapped fields, so keys the class lacks survive a read followed by a write. Its gson
     * field is the secondary instance from registerAdapters, while JsonSerializationWrapper.gson
     * is the main one.
     */
    public static final class PreserveUnknownElementsAdapter<T extends PreserveUnknownElements> extends TypeAdapter<T> {
        final Class<T> type;
        final Gson gson;

        @Override
        public final T read(JsonReader reader) {
            // Parses the whole value into a tree with the shared parser. A JSON null yields null,
            // and any value that isn't an object fails in getAsJsonObject.
            JsonElement element = parser.parse(reader);
            if (element.isJsonNull()) {
                return null;
            }
            // The object is converted to a map, written back to JSON with the main Gson and bound
            // to the type with the secondary Gson, which avoids re-entering this adapter. The
            // stored map holds all keys, known ones included, with numbers as BigInteger or
            // BigDecimal.
            Map<String, Object> unknownElements = toMap(element.getAsJsonObject());
            String json = JsonSerializationWrapper.toJson(unknownElements);
            T result = gson.fromJson(json, type);
            //noinspection ConstantConditions
            result.setUnknownElements(unknownElements);
            return result;
        }

        @Override
        public final void write(JsonWriter writer, T value) {
            if (value == null) {
                JsonSerializationWrapper.gson.toJson(JsonNull.INSTANCE, writer);
                return;
            }
            // The map is held aside and cleared before the secondary Gson serializes value, then
            // restored at the end, so value is unchanged after writing.
            Map<String, Object> unknownElements = value.getUnknownElements();
            value.setUnknownElements(null);
            String baseJson = gson.toJson(value);
            // The base JSON is parsed again into a map so it can be merged key by key.
            Map<String, Object> baseMap = toMap(parser.parse(baseJson).getAsJsonObject());
            Map<String, Object> merged;
            // Base values are put last, so they win on duplicate keys: stored {a:1, b:2} and base
            // {b:3} give {a:1, b:3}. With no stored map, the base map is written as it is.
            if (unknownElements == null || unknownElements.isEmpty()) {
                merged = baseMap;
            } else {
                merged = new ArrayMap<>();
                merged.putAll(unknownElements);
                merged.putAll(baseMap);
            }
            // the merged map is written with the main Gson, not the secondary one
            JsonSerializationWrapper.gson.toJson(merged, Map.class, writer);
            value.setUnknownElements(unknownElements);
        }

        PreserveUnknownElementsAdapter(Class<T> type, Gson gson) {
            this.type = type;
            this.gson = gson;
        }
    }

}

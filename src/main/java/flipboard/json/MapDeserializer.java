/*
 * Lets a Gson turn a JSON object bound to Map into nested Java maps, lists and values through
 * toMap. Input that isn't an object fails in getAsJsonObject.
 */
package flipboard.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;

final class MapDeserializer implements JsonDeserializer<Map<String, Object>> {
    @Override
    public final Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return JsonSerializationWrapper.toMap(json.getAsJsonObject());
    }
}

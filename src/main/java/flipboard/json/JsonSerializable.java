package flipboard.json;

/** Base class for serializable and de-serializable JSON classes */
public class JsonSerializable {

    @Override
    public String toString() {
        // Gives the JSON form, or null if serialization throws.
        return JsonSerializationWrapper.toJson(this);
    }

}

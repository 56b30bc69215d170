/*
 * Plugs JSON into Retrofit through JsonSerializationWrapper's shared Gson. Response bodies are
 * parsed into the declared return type, request bodies are serialized to JSON bytes, and string
 * parameters are converted to their JSON text.
 */
package flipboard.json;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JsonConverter extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                InputStream byteStream = value.byteStream();
                Object result = JsonSerializationWrapper.fromStreamType(byteStream, type);
                // fromStreamType swallows parse errors and returns null, so a null result is
                // rethrown as an IOException for Retrofit to report as a failed call.
                if (result == null) {
                    throw new IOException("Unable to parse json - result was null");
                }
                return result;
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) {
                return RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), JsonSerializationWrapper.toJsonBytes(value));
            }
        };
    }

    /**
     * The JSON form of a String keeps its quotes, so abc becomes "abc" with the quote marks
     * included.
     */
    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<Object, String>() {
            @Override
            public String convert(Object value) {
                return JsonSerializationWrapper.toJson(value);
            }
        };
    }
}

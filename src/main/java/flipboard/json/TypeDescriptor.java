package flipboard.json;

import com.google.gson.reflect.TypeToken;

/**
 * Pass an instance of a subclass of this to JsonSerializationWrapper.fromStreamDescriptor, etc in
 * place of specifying a Class instance. Useful for retrieving generic collection types that are
 * unavailable due to type erasure.
 *
 * For example, when retrieving a list of foo, you would do something like:
 * <c>
 * JsonSerializationWrapper.fromStreamDescriptor(streamResult, new TypeDescriptor&lt;List&lt;Foo&gt;&gt;(){});
 * </c>
 */
public class TypeDescriptor<T> extends TypeToken<T> {
}

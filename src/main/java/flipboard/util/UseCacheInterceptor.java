/*
 * OkHttp interceptor that replaces the Cache-Control header on every response, so the HTTP cache
 * stores it publicly for a fixed long max-age whatever the server sent.
 */
package flipboard.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UseCacheInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder().build();
        return chain.proceed(request).newBuilder().header("Cache-Control", "public,max-age=30758400").build();
    }
}

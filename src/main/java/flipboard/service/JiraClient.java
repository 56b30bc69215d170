package flipboard.service;

import java.util.List;

import flipboard.io.NetworkManager;
import flipboard.json.JsonConverter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The bug tracker (Jira) that the in-app issue reporter talks to. Its address is the {@code jira_baseurl} setting,
 * by default the "jira/" path of the server ({@code server_baseurl}).
 */
public class JiraClient {

    /** A Jira user, as the user search answers it. */
    public static class User {
        public String name;
        public String key;
        public String emailAddress;
        public String displayName;
    }

    /** A Jira issue, as creating or finding one answers it. */
    public static class Issue {
        public String id;
        public String key;
        public String self;
    }

    public interface JiraService {
        @GET("rest/api/2/user/search")
        Observable<List<User>> findUser(@Query("username") String username);
    }

    private static JiraService service;

    public static synchronized JiraService getJiraService() {
        if (service == null) {
            String baseUrl = FlipboardManager.getSharedPrefs().getString("jira_baseurl", FlapClient.getBaseUrl() + "jira/");
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(NetworkManager.instance.getHttpClient())
                    .addConverterFactory(new JsonConverter())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(JiraService.class);
        }
        return service;
    }

    private JiraClient() {
    }
}

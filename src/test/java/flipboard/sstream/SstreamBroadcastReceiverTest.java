/*
 * Sends the broadcasts the receiver gets from the phone's news stream and checks the app's user
 * afterwards. One test passes a uid, a session id and category names, then expects topic sections
 * for them, which are later also stored on the server. The other test stores a state and fetches
 * an API token for a signed-up account, as another phone would. It broadcasts only that token and
 * expects the app to take over the account's uid, session, device id, flipboard account and
 * sections. signUp goes through FlapClient, and otherPhone makes plain HTTP calls against the test
 * application's server.
 */
package flipboard.sstream;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import flipboard.app.StubServerApplication;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: Samsung's news stream broadcasts its user (or a token of it) and categories to a new phone's app. */
@RunWith(RobolectricTestRunner.class)
public class SstreamBroadcastReceiverTest {

    /** A stand-in account, as another phone's app signed it up. */
    private static String signUp(String name) {
        return String.valueOf(FlapClient.getClient().connect(name.replace(' ', '.') + "@example.org", name, "s3cret", null, "android", null)
                .toBlocking().single().userid);
    }

    /** What the stand-in answers a call (a post if there is a body) from another phone of the user. */
    private static JsonObject otherPhone(String path, String uid, String body) {
        // The udid and tuuid in the query mark the call as coming from another device and session.
        // The token test expects the app to end up with these same two values.
        String url = StubServerApplication.server.baseUrl() + "v1/" + path + "/" + uid + "?udid=other-phone&tuuid=other-session";
        try {
            HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST, so a non-null body turns the
            // call into a post.
            if (body != null) {
                call.setDoOutput(true);
                call.setRequestProperty("Content-Type", "application/json");
                call.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream sends the request and throws IOException on an error status, which
            // surfaces as UncheckedIOException.
            try (InputStreamReader in = new InputStreamReader(call.getInputStream(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void broadcast(Intent intent) {
        // setClassName turns it into an explicit broadcast aimed at the receiver class in package
        // flipboard.app.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setClassName("flipboard.app", "flipboard.sstream.SstreamBroadcastReceiver"));
    }

    @Test
    public void theStreamsUserGetsItsCategoriesAsSections() throws Exception {
        String uid = signUp("Stream Reader");
        // A mutable ArrayList, because putStringArrayListExtra takes an ArrayList.
        ArrayList<String> categories = new ArrayList<>(List.of("Science", "Travel"));
        broadcast(new Intent().putExtra("uid", uid).putExtra("tuuid", "stream-session")
                .putExtra("sync_categories", true).putStringArrayListExtra("news_stream_categories", categories));

        User user = FlipboardManager.INSTANCE.getUser();
        // Categories become sections asynchronously; "Travel" is expected as the lowercased topic
        // id flipboard/topic%2Ftravel.
        waitFor(() -> user.getSectionById("flipboard/topic%2Ftravel") != null);
        assertEquals(uid, user.uid);
        // The tuuid extra becomes the app's session id.
        assertEquals("stream-session", FlipboardManager.getTuuid());
        assertNotNull(user.getSectionById("flipboard/topic%2Fscience"));
        assertNotNull(user.getSectionById("flipboard/topic%2Ftravel"));
        // the app puts the user's state on the server 5 s after its last change (one waitFor gives up at about 5 s)
        BooleanSupplier stored = () -> otherPhone("userstate/getState", uid, null).toString().contains("topic%2Ftravel");
        waitFor(stored);
        waitFor(stored);
        // Asserts the stored state holds both topics, not only the travel topic that the waits
        // looked for.
        assertTrue(stored.getAsBoolean() && otherPhone("userstate/getState", uid, null).toString().contains("topic%2Fscience"));
    }

    @Test
    public void aTokenOfAKnownUserIsConvertedToThatUser() throws Exception {
        String uid = signUp("Token Reader");
        otherPhone("userstate/putState", uid, "{\"state\":{\"data\":{\"tocSections\":[{\"remoteid\":\"flipboard/topic%2Ffood\"}]}}}");
        // The access_token from the apiToken response is what the broadcast carries in place of a
        // uid.
        String token = otherPhone("flipboard/apiToken", uid, null).get("access_token").getAsString();
        // With only oauth_token and logged_in_to_service, the receiver has to turn the token into
        // a user itself.
        broadcast(new Intent().putExtra("oauth_token", token).putExtra("logged_in_to_service", "flipboard"));

        User user = FlipboardManager.INSTANCE.getUser();
        waitFor(() -> user.getAccountForService("flipboard") != null);
        assertEquals(uid, user.uid);
        assertEquals("other-session", FlipboardManager.getTuuid());
        assertEquals("other-phone", FlipboardManager.getUdid());
        // matchesService with the signed-up uid ties the flipboard account to that same user.
        assertTrue(user.getAccountForService("flipboard").matchesService("flipboard", uid));
        assertNotNull(user.getSectionById("flipboard/topic%2Ffood"));
    }
}

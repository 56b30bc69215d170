package flipboard.app;

import android.content.Context;

import flapstub.FlapStubServer;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app under Robolectric (robolectric.properties names it): the manifest's FlipboardApplication, with its own
 * server_baseurl setting pointed at the Flap stand-in on this machine before the services start, and media the
 * way a phone plays it.
 */
public class StubServerApplication extends FlipboardApplication {

    /** One stand-in server for the whole run. */
    public static final FlapStubServer server = FlapStubServer.start(0);

    @Override
    public void onCreate() {
        // a phone plays any video it is given; Robolectric's media player must be told each source exists
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Must be written before super.onCreate(), which starts the services that read this
        // setting. commit() writes synchronously, so the value is stored in time.
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", server.baseUrl()).commit();
        super.onCreate();
    }
}

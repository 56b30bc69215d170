/*
 * Receives a link handed over from the Facebook app, wraps its data URI in a section-resolving
 * intent and starts that section, then closes itself whether or not a URI was present.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

public class FacebookDeepLinkHandler extends Activity {

    private static Log log = Log.getLog("facebookdeeplinkhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            FlipboardManager.setPendingNavigation("facebook_app");
            Uri uri = intent.getData();
            if (uri != null) {
                // The URI is URL-encoded, prefixed with "url/" and encoded again, so the whole
                // value stays one path segment after "resolve/flipboard/".
                Intent sectionIntent =  ActivityUtil.getSectionIntent(this, "resolve/flipboard/" + HttpUtil.urlEncode("url/" + HttpUtil.urlEncode(uri.toString())), "facebook_app");
                log.info("Launching section: %s, with extras: %s", sectionIntent , sectionIntent.getExtras());
                startActivity(sectionIntent);
            }
        }
        finish();
    }
}

/*
 * Checks ad placement and usage reporting against the server held by StubServerApplication. The ad
 * test points the adserver_baseurl setting at that server, stores a full-page ad for a topic,
 * opens the topic, finds the ad's page with adPage, flips there and waits for the impression value
 * to be recorded. The usage test waits for the config's usage host to point at the same server,
 * then scans recorded events with sectionEntered for an enter event carrying the section id.
 */
package flipboard.gui.section;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import flapstub.FlapStubServer;
import flipboard.app.StubServerApplication;
import flipboard.flip.FlipView;
import flipboard.service.FlipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: a section's ads come from the ad server the adserver_baseurl setting names; usage events reach the usage host. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndUsageTest {

    private final FlapStubServer server = StubServerApplication.server;

    /** The ad's page once the fetched stories are paged: an ad placed on the empty cached section goes when the fetch starts. */
    private static int adPage(FlipView flipView) {
        // Returns -1 until at least one regular group exists, so an ad laid out while the section
        // is still empty is ignored; after that, the first group holding an ad asset gives the
        // page index.
        List<Group> groups = ((SectionViewAdapter) flipView.getAdapter()).getGroups();
        if (groups.stream().noneMatch(group -> group.type == Group.Type.REGULAR)) {
            return -1;
        }
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).adAsset != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anAdStoredOnTheAdServerIsPlacedInTheSectionAndItsImpressionIsReported() throws Exception {
        FlipboardManager.getSharedPrefs().edit().putString("adserver_baseurl", server.baseUrl()).apply();
        String topic = "flipboard/topic%2Ftechnology";
        // min_pages_before_shown of 0 lets the ad be placed as early as layout allows; the test
        // still needs a page index above 0, so the ad must come after at least one story page.
        server.ads.store(topic, "{\"ad_type\":\"full-page\",\"ad_id\":7,\"impression_value\":\"ad-7-seen\","
                + "\"min_pages_before_shown\":0,\"assets\":[{\"url\":\"" + server.baseUrl() + "img/ad-7.png\","
                + "\"width\":640,\"height\":960,\"allowLetterbox\":true}]}");
        FlipView flipView = SectionScreenTest.openSection(topic, "topic");
        waitFor(() -> adPage(flipView) > 0);
        int adPage = adPage(flipView);
        assertTrue("no ad page", adPage > 0);

        flipView.flipToPage(adPage, true); // as a user flips: the page is landed on once the flip settles
        // Two seconds of looper time let the flip settle and the impression request it triggers go
        // out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> server.ads.impressions("impression").contains("ad-7-seen"));
        assertTrue(flipView.getCurrentView().toString(), flipView.getCurrentView() instanceof SectionAdPage);
        assertTrue(server.ads.impressions("impression").toString(), server.ads.impressions("impression").contains("ad-7-seen"));
    }

    private boolean sectionEntered(String sectionId) {
        for (JsonObject event : server.ads.usageEvents()) {
            JsonObject data = event.getAsJsonObject("event_data");
            // An event counts only when its action is enter and its event_data has a matching
            // section_id; events without event_data are skipped rather than failing.
            if ("enter".equals(event.get("event_action").getAsString()) && data != null && data.has("section_id")
                    && sectionId.equals(data.get("section_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enteringASectionSendsAUsageEventToTheUsageHost() throws Exception {
        // The usage host comes from the fetched config, so the test waits until it begins with the
        // server's base URL before opening a section.
        waitFor(() -> FlipboardManager.getConfigSetting().UsageV2Host.startsWith(server.baseUrl()));
        String topic = "flipboard/topic%2Fscience";
        SectionScreenTest.openSection(topic, "topic");
        waitFor(() -> sectionEntered(topic));
        assertTrue(server.ads.usageEvents().toString(), sectionEntered(topic));
    }
}

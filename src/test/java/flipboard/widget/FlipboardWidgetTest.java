/*
 * Logs a new account in and adds a small widget through Robolectric's AppWidgetManager shadow. It
 * waits for FlipboardWidgetManager to have items and runs each update service start that was
 * requested. It then checks that the widget's title view shows a title from the user's cover
 * stories. A group counts through its children's titles, so any shown child passes.
 */
package flipboard.widget;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** Job: the home-screen widget shows items of the user's home (cover stories). */
@RunWith(RobolectricTestRunner.class)
public class FlipboardWidgetTest {

    @Test
    public void aWidgetUpdateFillsItsViewsWithAHomeItem() throws Exception {
        // connect signs up a new account and onLoggedIn makes it the app's user, giving it a home
        // feed for the widget.
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("widget@example.org", "Widget Reader", "s3cret", null, "android", null).toBlocking().single());
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a widget of this provider and layout and returns its id, which
        // getViewFor uses later.
        int id = widgets.createWidget(FlipboardWidgetSmall.class, R.layout.widget_small);
        FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
        waitFor(manager::hasItems);

        // the system's update starts the widget's update service
        for (Intent update; (update = shadowOf(app).getNextStartedService()) != null; ) {
            // Each queued service intent goes through a real UpdateService, created and then
            // started. The loop drains the queue until getNextStartedService gives null.
            Robolectric.buildService(FlipboardWidget.UpdateService.class, update).create().startCommand(0, 1);
        }
        List<String> homeTitles = new ArrayList<>();
        for (FeedItem item : FlipboardManager.INSTANCE.getUser().coverStories.items) {
            // A group contributes its children's titles; any other item contributes its own.
            for (FeedItem i : item.isGroup() ? item.getItems() : List.of(item)) {
                homeTitles.add(i.getTitle());
            }
        }
        TextView title = widgets.getViewFor(id).findViewById(R.id.title);
        waitFor(() -> { // the images come through Picasso, which hands results on in batches 200ms apart
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return homeTitles.contains(title.getText().toString());
        });
        // The message names the shown title and every candidate, so a failure shows what was
        // displayed.
        assertTrue(title.getText() + " not in " + homeTitles, homeTitles.contains(title.getText().toString()));
    }
}

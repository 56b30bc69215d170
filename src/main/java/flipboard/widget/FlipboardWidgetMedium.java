package flipboard.widget;

import android.appwidget.AppWidgetManager;

import flipboard.app.R;

/**
 * The resizable home-screen widget: one item of the user's feed, like the small one; at its largest size it also
 * lists the authors of the section's items.
 */
public class FlipboardWidgetMedium extends FlipboardWidgetSmall {

    @Override
    int layoutFor(AppWidgetManager appWidgetManager, int widgetId) {
        return getWidgetSize(appWidgetManager, widgetId) == FLWidgetSize.Large ? R.layout.widget_large : R.layout.widget_medium;
    }
}

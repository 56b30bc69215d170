/*
 * Builds the RemoteViews for a one-item feed widget in three states: an item, a sample and
 * loading. All three inflate whatever layout layoutFor returns for the widget's size, so a
 * subclass that overrides layoutFor changes every state at once. The item and loading states hide
 * the sign-in panel and show the content panel.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * The small home-screen widget: one item of the user's feed, with its image, title and source.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    /** The layout a widget of this kind shows at its current size. */
    int layoutFor(AppWidgetManager appWidgetManager, int widgetId) {
        return R.layout.widget_small;
    }

    @Override
    RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // This only switches from the sign-in panel to the content panel; the item's own title,
        // image and source are not set here.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(appWidgetManager, widgetId));
        views.setViewVisibility(R.id.sign_in_view, View.GONE);
        views.setViewVisibility(R.id.content_view, View.VISIBLE);
        return views;
    }

    @Override
    boolean usesItems() {
        return true;
    }

    @Override
    RemoteViews createBaseSampleViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Unlike the other two builders, this one leaves the panel visibility unchanged.
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(appWidgetManager, widgetId));
        views.setTextViewText(R.id.title, context.getString(R.string.app_name));
        // The excerpt and time are set to empty strings so that only the app name shows, as the
        // title.
        views.setTextViewText(R.id.excerpt, "");
        views.setTextViewText(R.id.time, "");
        return views;
    }

    @Override
    RemoteViews createBaseLoadingViews(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(appWidgetManager, widgetId));
        views.setViewVisibility(R.id.sign_in_view, View.GONE);
        views.setViewVisibility(R.id.content_view, View.VISIBLE);
        // Loading reuses the title field for its message and empties the excerpt and time, as the
        // sample does.
        views.setTextViewText(R.id.title, context.getString(R.string.loading));
        views.setTextViewText(R.id.excerpt, "");
        views.setTextViewText(R.id.time, "");
        return views;
    }
}

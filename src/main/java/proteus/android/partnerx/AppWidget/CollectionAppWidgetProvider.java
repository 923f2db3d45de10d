package proteus.android.partnerx.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

/**
 * AppWidgetProvider showing a list backed by MyWidgetRemoteViewsService; item clicks open BaseE12.
 */
public class CollectionAppWidgetProvider extends AppWidgetProvider {

    /**
     * Extra that carries the value of a tapped action button.
     */
    public static final String BUTTON_LABEL = "Widget_button_click";
    /**
     * Extra that carries the first action's value when an item label is tapped.
     */
    public static final String EXTRA_LABEL = "widget_list_clicks";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Specify the service to provide data for the collection widget.
            final Intent intent = new Intent(context, MyWidgetRemoteViewsService.class);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.collection_widget);
            rv.setRemoteAdapter(R.id.widgetListView, intent);

            Intent intent1 = new Intent(context, BaseE12.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all widget instances share one
            // PendingIntent, updated in place.
            final PendingIntent homeIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            // Individual items of a collection cannot set up their own pending intents. Instead,
            // the collection as a whole sets up a pending intent template, and the individual
            // items set a fillInIntent to create unique behavior on an item-by-item basis.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            // The fill-in intents set per item in the factory are merged into this template when a
            // row is clicked.
            rv.setPendingIntentTemplate(R.id.widgetListView, homeIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * The intent names no widget ids, so the base class does not call onUpdate. The list refresh
     * comes from the notify call in onReceive.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, CollectionAppWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Reloads the list for every instance, which leads the factory to run onDataSetChanged.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            ComponentName cn = new ComponentName(context, CollectionAppWidgetProvider.class);
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widgetListView);
        }

        // Still called, so the standard widget lifecycle callbacks keep working.
        super.onReceive(context, intent);
    }
}

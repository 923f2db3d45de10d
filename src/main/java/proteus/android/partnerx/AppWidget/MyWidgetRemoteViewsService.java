/*
 * Hands the widget host a new MyWidgetRemoteViewsFactory on each factory request, built on the
 * application context rather than the service itself.
 */
package proteus.android.partnerx.AppWidget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

/**
 * To allow connection of RemoteViews to ListView
 */
public class MyWidgetRemoteViewsService extends RemoteViewsService {

    private static final String TAG = "WidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d(TAG,"onGetViewFactory: Service called");
        return new MyWidgetRemoteViewsFactory(getApplicationContext(),intent);
    }
}

package proteus.android.partnerx.NotificationAction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Approve" action of an approvals notification: removes the notification and hands
 * its payload, with the extra "decision" set to "approved", to BaseE12 the way the geofence
 * notification's actions do.
 */
public class AcceptNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.putExtra("decision", "approved");
        new GeoFenceNotificationActionservice().onReceive(context, intent);
    }
}

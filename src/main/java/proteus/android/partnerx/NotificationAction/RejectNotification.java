package proteus.android.partnerx.NotificationAction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Receives the "Reject" action of an approvals notification: removes the notification and hands
 * its payload, with the extra "decision" set to "rejected" and the typed text in the extra
 * "remark", to BaseE12 the way the geofence notification's actions do.
 */
public class RejectNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.putExtra("decision", "rejected");
        // Devices without inline reply send the action without any typed text.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null && results.getCharSequence("remark") != null) {
            intent.putExtra("remark", results.getCharSequence("remark").toString());
        }
        new GeoFenceNotificationActionservice().onReceive(context, intent);
    }
}

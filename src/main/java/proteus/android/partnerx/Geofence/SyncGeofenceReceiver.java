/*
 * Receives broadcasts and ignores them, because its onReceive method has an empty body.
 */
package proteus.android.partnerx.Geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncGeofenceReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

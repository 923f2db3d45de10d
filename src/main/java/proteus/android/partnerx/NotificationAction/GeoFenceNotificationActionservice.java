package proteus.android.partnerx.NotificationAction;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import proteus.android.partnerx.BaseE12;

/**
 * Receives a tap on a geofence notification's action button: dismisses that notification and
 * opens BaseE12 with the button's payload.
 */
public class GeoFenceNotificationActionservice extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notification was posted with the app's label as tag and notID as id.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(getAppName(context), intent.getIntExtra("notID", 0));
        }

        // BaseE12.onResume passes intentResume's extras to the page.
        Intent resumeIntent = new Intent(context, BaseE12.class);
        resumeIntent.putExtras(intent);
        resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseE12.intentResume = resumeIntent;
        context.startActivity(resumeIntent);
    }

    /**
     * Returns the label the launcher shows for this application.
     */
    private static String getAppName(Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}

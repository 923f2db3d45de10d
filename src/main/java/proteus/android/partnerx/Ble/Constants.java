package proteus.android.partnerx.Ble;

/**
 * Request codes shared by the app's plugins and activities.
 */
public class Constants {

    /**
     * Request code of the location-settings dialog that GpsTracking starts.
     */
    public static final int REQUEST_GPS_ONOFF_SETTINGS = 101;
}

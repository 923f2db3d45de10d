package proteus.android.partnerx.Ble;

/**
 * Holds whether the Bluetooth LE video player is the one showing; the HTML player clears it.
 */
public class BTLEVideoPlayerActivity {

    public static boolean isVideoActivity;
}

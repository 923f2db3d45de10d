package proteus.android.partnerx.Ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric's GATT server shadow, plus a record of every notification sent to the peer (one
 * byte per char), which the stock shadow does not keep.
 */
@Implements(BluetoothGattServer.class)
public class RecordingGattServer extends ShadowBluetoothGattServer {

    public final List<String> pieces = new ArrayList<>();
    public final List<BluetoothDevice> devices = new ArrayList<>();

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm) {
        pieces.add(new String(characteristic.getValue(), StandardCharsets.ISO_8859_1));
        devices.add(device);
        return true;
    }

    public static RecordingGattServer of(BluetoothGattServer server) {
        return Shadow.extract(server);
    }

    /** The peer writes text to GattService's writable characteristic, asking for a response. */
    public static void peerWrites(BluetoothDevice peer, String text) {
        BluetoothGattCharacteristic tx = GattService.server.getService(GattService.SERVICE_UUID)
                .getCharacteristic(GattService.TX_UUID);
        of(GattService.server).notifyOnCharacteristicWriteRequest(peer, 1, tx, false, true, 0,
                text.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * onCreate builds one primary GATT service from two characteristics, opens a GATT server with
 * serverCallback, and starts connectable low-latency advertising of SERVICE_UUID; onDestroy undoes
 * them in reverse. State is shared through static fields: server and rx_characteristic let other
 * classes reach the open server and the notify characteristic, and start tracks whether the
 * service runs. Connections are passed to BLEConnection only while BLEConnection.BTLEPlayerStatus
 * is set. Bytes the peer writes are decoded as UTF-8 and forwarded to
 * BTLEHtmlPlayerActivity.sendAnchorTag while its webView is set.
 */
package proteus.android.partnerx.Ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.renvovia.plugins.bleConnection.BLEConnection;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Service that runs the GATT server of the Bluetooth LE link to the peer device: one service with
 * a notify characteristic towards the peer and a characteristic the peer writes text to,
 * advertised while the service runs.
 */
public class GattService extends Service {

    private static final String TAG = "GattService";

    public static final UUID SERVICE_UUID = UUID.fromString("8e4d631d-dab0-490a-80ac-31367d886d7b");
    /** Notified to the peer. */
    public static final UUID RX_UUID = UUID.fromString("09f3e7ab-6605-4db2-b64e-c661e0fc6f5a");
    /** Written by the peer. */
    public static final UUID TX_UUID = UUID.fromString("58e82a15-b997-475c-913a-68b29f4dc21c");
    /** Client characteristic configuration, through which the peer subscribes to RX_UUID. */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * True from the end of onCreate until the start of onDestroy.
     */
    public static boolean start;
    /**
     * Set in onCreate and closed in onDestroy; the callbacks below answer requests through this
     * instance.
     */
    public static BluetoothGattServer server;
    public static BluetoothGattCharacteristic rx_characteristic;
    public static double remote_Ratio;
    public static double client_Ratio;
    public static String RemoteUrl;
    public static boolean androidSendFile;

    private BluetoothLeAdvertiser advertiser;

    /**
     * errorCode is one of AdvertiseCallback's ADVERTISE_FAILED_ codes, for example when
     * advertising is already started; nothing is retried.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertising failed: " + errorCode);
        }
    };

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Disconnects and other state changes are ignored, and a connection made while the
            // player flag is off is not passed on later.
            if (newState == BluetoothProfile.STATE_CONNECTED && BLEConnection.BTLEPlayerStatus) {
                new BLEConnection().device(device);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            // The response echoes the offset and value with GATT_SUCCESS; writes sent without
            // response arrive with responseNeeded false and get no reply.
            if (responseNeeded) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            // Each write is decoded whole as UTF-8, for example bytes 0x68 0x69 give "hi"; with no
            // webView the write is acknowledged but dropped.
            if (BTLEHtmlPlayerActivity.webView != null) {
                BTLEHtmlPlayerActivity.sendAnchorTag(new String(value, StandardCharsets.UTF_8), device);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            // Subscription writes to the client configuration descriptor are acknowledged, and
            // their value is not kept here.
            if (responseNeeded) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // RX is notify only: the peer cannot write it and gets its values by notification after
        // subscribing through the descriptor added below.
        rx_characteristic = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx_characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // TX accepts both write kinds, so the peer may send acknowledged or unacknowledged writes;
        // it has no notify and no descriptor.
        BluetoothGattCharacteristic txCharacteristic = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rx_characteristic);
        service.addCharacteristic(txCharacteristic);

        // The server is opened and given the service before advertising starts, so the service is
        // offered before any peer can see the advertisement.
        server = manager.openGattServer(this, serverCallback);
        server.addService(service);

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build();
        // Only the service UUID is advertised, which lets a scanning peer filter for it.
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();
        advertiser = manager.getAdapter().getBluetoothLeAdvertiser();
        advertiser.startAdvertising(settings, data, advertiseCallback);
        // Set only after advertising has been requested.
        start = true;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so readers see the service as stopped before the advertiser and the
        // server are shut down.
        start = false;
        advertiser.stopAdvertising(advertiseCallback);
        server.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service only; binding is not offered.
        return null;
    }
}

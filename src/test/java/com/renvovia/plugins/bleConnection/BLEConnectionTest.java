/*
 * Tests the BLEConnection plugin under Robolectric, with RecordingGattServer shadowing the GATT
 * server so that the sent pieces and their target devices can be read back. launch enables
 * multiple advertisement on the default adapter, starts BaseE12, wires the web view and fetches
 * the plugin. With Bluetooth on, connect answers {"status":false} at once and starts GattService.
 * Building that service from its start intent and signalling a peer connection sends a frame built
 * from the four arguments in five pieces, all to that peer. With Bluetooth off, connect only asks
 * for Bluetooth to be enabled.
 */
package com.renvovia.plugins.bleConnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.Ble.BTLEHtmlPlayerActivity;
import proteus.android.partnerx.Ble.GattService;
import proteus.android.partnerx.Ble.RecordingGattServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGattServer.class)
public class BLEConnectionTest {

    /**
     * These four arguments are the source of the frame checked after a peer connects.
     */
    private final JSONArray args = new JSONArray(Arrays.asList("a", "b", "c", "d"));
    private ShadowBluetoothAdapter adapter;
    private BaseE12 activity;
    private BLEConnection plugin;
    private CordovaWebView view;

    @Before
    public void launch() throws Exception {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setIsMultipleAdvertisementSupported(true);
        activity = AppTestSupport.launch().get();
        view = AppTestSupport.appView(activity);
        AppTestSupport.bridge(view);
        plugin = AppTestSupport.plugin(activity, "BLEConnection");
    }

    private Intent startedGattService() {
        // This drains the activity's queue of started services and skips any other service, so a
        // second call finds nothing. It returns null when no GattService start is queued.
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(GattService.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void connectStartsGattServiceAndSendsFrameToConnectingDevice() throws Exception {
        adapter.setEnabled(true);
        AppTestSupport.Result result = AppTestSupport.callback(view);
        assertTrue(plugin.execute("connect", args, result));
        assertEquals(PluginResult.Status.OK, result.status());
        // The first answer reports false because no peer has connected yet.
        assertEquals("{\"status\":false}", result.last().getMessage());

        // The service is built from the plugin's own start intent, so it runs with what connect
        // passed.
        Robolectric.buildService(GattService.class, startedGattService()).create();
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A simulated peer connection is the event that makes the service send the frame.
        shadowOf(GattService.server).notifyConnection(peer);
        RecordingGattServer sent = RecordingGattServer.of(GattService.server);
        // The frame goes out as five separate pieces in this order, each addressed to the
        // connecting peer.
        assertEquals(Arrays.asList(":sa/", "b|/", "c|/", "d:", "e"), sent.pieces);
        assertEquals(Collections.nCopies(5, peer), sent.devices);

        // With no player open, a peer's write is answered and goes no further.
        BTLEHtmlPlayerActivity.webView = null;
        // The server's response to the write echoes the written bytes "back".
        RecordingGattServer.peerWrites(peer, "back");
        assertArrayEquals("back".getBytes(), shadowOf(GattService.server).getResponses().get(0));
    }

    @Test
    public void unknownActionIsInvalidAndBluetoothOffOnlyAsksToEnable() throws Exception {
        AppTestSupport.Result invalid = AppTestSupport.callback(view);
        // An unknown action returns false and answers INVALID_ACTION.
        assertFalse(plugin.execute("disconnect", args, invalid));
        assertEquals(PluginResult.Status.INVALID_ACTION, invalid.status());

        adapter.setEnabled(false);
        AppTestSupport.Result result = AppTestSupport.callback(view);
        assertTrue(plugin.execute("connect", args, result));
        assertEquals(PluginResult.Status.OK, result.status());
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Enabling is requested for result with request code 2, and no GattService start follows.
        assertEquals(2, enable.requestCode);
        assertNull(startedGattService());
    }
}

/*
 * Cordova plugin that, on a "connect" call, builds a delimited frame from four string arguments,
 * checks the Bluetooth adapter and starts GattService so the phone can advertise over BLE. The
 * frame waits in static linkParameters until device(...) is called with a BluetoothDevice. Then
 * chunk_split cuts the frame into 15-byte pieces and sends each one as a notification through
 * GattService's rx characteristic, 200 ms apart. Because the state lives in static fields, connect
 * must run before device. GattService.server and rx_characteristic must be set by then too.
 */
package com.renvovia.plugins.bleConnection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proteus.android.partnerx.Ble.GattService;

public class BLEConnection extends CordovaPlugin {
    /**
     * Frame from the latest connect call, shared by all instances. It is null until connect has
     * run once.
     */
    static String linkParameters;
    static BluetoothDevice mDevice;
    private BluetoothAdapter mBluetoothAdapter = null;
    Activity cordovaActivity;

    /**
     * Set to true on every connect call; nothing here sets it back to false.
     */
    public static boolean BTLEPlayerStatus;
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        if (action.equals("connect")) {
            try {
                linkParameters = null;
                // With the arguments "a", "b", "c", "d" this gives ":sa/,b|/,c|/,d:e". A comma
                // inside an argument also becomes a split point in chunk_split. A missing argument
                // throws JSONException, which sends JSON_EXCEPTION and returns false.
                linkParameters = ":s"+args.getString(0)+"/,"+args.getString(1)+"|/,"+args.getString(2)+"|/,"+args.getString(3)+":e";
                cordovaActivity = this.cordova.getActivity();
                BTLEPlayerStatus = true;
                try {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // When the adapter is off, only the enable request (code 2) is made, and
                    // advertise() does not run on this path. With no adapter, advertise() says so.
                    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        cordova.getActivity().startActivityForResult(intent, 2);
                    } else {
                        // Its dialogs need the UI thread; execute runs on the bridge thread.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                advertise();
                            }
                        });
                    }
                    // Replies at once, without waiting for the enable request or advertise to
                    // finish.
                    callbackContext.sendPluginResult(connect(args.getString(0)));
                } catch (IOException e) {
                    Log.e("IOException", e.toString());
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
                }
                return true;
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                return false;
            }
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }
    }

    /**
     * Only logs data and returns OK with {"status": activity.isFinishing()}. No Bluetooth work
     * happens here.
     */
    private PluginResult connect(String data) throws IOException, JSONException {
        Log.e("URL Data", ":" + data);
        boolean conseqConnect = this.cordova.getActivity().isFinishing();
        JSONObject res = new JSONObject();
        res.put("status", conseqConnect);
        return new PluginResult(PluginResult.Status.OK, res);
    }

    /**
     * Checks run in this order: no adapter shows a dialog whose Ok button finishes the activity;
     * adapter off sends the enable request (code 2); no multi-advertisement support shows the same
     * kind of dialog; otherwise the service starts. It uses cordovaActivity, which execute sets,
     * so it must run after execute.
     */
    public void advertise(){
        BluetoothManager mgr = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mgr.getAdapter();
        if (mBluetoothAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cordovaActivity);
            builder.setTitle("Bluetooth");
            builder.setMessage("Bluetooth not supported").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cordovaActivity.finish();
                }
            });
            builder.show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordovaActivity.startActivityForResult(intent, 2);
        } else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cordovaActivity);
            builder.setTitle("Bluetooth Adevertising");
            builder.setMessage("Return true if the multi advertisement is supported by the chipset").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cordovaActivity.finish();
                }
            });
            builder.show();
        } else {
            start();
        }
    }

    /**
     * Reached only from advertise, once the adapter is on and supports multiple advertisements.
     */
    private void start() {
        Log.e("Starting Bluetooth","Service");
        cordovaActivity.startService(new Intent(cordovaActivity, GattService.class));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only logs; the answer to enable request code 2 is not checked, and nothing here starts
        // the service afterwards.
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("OnActivity", "result");
    }

    /**
     * Stores the device in static mDevice, which chunk_split notifies, and then sends the frame.
     * If connect has not run, linkParameters is null, and the NullPointerException is not caught
     * by this IOException handler.
     */
    public void device(BluetoothDevice device)
    {
        mDevice = device;

        Log.e("startCommand", ":" + GattService.start);
        try {
            chunk_split(linkParameters, 15, ",");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // Splits the body into chunks of chunklen bytes, each followed by end, and notifies every piece to the device
    public static void chunk_split(String body, int chunklen, String end) throws IOException {
        ByteArrayInputStream mByteStream = new ByteArrayInputStream(body.getBytes());
        byte[] tempBuffer = new byte[chunklen];
        String chunkSplited = "";
        // Only the bytes read are added, one char per byte (0-255), so a short final read adds no
        // padding and each piece is sent back as the same bytes.
        int read;
        while ((read = mByteStream.read(tempBuffer)) > 0) {
            for (int i = 0; i < read; i++) {
                char c = (char) (tempBuffer[i] & 0xFF);
                chunkSplited = chunkSplited + c;
            }
            Arrays.fill(tempBuffer, (byte) 0);
            chunkSplited = chunkSplited + end;
        }
        int size = chunkSplited.getBytes().length;
        System.out.println("size" + size);
        // The 16-byte frame with chunklen 15 splits into ":sa/", "b|/", "c|/", "d:" and "e".
        // split drops trailing empty strings.
        urlarray = chunkSplited.split(Pattern.quote(","));
        for (String s : urlarray) {
            Log.e("webview",s);
            GattService.rx_characteristic.setValue(s.getBytes(StandardCharsets.ISO_8859_1));
            // The false argument asks for a notification, not an indication, so the device sends
            // no confirmation.
            GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
            try {
                // The pause blocks the calling thread after each piece, so the five pieces of a
                // 16-byte frame take about one second.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Pieces from the most recent chunk_split; each call replaces them.
     */
    static String[] urlarray;


}

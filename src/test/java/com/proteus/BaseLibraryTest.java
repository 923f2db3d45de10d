/*
 * Runs BaseE12 under Robolectric and drives its Cordova plugins ExitApp, AppNetworkBandwidth,
 * DeviceDetails and SilentNotificationSync through call. call records how many dialogs are already
 * shown, wires the web view with AppTestSupport, creates a recording Result and executes the
 * action. Dialog tests pair call with shownDialog, so each assertion reads the dialog that its own
 * step opened. Bandwidth tests send the plugin's download to a local HttpServer through the JVM
 * proxy properties and feed the connection-class sampler by hand. tearDown clears those properties
 * and stops the server, so later tests connect directly.
 */
package com.proteus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static proteus.android.partnerx.AppTestSupport.appView;
import static proteus.android.partnerx.AppTestSupport.bridge;
import static proteus.android.partnerx.AppTestSupport.callback;
import static proteus.android.partnerx.AppTestSupport.launch;
import static proteus.android.partnerx.AppTestSupport.plugin;

import android.Manifest;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.google.firebase.messaging.RemoteMessage;
import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport.Result;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.BootUpReceiver;
import proteus.android.partnerx.GCMIntentService;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    /**
     * The request goes through the proxy, so the handler sees this absolute URL as its request
     * URI.
     */
    private static final String IMAGE_URL = "http://speedtest.example/speedtest/testimage.png";

    private ActivityController<BaseE12> controller;
    private BaseE12 activity;
    private HttpServer server;
    /**
     * Both fields are volatile because the HttpServer handler thread reads and writes them while
     * the test thread does the same.
     */
    private volatile String requested;
    private volatile int sampleBytes;
    /**
     * This is the dialog count taken at the start of the latest call; shownDialog indexes from it.
     */
    private int dialogsBefore;

    @Before
    public void setUp() {
        // intentResume is static and outlives an activity, so a value left by another test could
        // reach this activity's onResume.
        BaseE12.intentResume = null;
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        BaseE12.intentResume = null;
        // Without clearing these, later HTTP requests in the same JVM would still go to this
        // test's proxy port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    private Result call(String feature, String action, String args) throws Exception {
        // The count is taken before the plugin acts: if 2 dialogs were already shown, this call's
        // dialog is the one at index 2.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        CordovaWebView view = appView(activity);
        bridge(view);
        Result result = callback(view);
        plugin(activity, feature).execute(action, new JSONArray(args), result);
        return result;
    }

    /** The dialog that the last call's step opened: the first one shown since that call began. */
    private AlertDialog shownDialog() {
        // Dialogs posted to the main looper appear only after it idles.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().size() > dialogsBefore);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogsBefore);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs any work the click handler posted, such as finishing the activity.
        ShadowLooper.idleMainLooper();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void exitAppTrueShowsTheExitDialogWhoseYesClosesTheApp() throws Exception {
        assertEquals(Status.OK, call("ExitApp", "openView", "[true]").status());
        AlertDialog dialog = shownDialog();
        // The negative button only dismisses the dialog; the activity keeps running.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second call is needed because the first dialog is already dismissed.
        call("ExitApp", "openView", "[true]");
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppFalseConfirmsBeforeFinishing() throws Exception {
        assertEquals(Status.OK, call("ExitApp", "openView", "[false]").status());
        AlertDialog dialog = shownDialog();
        assertEquals("Confirm", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Are you sure, you want to exit from the App?", text(dialog, android.R.id.message));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        call("ExitApp", "openView", "[false]");
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppWithoutABooleanAnswersIoException() throws Exception {
        // An empty array and a non-boolean string both answer IO_EXCEPTION rather than ERROR.
        assertEquals(Status.IO_EXCEPTION, call("ExitApp", "openView", "[]").status());
        assertEquals(Status.IO_EXCEPTION, call("ExitApp", "openView", "[\"maybe\"]").status());
    }

    @Test
    public void setNetworkOptionValStoresTheDataCheck() throws Exception {
        SharedPreferanceManagement store = new SharedPreferanceManagement(activity);
        assertEquals(Status.OK, call("AppNetworkBandwidth", "setNetworkOptionVal", "[\"1\"]").status());
        assertEquals(1, store.PickIntValue("checkDataConnection"));
        // "x" is not an integer, so the call answers ERROR and the stored value stays 1.
        assertEquals(Status.ERROR, call("AppNetworkBandwidth", "setNetworkOptionVal", "[\"x\"]").status());
        assertEquals(1, store.PickIntValue("checkDataConnection"));
    }

    @Test
    public void resumeAsksForMobileDataWhileTheCheckIsOn() throws Exception {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // A ready SIM with mobile data off is the state the data check reacts to.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // getMobileDataEnabled asks the TelephonyManager of the default data subscription.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(false);

        call("AppNetworkBandwidth", "setNetworkOptionVal", "[\"1\"]");
        // The check runs on resume, so the test pauses and resumes instead of waiting for a fresh
        // launch.
        controller.pause().resume();
        AlertDialog dialog = shownDialog();
        assertEquals("Data Connection settings", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Its seems that your Data Connection is Off.", text(dialog, android.R.id.message));
        assertEquals("Setting", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        // The settings screen is started for result with request code 3.
        assertEquals(3, settings.requestCode);

        call("AppNetworkBandwidth", "setNetworkOptionVal", "[\"0\"]");
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // With the check stored as 0, resuming adds no dialog: the count stays where it was.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Serves the test image through the JVM's HTTP proxy setting; the plugin's URL stays. */
    private void serveImage() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().toString();
            byte[] body = new byte[12500];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // A sample is added only after the body is sent. For example, 12500 bytes in 100 ms is
            // 12500 × 8 / 100 = 1000 kbps, which the library rates GOOD.
            if (sampleBytes > 0) {
                // What the sampler records on a device that counts traffic: these bytes in 100 ms.
                ConnectionClassManager.getInstance().addBandwidth(sampleBytes, 100);
            }
        });
        server.start();
        // These JVM properties route the plugin's plain HTTP request for IMAGE_URL to this server
        // without changing the URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The manager is a process-wide singleton, so samples left by earlier tests would skew the
        // rating.
        ConnectionClassManager.getInstance().reset();
    }

    private static Result awaitLong(Result result) throws InterruptedException {
        // The loop waits up to 1000 rounds of 10 ms, idling the main looper each time so that
        // callbacks posted there can deliver the answer.
        for (int i = 0; i < 1000 && result.last() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void checkBandwidthAnswersPoorWhenTheLibraryTakesNoSample() throws Exception {
        serveImage();
        long start = System.currentTimeMillis();
        Result result = awaitLong(call("AppNetworkBandwidth", "checkBandwidth", "[]"));
        // The library reads /proc/net/xt_qtaguid/stats, which this kernel lacks: no sample comes,
        // the download repeats until the 5 s timer answers.
        assertEquals("[\"POOR\",\"0.0\"]", result.last().getMessage());
        // At least 5000 ms elapsed, which shows that the timer produced the answer rather than a
        // sample.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(IMAGE_URL, requested);
    }

    @Test
    public void checkBandwidthAnswersTheSampledQualityOrTheDownloadError() throws Exception {
        serveImage();
        // The GOOD, 1000.0 answer follows from this value; see the handler above.
        sampleBytes = 12500;
        Result result = awaitLong(call("AppNetworkBandwidth", "checkBandwidth", "[]"));
        assertEquals("[\"GOOD\",\"1000.0\"]", result.last().getMessage());

        // With the server stopped, the proxy port refuses connections, so the download fails; a
        // fresh activity and plugin run the second check.
        server.stop(0);
        activity = launch().get();
        result = awaitLong(call("AppNetworkBandwidth", "checkBandwidth", "[]"));
        assertEquals(Status.ERROR, result.status());
        assertEquals("Failed to get Bandwidth", result.message());
    }

    @Test
    public void getDeviceImeiAsksForPhoneStateAndAnswersFromTheResult() throws Exception {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        // ANDROID_ID is the value expected once the device id is null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};

        Result result = call("DeviceDetails", "getDeviceIMEI", "[]");
        // Nothing is answered while the permission request is still open.
        assertNull(result.last());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(phoneState, request.requestedPermissions);
        // The denial is delivered by hand, as no system dialog answers under Robolectric.
        activity.onRequestPermissionsResult(request.requestCode, phoneState,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Status.ERROR, result.status());
        assertEquals("Permission denied By user.", result.message());

        // A new activity: the first one keeps its request open, as no system answered it.
        activity = launch().get();
        result = call("DeviceDetails", "getDeviceIMEI", "[]");
        request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted in the shadow application as well as in the delivered result.
        shadowOf(activity.getApplication()).grantPermissions(phoneState);
        activity.onRequestPermissionsResult(request.requestCode, phoneState,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"imei\":\"356938035643809\"}", result.last().getMessage());

        shadowOf(telephony).setDeviceId(null);
        // Permission is now held, so the call answers at once; with a null device id it falls back
        // to ANDROID_ID.
        assertEquals("{\"imei\":\"9774d56d682e549c\"}", call("DeviceDetails", "getDeviceIMEI", "[]").last().getMessage());
    }

    private static RemoteMessage silentPush(String uuid, String xmlData) {
        Bundle data = new Bundle();
        data.putString("UUID", uuid);
        data.putString("XMLData", xmlData);
        // Category "S" marks the push as silent; UUID and XMLData are what SilentNotificationSync
        // later reads and removes.
        data.putString("category", "S");
        data.putString("message", "sync");
        return new RemoteMessage(data);
    }

    @Test
    public void silentPushesAreKeptUntilTheyAreRemoved() throws Exception {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(silentPush("u1", "<a>1</a>"));
        service.onMessageReceived(silentPush("u2", "<b>2</b>"));
        // Silent pushes are stored without posting any notification.
        assertEquals(0, activity.getSystemService(NotificationManager.class).getActiveNotifications().length);

        // Stored XMLData values come back joined in arrival order, u1 then u2.
        assertEquals("<a>1</a><b>2</b>", call("SilentNotificationSync", "getSilentData", "[]").await().message());
        // UUIDs to remove are passed as one comma-separated string.
        assertEquals("true", call("SilentNotificationSync", "removeSilentData", "[\"u1,u2\"]").await().message());
        Result result = call("SilentNotificationSync", "getSilentData", "[]").await();
        assertEquals(Status.ERROR, result.status());
        assertEquals("No record", result.message());
    }

    @Test
    public void preferenceStoreRules() {
        SharedPreferanceManagement store = new SharedPreferanceManagement(activity);
        // Absent keys read as 0 for ints and null for strings.
        assertEquals(0, store.PickIntValue("absent"));
        assertNull(store.PickStringValue("absent"));
        store.SessionStore("latMinuteLatitude", 12.971598765432101);
        store.SessionStore("latMinuteAccuracy", 3.7f);
        assertEquals(12.971598765432101, store.PickDoubleValue("latMinuteLatitude"), 0.0);
        // The float goes in as 3.7f and is read back as that float widened to double (about
        // 3.70000005), so the exact comparison with delta 0 holds.
        assertEquals(3.7f, store.PickDoubleValue("latMinuteAccuracy"), 0.0);
        store.SessionStore("userId", "u7");
        // BootUpReceiver reads the same preference store that SessionStore writes.
        assertEquals("u7", new BootUpReceiver().getSharedPrefrenceValue(activity, "userId"));
    }
}

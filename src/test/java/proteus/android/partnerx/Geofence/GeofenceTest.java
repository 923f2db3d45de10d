/*
 * Robolectric tests for geofence handling split between BaseE12's broadcast receivers and
 * GeofenceTransitionsReceiver. A "syncgeofence" broadcast stores definitions in several
 * SharedPreferences files and the widget list, and a delete action removes them again. A
 * "getCurrentLatLong" broadcast fills in each widget entry's distance and time. An enter
 * transition posts a notification whose action buttons relaunch BaseE12 with a per-button payload,
 * and Play services error codes map to fixed messages. setUp grants fine location and enables GPS,
 * and the helpers build definition JSON, button XML and a Play services-style transition intent.
 */
package proteus.android.partnerx.Geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.AppWidget.WidgetListDataModel;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These static fields of BaseE12 are reset before each test so that a geofence flag or a
        // pending resume intent left by one test does not leak into the next.
        BaseE12.isAddgeofence = false;
        BaseE12.intentResume = null;
    }

    /**
     * Uses the label as both name and target: button("Call") gives BUTTON_NAME Call and TARGET
     * Call-page.
     */
    static String button(String label) {
        return "<ACTION><BUTTON_NAME>" + label + "</BUTTON_NAME><TARGET>" + label + "-page</TARGET></ACTION>";
    }

    /**
     * Fixes longitude 11.575, radius 150 and end 17:30:00, and derives default "home-<id>" and
     * message "Near <id>" from the id. Every value is stored as a string, and each label becomes
     * one action XML string.
     */
    static String definition(String id, double lat, String start, String... labels) throws Exception {
        JSONArray actions = new JSONArray();
        for (String label : labels) {
            actions.put(button(label));
        }
        return new JSONObject().put("latitude", String.valueOf(lat)).put("longitude", "11.575").put("radius", "150")
                .put("GEOFENCE_REQUEST_ID", id).put("default", "home-" + id).put("message", "Near " + id)
                .put("start_time", start).put("end_time", "17:30:00").put("actions", actions).toString();
    }

    /**
     * setPackage limits delivery to this app's receivers, and idling the main looper runs them
     * before the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The widget list is Gson JSON under "widgetlist" in the "widgetdata" preferences; the
     * TypeToken keeps the element type so that entries come back as WidgetListDataModel.
     */
    private List<WidgetListDataModel> widgetList() {
        return new Gson().fromJson(app.getSharedPreferences("widgetdata", 0).getString("widgetlist", ""),
                new TypeToken<List<WidgetListDataModel>>() {
                }.getType());
    }

    /**
     * Matches by prefix so that any detail appended after the message does not affect the count.
     */
    private static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.startsWith(message) ? 1 : 0;
        }
        return count;
    }

    /**
     * Polls up to 500 times at 10 ms, then asserts the exact count, so one log line too many fails
     * just as one too few does.
     */
    private static void waitFor(String tag, String message, int count) throws InterruptedException {
        for (int i = 0; i < 500 && logged(tag, message) < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(message, count, logged(tag, message));
    }

    @Test
    public void syncStoresAndRegistersGeofencesAndDeleteRemovesThem() throws Exception {
        // Robolectric keeps the sync receiver registered by both onCreate and onResume, so the
        // broadcast would run twice; after a pause it is registered once, as on a device.
        AppTestSupport.launch().pause().resume();
        // Definition 7 has start 08:30:00 and two actions; definition 8 has an empty start and one
        // action. Each is wrapped as {"XMLData": ...} inside an array sent as a string extra.
        JSONArray plugindata = new JSONArray()
                .put(new JSONObject().put("XMLData", definition("7", 48.137, "08:30:00", "Call", "Mail")).toString())
                .put(new JSONObject().put("XMLData", definition("8", 48.237, "", "Map")).toString());
        // Earlier broadcasts are cleared so that the widget-refresh check below only sees
        // broadcasts sent by this sync.
        shadowOf(app).clearBroadcastIntents();
        broadcast(new Intent("syncgeofence").putExtra("action", "syncgeofence").putExtra("plugindata", plugindata.toString()));
        // Play services answers each add with ApiException 17, which onComplete logs.
        waitFor("GEOFENCE_AREA", "Unknown geofence error.", 2);

        // "geo_data" keeps the whole definition under its id, while "Geofence_data" keeps just
        // "lat,lng", for example "48.237,11.575".
        assertEquals(definition("7", 48.137, "08:30:00", "Call", "Mail"), app.getSharedPreferences("geo_data", 0).getString("7", null));
        assertEquals("48.237,11.575", app.getSharedPreferences("Geofence_data", 0).getString("8", null));
        List<WidgetListDataModel> list = widgetList();
        assertEquals(2, list.size());
        assertEquals("Near 7", list.get(0).getMessage());
        // Action data keeps the buttons in definition order, mapping each label to its full action
        // XML.
        assertEquals("[Call, Mail]", list.get(0).getActionData().keySet().toString());
        assertEquals(button("Mail"), list.get(0).getActionData().get("Mail"));
        // Start times are cut to HH:mm, and an empty start becomes "00:00".
        assertEquals("08:30", list.get(0).getStartTime());
        assertEquals("00:00", list.get(1).getStartTime());
        // Some broadcast with ACTION_APPWIDGET_UPDATE must have been sent, so the widget redraws
        // from the new list.
        boolean refreshed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refreshed |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction());
        }
        assertTrue(refreshed);

        // For a delete, plugindata is a JSON array of geofence ids.
        broadcast(new Intent("syncgeofence").putExtra("action", "deletegeofence").putExtra("plugindata", "[\"7\"]"));
        // Play services answers the removal with a failure, which onFailure logs.
        waitFor("GEOFENCE_AREA", "Error geofence", 1);
        // The local entries for 7 are removed from preferences, GEOFENCE_LANDMARKS and the widget
        // list even though Play services reported a failure, which leaves only 8.
        assertFalse(app.getSharedPreferences("Geofence_data", 0).contains("7"));
        assertFalse(BaseE12.GEOFENCE_LANDMARKS.containsKey("7"));
        assertEquals(1, widgetList().size());
        assertEquals("8", widgetList().get(0).getGeofence_id());
    }

    @Test
    public void locationBroadcastSetsEachWidgetEntrysDistanceAndTime() throws Exception {
        // Two entries share longitude 11.575 and differ by 0.1 degree of latitude; each carries
        // the times "23:59" and "00:00".
        List<WidgetListDataModel> list = new ArrayList<>();
        for (double lat : new double[]{48.137, 48.237}) {
            WidgetListDataModel entry = new WidgetListDataModel();
            entry.setLocation(lat, 11.575);
            entry.setTime("23:59", "00:00");
            list.add(entry);
        }
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", new Gson().toJson(list)).commit();
        // The app is launched only after the list is written, so that its location receiver reads
        // these entries.
        AppTestSupport.launch();

        // A comma decimal separator in the device locale still gives 11.1 km.
        Locale.setDefault(Locale.GERMANY);
        // The expected time difference is the milliseconds from the current minute to 23:59. It is
        // computed both before and after the broadcast, so a minute rollover during the broadcast
        // still matches one of the two values.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        long before = hhmm.parse("23:59").getTime() - hhmm.parse(hhmm.format(new Date())).getTime();
        broadcast(new Intent("getCurrentLatLong").putExtra("latitude", 48.137).putExtra("longitude", 11.575));
        long after = hhmm.parse("23:59").getTime() - hhmm.parse(hhmm.format(new Date())).getTime();
        list = widgetList();
        // The device stands on the first entry, giving 0.0. The second entry is 0.1 degree north,
        // about 0.1 × 111 km ≈ 11.1 km, and the exact comparison shows the distance is rounded to
        // one decimal.
        assertEquals(0.0, list.get(0).getDistance(), 0);
        assertEquals(11.1, list.get(1).getDistance(), 0);
        assertTrue(list.get(1).getTimediff() == before || list.get(1).getTimediff() == after);
    }

    /**
     * Mimics the extras Play services puts on a transition intent: the ENTER type, a serialized
     * list holding one never-expiring 150 m fence with the given request id, and a triggering
     * location.
     */
    static Intent enter(String id) {
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId(id)
                .setCircularRegion(48.137, 11.575, 150f).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("fused"));
    }

    /**
     * Pops all queued JavaScript and keeps the last redirectApplicationGWT argument, URL-decoded
     * to JSON. If no such call is queued, payload stays null and decoding throws, which fails the
     * test.
     */
    private static JSONObject lastRedirect(NativeToJsMessageQueue queue) throws Exception {
        Matcher m = Pattern.compile("redirectApplicationGWT\\(\"([^\"]*)\"\\)").matcher(String.valueOf(queue.popAndEncodeAsJs()));
        String payload = null;
        while (m.find()) {
            payload = m.group(1);
        }
        return new JSONObject(URLDecoder.decode(payload, "UTF-8"));
    }

    @Test
    public void enterNotifiesAndEachActionBringsItsOwnPayload() throws Exception {
        ActivityController<BaseE12> controller = AppTestSupport.launch();
        NativeToJsMessageQueue queue = AppTestSupport.bridge(AppTestSupport.appView(controller.get()));
        // Definition 7 is stored before the transition arrives, because the receiver looks up the
        // entered fence's message and actions by its id.
        app.getSharedPreferences("geo_data", 0).edit().putString("7", definition("7", 48.137, "", "Call", "Mail", "Map")).commit();

        new GeofenceTransitionsReceiver().onReceive(app, enter("7"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the app name as its tag and the geofence id 7 as its
        // numeric id.
        Notification notification = shadowOf(nm).getNotification(app.getString(R.string.app_name), 7);
        assertNotNull(nm.getNotificationChannel("M_CH_ID"));
        assertEquals("Near 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals("Mail", notification.actions[1].title);
        // The "url" preferences store the URL-encoded payload {"XMLData": default} under the id;
        // BaseE12.intentResume carries the same default.
        String stored = app.getSharedPreferences("url", 0).getString("7", null);
        assertEquals("home-7", new JSONObject(URLDecoder.decode(stored, "UTF-8")).getString("XMLData"));
        assertEquals("home-7", BaseE12.intentResume.getStringExtra("XMLData"));

        String[] labels = {"Call", "Mail", "Map"};
        // Each button must cancel the notification and start BaseE12. Delivering that start as a
        // new intent then makes the page receive that button's XML with openTarget "G", and
        // intentResume is cleared again.
        for (int i = 0; i < labels.length; i++) {
            notification.actions[i].actionIntent.send();
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(nm).getNotification(app.getString(R.string.app_name), 7));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseE12.class.getName(), started.getComponent().getClassName());
            controller.pause().newIntent(started).resume();
            JSONObject payload = lastRedirect(queue);
            assertEquals(button(labels[i]), payload.getString("XMLData"));
            assertEquals("G", payload.getString("openTarget"));
            assertNull(BaseE12.intentResume);
        }
    }

    @Test
    public void storedNotificationWithNoOrFiveActionsOrANamedIdPostsWithoutButtons() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids 7 and 8 carry no actions and five actions; "north" is a non-numeric id with one
        // action.
        String[] ids = {"7", "8", "north"};
        String[][] labels = {{}, {"A", "B", "C", "D", "E"}, {"Call"}};
        for (int i = 0; i < ids.length; i++) {
            app.getSharedPreferences("geo_data", 0).edit().putString(ids[i], definition(ids[i], 48.137, "", labels[i])).commit();
            new GeofenceTransitionsReceiver().onReceive(app, enter(ids[i]));
        }
        // Only the numeric ids 7 and 8 are looked up by notification id, and neither has buttons;
        // the total count of 3 confirms that "north" was posted too.
        for (int id = 7; id <= 8; id++) {
            // A device refuses a notification with no small icon.
            Notification notification = shadowOf(nm).getNotification(app.getString(R.string.app_name), id);
            assertNotNull(notification.getSmallIcon());
            assertEquals("Near " + id, notification.extras.getString(Notification.EXTRA_TEXT));
            assertNull(notification.actions);
        }
        assertEquals(3, shadowOf(nm).size());
    }

    @Test
    public void errorMessagesFollowTheGeofenceStatusCode() {
        // An intent carrying gms_error_code 1000 makes the receiver log the mapped message under
        // its TAG instead of handling a transition.
        new GeofenceTransitionsReceiver().onReceive(app, new Intent().putExtra("gms_error_code", 1000));
        assertEquals(1, logged(GeofenceTransitionsReceiver.TAG, "Geofence service is not available now."));
        // Codes 1001 and 1002 have their own messages, any other code such as 17 gives the unknown
        // message, an ApiException maps through its status code, and any other exception is
        // unknown.
        assertEquals("The app has registered too many geofences.", GeofenceErrorMessages.getErrorString(app, 1001));
        assertEquals("Too many pending intents were given for geofences.", GeofenceErrorMessages.getErrorString(app, 1002));
        assertEquals("Unknown geofence error.", GeofenceErrorMessages.getErrorString(app, 17));
        assertEquals("The app has registered too many geofences.",
                GeofenceErrorMessages.getErrorString(app, new ApiException(new Status(1001))));
        assertEquals("Unknown geofence error.", GeofenceErrorMessages.getErrorString(app, new IllegalStateException("x")));
    }
}

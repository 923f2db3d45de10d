/*
 * Drives the push flow under Robolectric. A Bundle goes through
 * GCMIntentService.onMessageReceived, which posts a notification whose form depends on the
 * "category" value. Notification buttons go to AcceptNotification and RejectNotification. BaseE12,
 * on resume or on a new intent, passes the payload to the page as a redirectApplicationGWT call
 * read from the Cordova message queue. The tests share static BaseE12.intentResume,
 * BaseE12.noti_id, BaseE12.GEOFENCE_LANDMARKS and the "url" preferences, where payloads are kept
 * URL-encoded under the notification id as a string.
 */
package proteus.android.partnerx;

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

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport.Result;
import proteus.android.partnerx.NotificationAction.AcceptNotification;
import proteus.android.partnerx.NotificationAction.RejectNotification;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Every push carries this text, and the tests compare the notification's EXTRA_TEXT against
     * it.
     */
    private static final String MESSAGE = "PO 42 waits for your approval";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Read back with String.valueOf(notification id) as the key to find the stored payload.
     */
    private final SharedPreferences urls = app.getSharedPreferences("url", 0);

    /**
     * Runs both before and after each test because intentResume is static and outlives a test; a
     * leftover pending push would make a later resume redirect stale data.
     */
    @Before
    @After
    public void clearPendingPush() {
        BaseE12.intentResume = null;
    }

    /**
     * Builds the data map that RemoteMessage wraps; category is left out when null, so the push
     * without any category is tested too.
     */
    private static Bundle push(String category, String xmlData) {
        Bundle data = new Bundle();
        data.putString("UUID", "u-42");
        data.putString("XMLData", xmlData);
        data.putString("message", MESSAGE);
        if (category != null) {
            data.putString("category", category);
        }
        return data;
    }

    /** Delivers the push to the app's messaging service; returns the newest notification, or null. */
    private StatusBarNotification receive(Bundle data) {
        // The service is created through Robolectric so its onCreate has run before the message
        // arrives; RemoteMessage is built straight from the Bundle.
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
        StatusBarNotification[] active = notifications.getActiveNotifications();
        // Takes the last active notification as the newest; an empty array gives null, which the
        // silent "S" case asserts.
        return active.length == 0 ? null : active[active.length - 1];
    }

    /** The payload BaseE12 last handed to redirectApplicationGWT, decoded. */
    private static JSONObject redirected(NativeToJsMessageQueue queue) throws Exception {
        // Pops everything queued for the page since the last pop; a null result becomes "null"
        // through String.valueOf, so assertTrue fails with that text as its message rather than
        // throwing.
        String js = queue.popAndEncodeAsJs();
        // Captures the quoted argument up to the first double quote, which is URL-encoded JSON.
        Matcher call = Pattern.compile("redirectApplicationGWT\\(\"([^\"]*)\"\\)").matcher(String.valueOf(js));
        assertTrue(js, call.find());
        return new JSONObject(URLDecoder.decode(call.group(1), "UTF-8"));
    }

    @Test
    public void approvalsPushOffersApproveAndRejectAndKeepsThePayload() throws Exception {
        StatusBarNotification posted = receive(push("approvals", "<po>42</po>"));
        Notification notification = posted.getNotification();
        String label = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        assertEquals(label, posted.getTag());
        assertEquals(label, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MESSAGE, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Approve", notification.actions[0].title.toString());
        assertEquals("Reject", notification.actions[1].title.toString());
        // The Reject button collects free text under the key "remark", which the reject test fills
        // in later.
        assertEquals("remark", notification.actions[1].getRemoteInputs()[0].getResultKey());

        String stored = urls.getString(String.valueOf(posted.getId()), null);
        assertEquals("<po>42</po>", new JSONObject(URLDecoder.decode(stored, "UTF-8")).getString("XMLData"));
        // The last broadcast and the pending resume intent both carry the push's UUID.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("u-42", broadcasts.get(broadcasts.size() - 1).getStringExtra("UUID"));
        assertEquals("u-42", BaseE12.intentResume.getStringExtra("UUID"));
    }

    @Test
    public void transpushIsPostedUnderItsGeofenceIdWithoutKeepingThePayload() {
        // A numeric GEOFENCE_REQUEST_ID such as "4711" becomes the notification id 4711, and
        // nothing is written to the "url" preferences.
        StatusBarNotification posted = receive(push("transpush", "{\"GEOFENCE_REQUEST_ID\":\"4711\"}"));
        assertEquals(4711, posted.getId());
        assertEquals(MESSAGE, posted.getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(urls.getAll().isEmpty());
    }

    @Test
    public void transpushWithANamedOrMissingGeofenceIdIsStillPostedAndBroadcast() {
        // Covers a non-numeric id and a missing XMLData. intentResume is reset each round, so the
        // UUID check proves that this round's push set it.
        for (String xml : new String[]{"{\"GEOFENCE_REQUEST_ID\":\"north\"}", null}) {
            BaseE12.intentResume = null;
            assertEquals(MESSAGE, receive(push("transpush", xml)).getNotification().extras.getString(Notification.EXTRA_TEXT));
            assertEquals("u-42", BaseE12.intentResume.getStringExtra("UUID"));
        }
    }

    @Test
    public void otherPushesPostAPlainNotificationAndSilentOnesNone() {
        // A missing category and an unknown one ("news") both give a notification without buttons;
        // cancelAll first makes sure receive returns this round's notification.
        for (String category : new String[]{null, "news"}) {
            notifications.cancelAll();
            Notification notification = receive(push(category, "<x/>")).getNotification();
            assertEquals(MESSAGE, notification.extras.getString(Notification.EXTRA_TEXT));
            assertNull(notification.actions);
        }
        notifications.cancelAll();
        // Category "S" posts nothing, so receive returns null.
        assertNull(receive(push("S", "<x/>")));
    }

    @Test
    public void approveAndRejectCloseTheNotificationAndPassTheDecisionToThePage() throws Exception {
        ActivityController<BaseE12> controller = launch();
        NativeToJsMessageQueue queue = bridge(appView(controller.get()));
        for (int action = 0; action < 2; action++) {
            Notification.Action button = receive(push("approvals", "<po>42</po>")).getNotification().actions[action];
            // Recovers the Intent inside the button's PendingIntent and hands it straight to the
            // receiver's onReceive, with no real broadcast.
            Intent fired = shadowOf(button.actionIntent).getSavedIntent();
            if (action == 0) {
                new AcceptNotification().onReceive(app, fired);
            } else {
                Bundle typed = new Bundle();
                typed.putString("remark", "Over budget");
                // Attaches typed text the way a reply from the notification would, so
                // RejectNotification can read the remark.
                RemoteInput.addResultsToIntent(button.getRemoteInputs(), fired, typed);
                new RejectNotification().onReceive(app, fired);
            }
            // Each decision cancels the notification it came from.
            assertEquals(0, notifications.getActiveNotifications().length);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseE12.class.getName(), started.getComponent().getClassName());
            // The receiver starts the activity from a non-Activity context, which Android only
            // allows with FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            // The decision reaches the page only on resume, so the activity is paused and resumed
            // before the queue is read.
            controller.pause().resume();
            JSONObject payload = redirected(queue);
            assertEquals("u-42", payload.getString("UUID"));
            assertEquals(action == 0 ? "approved" : "rejected", payload.getString("decision"));
            // optString falls back to null, because an approval carries no remark.
            assertEquals(action == 0 ? null : "Over budget", payload.optString("remark", null));
        }
    }

    @Test
    public void openingANotificationLetsLoginRedirectAnswerItsPayloadOnce() throws Exception {
        StatusBarNotification posted = receive(push("approvals", "<po>42</po>"));
        Intent open = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
        // Launching with the notification's content intent records its id in the static noti_id.
        BaseE12 activity = launch(open).get();
        assertEquals(posted.getId(), BaseE12.noti_id);

        CordovaWebView view = appView(activity);
        bridge(view);
        Result first = callback(view);
        plugin(activity, "LoginRedirect").execute("appResumeRedirect", new JSONArray(), first);
        // The first appResumeRedirect answers with the URL-encoded payload.
        assertEquals("u-42", new JSONObject(URLDecoder.decode(first.message(), "UTF-8")).getString("UUID"));
        Result second = callback(view);
        plugin(activity, "LoginRedirect").execute("appResumeRedirect", new JSONArray(), second);
        // A second call gets an empty message, so the payload is delivered only once.
        assertEquals("", second.message());
    }

    @Test
    public void openingWithJsonObjectStoresItAndOnNewIntentRedirects() throws Exception {
        String json = "{\"UUID\":\"u-7\",\"message\":\"a b\"}";
        ActivityController<BaseE12> controller = launch(new Intent(app, BaseE12.class).putExtra("JsonObject", json));
        // The JsonObject extra is stored URL-encoded under the current noti_id.
        assertEquals(URLEncoder.encode(json, "UTF-8"), urls.getString(String.valueOf(BaseE12.noti_id), null));

        NativeToJsMessageQueue queue = bridge(appView(controller.get()));
        String next = "{\"UUID\":\"u-8\"}";
        // A later intent replaces the stored payload and redirects at once, with no resume needed.
        controller.newIntent(new Intent(app, BaseE12.class).putExtra("JsonObject", next));
        assertEquals(URLEncoder.encode(next, "UTF-8"), urls.getString(String.valueOf(BaseE12.noti_id), null));
        assertEquals("u-8", redirected(queue).getString("UUID"));
    }

    @Test
    public void resumeWithAPendingPushRedirectsItOrAddsItsGeofence() throws Exception {
        ActivityController<BaseE12> controller = launch();
        NativeToJsMessageQueue queue = bridge(appView(controller.get()));
        receive(push("approvals", "<po>42</po>"));
        // A push that arrives while the activity is open is held in intentResume; resuming
        // redirects its XMLData, cancels the notification and clears intentResume.
        controller.pause().resume();
        assertEquals("<po>42</po>", redirected(queue).getString("XMLData"));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertNull(BaseE12.intentResume);

        // XMLData in geofence form: on resume it registers a landmark under its
        // GEOFENCE_REQUEST_ID instead of redirecting.
        String fence = "{\"default\":\"1\",\"latitude\":\"12.97\",\"longitude\":\"77.59\",\"radius\":\"150\","
                + "\"GEOFENCE_REQUEST_ID\":\"push-fence\",\"message\":\"Site\",\"start_time\":\"\","
                + "\"end_time\":\"\",\"actions\":\"[]\"}";
        BaseE12.intentResume = new Intent().putExtra("XMLData", fence);
        controller.pause().resume();
        assertFalse(String.valueOf(queue.popAndEncodeAsJs()).contains("redirectApplicationGWT"));
        assertTrue(BaseE12.GEOFENCE_LANDMARKS.containsKey("push-fence"));
    }

    @Test
    public void doneClickBroadcastRunsTheNamedFunctionInThePage() throws Exception {
        NativeToJsMessageQueue queue = bridge(appView(launch().get()));
        // setPackage keeps the broadcast inside the app; idling the main looper delivers it, and
        // the page then gets a call to onDone with "done".
        app.sendBroadcast(new Intent("doneclick").setPackage(app.getPackageName()).putExtra("functionname", "onDone"));
        ShadowLooper.idleMainLooper();
        assertTrue(queue.popAndEncodeAsJs().contains("onDone(\"done\");"));
    }
}

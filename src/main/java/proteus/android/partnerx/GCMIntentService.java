/*
 * Receives Firebase data messages, turns each into a system notification or a silent stored
 * record, and passes the payload to BaseE12. onMessageReceived copies every data entry into one
 * Bundle, then calls createNotification before sendGCMIntent, which stores the payload intent in
 * BaseE12.intentResume and broadcasts it. createNotification picks an id and branches on the
 * category key: approvals get Approve and Reject actions, transpush reuses a geofence id, S is
 * stored without posting, and anything else gets a plain notification. Per-message state such as
 * randomId, the preference editor and the silent helper lives in fields, so this call order
 * matters.
 */
package proteus.android.partnerx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.proteus.CrossHtmlVideo.ConstantClassCrossPlatForm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import proteus.android.partnerx.NotificationAction.AcceptNotification;
import proteus.android.partnerx.NotificationAction.RejectNotification;

/**
 * GCMIntentService
 *
 *<br> This class will work as a middle layer between GCM server and BaseE12 class(cordova webview)
 */
public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Application context, set again by onMessageReceived for each message before
     * createNotification runs.
     */
    Context mContext;

    /**
     * Tap action of the latest notification; createNotification replaces it on every call.
     */
    PendingIntent contentIntent = null;

    Intent notificationIntent;

    private static final String TAG = "GCMIntentService";

    /**
     * Built in onMessageReceived and used only for category S, so createNotification called before
     * any message has arrived would reach a null field on that path.
     */
    ConstantClassCrossPlatForm silentNotificationOperation;

    /**
     * Name of the shared preferences file that getJsondata writes payloads into.
     */
    public static final String PREFS = "url";

    /**
     * Static list that grows by one entry per received push for the life of the process, including
     * null when the payload has no message key.
     */
    public static ArrayList<String> previousMsg = new ArrayList<String>();

    /**
     * Overwritten by createNotification with the GEOFENCE_REQUEST_ID string from a transpush
     * payload's XMLData.
     */
    public String GEOFENCE_REQUEST_ID = "GEOFENCE_ID";
    public float GEOFENCE_RADIUS;


    /**
     * Payload of the most recent createNotification call.
     */
    Bundle bundledata;

    /**
     * Application label used as the notification tag; notify pairs it with randomId, so a later
     * notification with the same id replaces the earlier one.
     */
    private static String getAppName(Context context) {
        CharSequence appName =
                context
                        .getPackageManager()
                        .getApplicationLabel(context.getApplicationInfo());
        return (String) appName;
    }

    /**
     * Callback method for on message receive
     *
     * @param message GCM message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: ");
        Map<String, String> data = message.getData();
        String msg = data.get("message");
        Bundle bundle = new Bundle();
        // Every data entry becomes a string extra; this one bundle feeds both the notification and
        // the broadcast intent, so keys from the push reach both unchanged.
        Iterator<Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> pair = it.next();
            bundle.putString(pair.getKey(), pair.getValue());
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Both fields must be set here, before createNotification, which relies on
        // silentNotificationOperation for silent pushes.
        mContext = getApplicationContext();
        silentNotificationOperation = new ConstantClassCrossPlatForm(
                mContext);

        previousMsg.add(msg);

        // The notification is built from the same bundle that sendGCMIntent then hands to BaseE12.
        createNotification(bundle);

        sendGCMIntent(intent);
    }


    /**
     * Method for sending Intent to BaseE12 or cordova activity
     *
     * @param intentResume intent handed to BaseE12 and broadcast
     */
    private void sendGCMIntent(Intent intentResume) {
        // BaseE12 reads this static field; each new push overwrites it, so only the latest payload
        // is held there.
        BaseE12.intentResume = intentResume;
        sendBroadcast(intentResume);
    }

    /**
     * Notification id shared by createNotification and getJsondata: it is the notify id, the
     * request code of all three PendingIntents and the preferences key of the stored payload.
     */
    int randomId;

    /**
     * Method for creating custom notification
     *
     * @param bundledata push payload
     */
    public void createNotification(Bundle bundledata) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The editor must exist before getJsondata runs further down, since that method writes
        // through it.
        notification = this.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        editor = notification.edit();
        this.bundledata = bundledata;
        String appName = getAppName(GCMIntentService.this);
        // Any of these is null when the push omits the key; XMLData is parsed only for transpush.
        String UUID = bundledata.getString("UUID");
        String XMLData = bundledata.getString("XMLData");
        String category = bundledata.getString("category");
        String message =bundledata.getString("message");

        Log.e("GCM", "UUID= " + UUID);
        Log.e("GCM", "XMLData= " + XMLData);
        Log.e("GCM", "category= " + category);
        NotificationCompat.Builder mBuilder = null;
        Random rand = new Random();

        // For transpush, the id is the GEOFENCE_REQUEST_ID read from the XMLData JSON. Missing
        // XMLData, a JSON error or a non-numeric id leaves the random id set first.
        if (category != null && category.length() > 0 && category.equalsIgnoreCase("transpush")) {
            // Example: XMLData {"GEOFENCE_REQUEST_ID":"42"} gives id 42, so a second transpush for
            // the same geofence replaces the first notification instead of adding one.
            randomId = rand.nextInt(100000);
            try {
                JSONObject categoryJson = new JSONObject(XMLData);
                GEOFENCE_REQUEST_ID = categoryJson.getString("GEOFENCE_REQUEST_ID");
                Log.e("GCM", "GEOFENCE_REQUEST_ID " + GEOFENCE_REQUEST_ID);
                randomId = Integer.parseInt(GEOFENCE_REQUEST_ID);
            } catch (JSONException | NumberFormatException | NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // Ids run from 0 to 99999. getJsondata must follow this assignment because it stores
            // the payload under this id; a null category and category S also pass through here, so
            // silent payloads are stored as well.
            randomId = rand.nextInt(100000);
            getJsondata(bundledata);
        }

        // The remark input is attached only to the Reject action, so the text a user types reaches
        // RejectNotification under the key remark.
        String label = getString(R.string.remark);
        RemoteInput remoteInput;
        remoteInput = new RemoteInput.Builder("remark")
                .setLabel(label).build();

        // putExtras runs last, so a payload key named data or notificationId replaces the value
        // set just before it.
        notificationIntent = new Intent(getApplicationContext(),
                BaseE12.class);
        notificationIntent.putExtra("notificationId", randomId);
        notificationIntent.putExtra("NOTIFICATION_ID", randomId);
        notificationIntent.putExtra("data", XMLData);
        notificationIntent.putExtras(bundledata);

        // FLAG_ONE_SHOT lets the tap intent fire once; the request code randomId keeps it distinct
        // from the tap intents of notifications with other ids.
        contentIntent = PendingIntent.getActivity(getApplicationContext(),
                randomId, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // Accept Action
        Intent acceptIntent = new Intent(this, AcceptNotification.class);
        // Both action intents carry the id under notID, the message under msg and every payload
        // key.
        acceptIntent.putExtra("notID", randomId);
        acceptIntent.putExtra("msg", message);
        acceptIntent.putExtras(bundledata);
        // Accept and reject share the request code but target different receiver classes, so they
        // stay separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one with the same id.
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this,
                randomId, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Reject Action
        Intent rejectIntent = new Intent(this, RejectNotification.class);
        rejectIntent.putExtra("notID", randomId);
        rejectIntent.putExtra("msg", message);
        rejectIntent.putExtras(bundledata);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this,
                randomId, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.e(TAG,"==== message : "+message);

        // Reject action with a remark input
        NotificationCompat.Action actionReject = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_content_clear, "Reject",
                rejectPendingIntent).addRemoteInput(remoteInput).build();
        // Categories match case-insensitively; a null category falls to the last else, which posts
        // a plain notification with no Approve or Reject action and, from Jelly Bean on, no
        // explicit priority.
        if (category != null) {
            if (category.equalsIgnoreCase("approvals")) {
                // Before Jelly Bean there is no big-text style; sound, vibration and auto-cancel
                // are added to the built notification's defaults and flags, and the flag overrides
                // setAutoCancel(false), so a tap still dismisses it.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mBuilder = new NotificationCompat.Builder(
                            getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setSmallIcon(R.drawable.icon)
                            .setAutoCancel(false)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setContentText(message)
                            .addAction(R.drawable.ic_stat_navigation_check,
                                    "Approve", acceptPendingIntent)
                            .addAction(actionReject)
                            .setContentIntent(contentIntent);

                    Notification notification = mBuilder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(appName, randomId,
                            notification);
                } else {
                    // Big-text style shows the whole message when the notification is expanded,
                    // while setContentText gives the one-line form.
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(message);
                    mBuilder = new NotificationCompat.Builder(
                            getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setSmallIcon(R.drawable.icon)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(false)
                            .setTicker(message)
                            .addAction(R.drawable.ic_stat_navigation_check,
                                    "Approve", acceptPendingIntent)
                            .addAction(actionReject)
                            .setContentText(message)
                            .setContentIntent(contentIntent)
                            .setStyle(bigStyle);

                    // On Oreo and later a notification needs a channel: channel 10011 is created
                    // with high importance, red lights and vibration, and the builder is pointed
                    // at it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel("10011", "Information Notification", importance);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        mBuilder.setChannelId("10011");
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                    Notification notification = mBuilder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    mNotificationManager.notify(appName, randomId,
                            notification);

                }
            } else if (category.equalsIgnoreCase("transpush")) {
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.bigText(message);

                // The builder starts on channel M_CH_ID, but on Oreo and later setChannelId below
                // switches it to 10011.
                mBuilder = new NotificationCompat.Builder(getApplicationContext(), "M_CH_ID")
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setSmallIcon(R.drawable.icon)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(false)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setStyle(bigStyle);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel("10011", "Information Notification", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    mBuilder.setChannelId("10011");
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                Notification notification = mBuilder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                mNotificationManager.notify(appName, randomId,
                        notification);
            } else if (category.equalsIgnoreCase("S")) {
                Log.d(TAG, "createNotification: inside category silent");
                Log.d(TAG, "createNotification: category: " + category);
                // Silent push: UUID and XMLData go to the helper and the method returns without
                // posting, so the builder updates at the end are skipped.
                silentNotificationOperation.insertSilentNotificationData(UUID, XMLData);
                return;
            } else {
                // Any other non-null category gets the same plain notification as a missing
                // category, but with PRIORITY_MAX set.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mBuilder = new NotificationCompat.Builder(getApplicationContext())
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setSmallIcon(R.drawable.icon)
                            .setAutoCancel(false)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentText(message)
                            .setContentIntent(contentIntent);
                    Notification notification = mBuilder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    mNotificationManager.notify(appName, randomId, notification);
                } else {

                    mBuilder = new NotificationCompat.Builder(getApplicationContext());
                    mBuilder.setContentTitle(getResources().getString(R.string.app_name));
                    mBuilder.setSmallIcon(R.drawable.icon);
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    mBuilder.setAutoCancel(false);
                    mBuilder.setTicker(message);
                    mBuilder.setContentText(message);
                    mBuilder.setContentIntent(contentIntent);
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(message);
                    mBuilder.setStyle(bigStyle);
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel("10011","Information Notification", importance);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100,200, 300, 400, 500, 400, 300, 200, 400});
                        mBuilder.setChannelId("10011");
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                    Notification notification = mBuilder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    mNotificationManager.notify(appName, randomId, notification);
                }
            }
        } else {
            // Reached only when the payload has no category key.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setSmallIcon(R.drawable.icon)
                        .setAutoCancel(false)
                        .setTicker(message)
                        .setContentText(message)
                        .setContentIntent(contentIntent);
                Notification notification = mBuilder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(appName, randomId, notification);
            } else {

                mBuilder = new NotificationCompat.Builder(getApplicationContext());
                mBuilder.setContentTitle(getResources().getString(R.string.app_name));
                mBuilder.setSmallIcon(R.drawable.icon);
                mBuilder.setAutoCancel(false);
                mBuilder.setTicker(message);
                mBuilder.setContentText(message);
                mBuilder.setContentIntent(contentIntent);
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.bigText(message);
                mBuilder.setStyle(bigStyle);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel("10011","Information Notification", importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100,200, 300, 400, 500, 400, 300, 200, 400});
                    mBuilder.setChannelId("10011");
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                Notification notification = mBuilder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                mNotificationManager.notify(appName, randomId, notification);


            }
        }
        // mBuilder stays null only on the silent path, which has already returned. A null message
        // becomes placeholder text; msgcnt, when present, must be an integer string or
        // Integer.parseInt throws NumberFormatException.
        if (mBuilder != null) {
            if (message != null) {
                mBuilder.setContentText(message);
            } else {
                mBuilder.setContentText("<missing message content>");
            }
            String msgCount = bundledata.getString("msgcnt");
            if (msgCount != null) {
                mBuilder.setNumber(Integer.parseInt(msgCount));
            }

        }
    }

    SharedPreferences notification;
    SharedPreferences.Editor editor;

    /**
     * This will get the bundle data and save it to shared preferences
     *
     * @param bundledata push payload to store
     */
    public void getJsondata(Bundle bundledata) {
        // Each bundle value is wrapped with JSONObject.wrap and put under its own key; a key that
        // fails is logged and skipped while the rest still go in.
        JSONObject mainJsonObject = new JSONObject();
        for (String key : bundledata.keySet()) {
            try {
                mainJsonObject.put(key, JSONObject.wrap(bundledata.get(key)));
            } catch (JSONException e) {
                Log.e("GCMIntentService", "Error while creating json object");
            }
        }
        String postBundleData = mainJsonObject.toString();
        if (postBundleData != null && postBundleData.length() > 0) {
            // The JSON text is URL-encoded and stored under randomId as a string, so id 5731
            // stores it under key 5731; commit writes synchronously before returning.
            postBundleData = URLEncoder.encode(postBundleData);
            try {
                editor.putString(String.valueOf(randomId), postBundleData);
                editor.commit();
            } catch (Exception e) {
                Log.e("Presto", "Exception : onResume ::" + e.getMessage());
            }
        }
    }
}

/*
 * Handles geofence broadcasts from Location Services, and on an enter transition posts a
 * notification built from JSON stored for the triggering geofence. onReceive sets mContext and
 * appname, getGeofenceTransitionDetails sets geofenceid, and sendNotification reads all three, so
 * sendNotification depends on that order. sendNotification reads the message, a default XML
 * payload and an array of XML action strings from the "geo_data" preferences. It gives one button
 * per action, labelled with that action's BUTTON_NAME text. Each payload bundle is also serialized
 * by getJsondata into the "url" preferences under the notification id. The static helpers turn
 * such JSON text back into string-only bundles.
 */
package proteus.android.partnerx.Geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.NotificationAction.GeoFenceNotificationActionservice;
import proteus.android.partnerx.R;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsReceiver extends BroadcastReceiver {
    /**
     * Name of the preferences file that holds one JSON string per geofence, keyed by the geofence
     * request id; sendNotification reads it.
     */
    public static final String GEO_PREFS = "geo_data";
    /**
     * Name of the preferences file that getJsondata writes URL-encoded JSON payloads into, keyed
     * by the notification id as decimal text.
     */
    public static final String PREFS = "url";
    /**
     * Set at the start of each onReceive; getTransitionString, sendNotification and getJsondata
     * all read it, so they only work after onReceive has run on this instance.
     */
    Context mContext;
    /**
     * Used as the notification tag; together with NOTIFICATION_ID it decides which posted
     * notification a new one replaces.
     */
    String appname;
    public static final String TAG = GeofenceTransitionsReceiver.class.getSimpleName();
    /**
     * Request id of the last geofence in the triggering list; sendNotification builds its
     * notification for this one id only.
     */
    public String geofenceid;
    /**
     * Reused for both preference files: sendNotification opens "geo_data" into it, and each
     * getJsondata call replaces it with "url".
     */
    SharedPreferences notification;
    /**
     * Derived from geofenceid at the start of sendNotification and reused as notification id,
     * PendingIntent request code and "url" preference key.
     */
    int NOTIFICATION_ID;
    Bundle extras;
    Intent notificationIntent;
    PendingIntent contentIntent;
    SharedPreferences.Editor editor;
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Labels parsed from the action XML strings, in array order; a label is null when its XML has
     * no BUTTON_NAME element.
     */
    String button1,button2,button3,button4;
    /**
     * Number of action entries in the stored JSON; it picks both the parsing branch and the switch
     * case that adds buttons.
     */
    int actionarray_length;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext=context;
        // Only a non-null event is processed; for any other intent the method returns without
        // logging or notifying.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            // Computed before the error check, so it is already set whenever a notification is
            // posted.
            appname = getAppName(context);

            // An error event is logged with its translated message and ends processing; no
            // notification is posted for it.
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceErrorMessages.getErrorString(context,
                        geofencingEvent.getErrorCode());
                Log.e(TAG, errorMessage);
                return;
            }



            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {

                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();


                // Called for its side effect as well as the log text: it sets geofenceid, which
                // sendNotification needs below.
                String geofenceTransitionDetails = getGeofenceTransitionDetails(
                        geofenceTransition,
                        triggeringGeofences
                );
                // When the static flag in BaseE12 is true the transition is only logged and no
                // notification is posted.
                if(BaseE12.isAddgeofence){

                }else{
                    sendNotification();
                }
                // Send notification and log the transition details.

                Log.i(TAG, geofenceTransitionDetails);
            } else {
                // Log the error.
                Log.e(TAG, context.getString(R.string.geofence_transition_invalid_type,
                        geofenceTransition));
            }
        }
    }



    /**
     * Returns the localized transition name followed by ": Geofence", for example the entered
     * string plus ": Geofence". The ids are logged one by one rather than added to the result.
     * Each loop pass overwrites geofenceid, so with fences "7" and "9" triggered together
     * geofenceid ends as "9".
     */
    private String getGeofenceTransitionDetails(int geofenceTransition,
                                                List<Geofence> triggeringGeofences) {

        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        for (Geofence geofence : triggeringGeofences) {
            geofenceid=geofence.getRequestId();
            Log.e(TAG,geofenceid);
        }

        return geofenceTransitionString + ": Geofence";
    }




    public void sendNotification() {
        // A decimal request id is itself the number used as the notification id, every
        // PendingIntent request code and the key in the "url" preferences; any other id uses its
        // hash, so each geofence still keeps one number.
        try {
            NOTIFICATION_ID= Integer.parseInt(geofenceid);
        } catch (NumberFormatException e) {
            NOTIFICATION_ID= geofenceid.hashCode();
        }
        // A geofence with no stored entry yields "", which the JSONObject constructor rejects with
        // a JSONException. The catch at the end then skips the notification.
        notification= mContext.getSharedPreferences(GEO_PREFS, Context.MODE_PRIVATE);
        String stored=notification.getString(geofenceid,"");

        try {
            // The stored object must hold "default", "message" and "actions"; if any is missing,
            // getString throws and no notification is posted.
            JSONObject object = new JSONObject(stored);
            String title = object.getString("default");
            String descp = object.getString("message");
            String defaultdata=object.getString("default");
            Log.e("defaultdata",":"+defaultdata);
            // The actions value is read back as text and parsed again, so it may be stored either
            // as a JSON array or as a string holding one.
            String buttondata=object.getString("actions");
            JSONArray actionsarray = new JSONArray(buttondata);
            actionarray_length=actionsarray.length();
            Bundle parameters = null,parameters1 = null,parameters2 = null,parameters3 = null;
            // Only 1 to 4 actions get buttons; any other count matches no branch here, leaving
            // every parameter bundle null, and the switch below posts the notification with no
            // action.
            if(actionarray_length==1) {
                // Each action is itself an XML string that is parsed here only to pull out its
                // button label; the raw XML is passed on unchanged in the bundle.
                String b1 = actionsarray.getString(0);
                Log.e("buttondata", ":" + b1);
                if (b1 != null) {
                    // The XML text is fed as UTF-8 bytes, and a null encoding in setInput lets the
                    // parser detect the encoding itself.
                    ByteArrayInputStream bi = new ByteArrayInputStream(b1.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    // With namespace processing off, getName returns tag names exactly as written,
                    // so "BUTTON_NAME" is matched literally.
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button1 = parseXMLAndStoreIt(myparser);
                    // Every action bundle carries the same three keys as the default bundle below;
                    // only XMLData differs between them.
                    parameters = new Bundle();
                    parameters.putString("openTarget", "G");
                    parameters.putString("XMLData", b1);
                    parameters.putString("geofencetransition","yes");
                    // getJsondata writes under the same NOTIFICATION_ID key each time, so each
                    // call replaces what the previous one stored.
                    getJsondata(parameters);
                }
            }else if(actionarray_length==2){
                String b1 = actionsarray.getString(0);
                String b2 = actionsarray.getString(1);
                if (b1 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b1.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button1  = parseXMLAndStoreIt(myparser);
                    parameters = new Bundle();
                    parameters.putString("openTarget", "G");
                    parameters.putString("XMLData", b1);
                    parameters.putString("geofencetransition","yes");
                    getJsondata(parameters);
                }
                if (b2 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b2.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button2  = parseXMLAndStoreIt(myparser);
                    parameters1 = new Bundle();
                    parameters1.putString("openTarget", "G");
                    parameters1.putString("XMLData", b2);
                    parameters1.putString("geofencetransition","yes");
                    getJsondata(parameters1);
                }
            }else if(actionarray_length==3){
                String b1 = actionsarray.getString(0);
                String b2 = actionsarray.getString(1);
                String b3 = actionsarray.getString(2);
                if (b1 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b1.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button1=parseXMLAndStoreIt(myparser);
                    parameters = new Bundle();
                    parameters.putString("openTarget", "G");
                    parameters.putString("XMLData", b1);
                    parameters.putString("geofencetransition","yes");
                    getJsondata(parameters);
                }
                if (b2 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b2.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button2=parseXMLAndStoreIt(myparser);
                    parameters1 = new Bundle();
                    parameters1.putString("openTarget", "G");
                    parameters1.putString("XMLData", b2);
                    parameters1.putString("geofencetransition","yes");
                    getJsondata(parameters1);
                }
                if (b3 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b3.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button3=parseXMLAndStoreIt(myparser);
                    parameters2 = new Bundle();
                    parameters2.putString("openTarget", "G");
                    parameters2.putString("XMLData", b3);
                    parameters2.putString("geofencetransition","yes");
                    getJsondata(parameters2);
                }
            }else if(actionarray_length==4){
                String b1 = actionsarray.getString(0);
                String b2 = actionsarray.getString(1);
                String b3 = actionsarray.getString(2);
                String b4 = actionsarray.getString(3);

                if (b1 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b1.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button1=parseXMLAndStoreIt(myparser);
                    parameters = new Bundle();
                    parameters.putString("openTarget", "G");
                    parameters.putString("XMLData", b1);
                    parameters.putString("geofencetransition","yes");
                    getJsondata(parameters);
                }
                if (b2 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b2.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button2 = parseXMLAndStoreIt(myparser);
                    parameters1 = new Bundle();
                    parameters1.putString("openTarget", "G");
                    parameters1.putString("XMLData", b2);
                    parameters1.putString("geofencetransition","yes");
                    getJsondata(parameters1);
                }
                if (b3 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b3.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button3=parseXMLAndStoreIt(myparser);
                    parameters2 = new Bundle();
                    parameters2.putString("openTarget", "G");
                    parameters2.putString("XMLData", b3);
                    parameters2.putString("geofencetransition","yes");
                    getJsondata(parameters2);
                }
                if (b4 != null) {
                    ByteArrayInputStream bi = new ByteArrayInputStream(b4.getBytes(Charset.forName("UTF-8")));
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(bi, null);
                    button4=parseXMLAndStoreIt(myparser);
                    parameters3 = new Bundle();
                    parameters3.putString("openTarget", "G");
                    parameters3.putString("XMLData", b4);
                    parameters3.putString("geofencetransition","yes");
                    getJsondata(parameters3);
                }
            }



            // Written after all action bundles, so the "url" entry for this notification id ends
            // up holding the default payload.
            extras = new Bundle();
            extras.putString("openTarget", "G");
            extras.putString("XMLData", defaultdata);
            extras.putString("geofencetransition","yes");
            getJsondata(extras);
            // The content intent opens BaseE12 with the notification id and the default payload's
            // three extras.
            notificationIntent = new Intent(mContext.getApplicationContext(), BaseE12.class);
            notificationIntent.putExtra("notificationId", NOTIFICATION_ID);
            notificationIntent.putExtras(extras);

            // Request code NOTIFICATION_ID with FLAG_ONE_SHOT gives a tap intent that can be sent
            // only once.
            contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            // The same intent is kept in a static field of BaseE12 as well as in the
            // PendingIntent.
            BaseE12.intentResume=notificationIntent;
            // On Android 8 and later a notification is only shown if a channel with this id is
            // registered; it is registered before notify below.
            String channelId="M_CH_ID";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId);
            PendingIntent pIntent,pIntent1,pIntent2,pIntent3;
            Intent intent = null,intent1 = null,intent2 = null,intent3 = null;
            // Cases 1 to 4 add as many buttons as actions were parsed; default covers zero or more
            // than four actions.
            switch (actionarray_length)
            {
                case 1:
                    // Each button sends a broadcast to GeoFenceNotificationActionservice carrying
                    // the notification id, the geofence request id and that action's bundle.
                    intent = new Intent(mContext,GeoFenceNotificationActionservice.class);
                    intent.putExtra("notID",NOTIFICATION_ID);
                    intent.putExtra("geofenceReqid",geofenceid);
                    if(parameters!=null) {
                        intent.putExtras(parameters);
                    }
                    // FLAG_ONE_SHOT limits this action to a single send.
                    pIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Color.BLACK)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(descp)
                            .setContentIntent(contentIntent)
                            .addAction(0, button1, pIntent);
                    break;
                case 2:
                    intent = new Intent(mContext,GeoFenceNotificationActionservice.class);
                    intent.putExtra("notID", NOTIFICATION_ID);
                    intent.putExtra("geofenceReqid", geofenceid);
                    if(parameters!=null) {
                        intent.putExtras(parameters);
                    }
                    // The first action intent has no action string, while the later ones get
                    // "action1" to "action3". This keeps the intents different for PendingIntent
                    // matching, because extras are ignored in that comparison and all four share
                    // the request code NOTIFICATION_ID.
                    pIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
                    intent1 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent1.putExtra("notID", NOTIFICATION_ID);
                    intent1.putExtra("geofenceReqid", geofenceid);
                    if(parameters1!=null) {
                        intent1.putExtras(parameters1);
                    }
                    // Without setAction here, this intent would compare equal to the first one and
                    // both buttons would resolve to one PendingIntent.
                    pIntent1 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent1.setAction("action1"), PendingIntent.FLAG_ONE_SHOT);
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Color.BLACK)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(descp)
                            .setContentIntent(contentIntent)
                            .addAction(0, button1, pIntent)
                            .addAction(0, button2, pIntent1)
                            .setContentText(descp);
                    break;
                case 3:
                    intent = new Intent(mContext,GeoFenceNotificationActionservice.class);
                    intent.putExtra("notID", NOTIFICATION_ID);
                    intent.putExtra("geofenceReqid", geofenceid);
                    if(parameters!=null) {
                        intent.putExtras(parameters);
                    }
                    pIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
                    intent1 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent1.putExtra("notID", NOTIFICATION_ID);
                    intent1.putExtra("geofenceReqid", geofenceid);
                    if(parameters1!=null) {
                        intent1.putExtras(parameters1);
                    }
                    pIntent1 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent1.setAction("action1"), PendingIntent.FLAG_ONE_SHOT);
                    intent2 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent2.putExtra("notID", NOTIFICATION_ID);
                    intent2.putExtra("geofenceReqid", geofenceid);
                    if(parameters2!=null) {
                        intent2.putExtras(parameters2);
                    }
                    pIntent2 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent2.setAction("action2"), PendingIntent.FLAG_ONE_SHOT);
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Color.BLACK)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(descp)
                            .setContentIntent(contentIntent)
                            .addAction(0, button1, pIntent)
                            .addAction(0, button2, pIntent1)
                            .addAction(0, button3,pIntent2)
                            .setContentText(descp);
                    break;
                case 4:
                    intent = new Intent(mContext,GeoFenceNotificationActionservice.class);
                    intent.putExtra("notID", NOTIFICATION_ID);
                    intent.putExtra("geofenceReqid", geofenceid);
                    if(parameters!=null) {
                        intent.putExtras(parameters);
                    }
                    pIntent = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
                    intent1 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent1.putExtra("notID", NOTIFICATION_ID);
                    intent1.putExtra("geofenceReqid", geofenceid);
                    if(parameters1!=null) {
                        intent1.putExtras(parameters1);
                    }
                    pIntent1 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent1.setAction("action1"), PendingIntent.FLAG_ONE_SHOT);
                    intent2 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent2.putExtra("notID", NOTIFICATION_ID);
                    intent2.putExtra("geofenceReqid", geofenceid);
                    if(parameters2!=null) {
                        intent2.putExtras(parameters2);
                    }
                    pIntent2 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent2.setAction("action2"), PendingIntent.FLAG_ONE_SHOT);
                    intent3 = new Intent(mContext, GeoFenceNotificationActionservice.class);
                    intent3.putExtra("notID", NOTIFICATION_ID);
                    intent3.putExtra("geofenceReqid", geofenceid);
                    if(parameters3!=null) {
                        intent3.putExtras(parameters3);
                    }
                    pIntent3 = PendingIntent.getBroadcast(mContext, NOTIFICATION_ID, intent3.setAction("action3"), PendingIntent.FLAG_ONE_SHOT);
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Color.BLACK)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(descp)
                            .setContentIntent(contentIntent)
                            .addAction(0, button1, pIntent)
                            .addAction(0, button2, pIntent1)
                            .addAction(0, button3,pIntent2)
                            .addAction(0, button4,pIntent3);
                    break;
                // With no buttons, tapping the notification body is the only action.
                default:
                    builder.setSmallIcon(R.drawable.icon)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Color.BLACK)
                            .setContentTitle(mContext.getResources().getString(R.string.app_name))
                            .setContentText(descp)
                            .setContentIntent(contentIntent);
                    break;
            }
            // Auto-cancel removes the notification when its body is tapped; the FLAG_AUTO_CANCEL
            // set below has the same effect.
            builder.setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = builder.build();

            // Vibration and sound defaults are added to the built notification; on Android 8 and
            // later the channel's settings decide these instead.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            if(notificationManager !=null){
                // Registering an existing channel id again leaves its importance as first set, so
                // calling this on every notification does no harm.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Geofence Notification", NotificationManager.IMPORTANCE_HIGH));
                // A later transition for the same geofence, with the same app label, replaces this
                // notification instead of adding a second.
                notificationManager.notify(appname, NOTIFICATION_ID, notification);
            }

        }catch (JSONException | XmlPullParserException e) {
            // Parse failures end the method without notifying; payloads already written to the
            // "url" preferences stay there.
            e.printStackTrace();
        }


    }

    /**
     * onReceive only calls this for enter transitions; the exit and unknown strings are reached
     * only if another caller passes other values.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return mContext.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return mContext.getString(R.string.geofence_transition_exited);
            default:
                return mContext.getString(R.string.unknown_geofence_transition);
        }


    }
    /**
     * Returns the app label shown to users, which onReceive stores for use as the notification
     * tag.
     */
    private static String getAppName(Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    /**
     * Serializes every bundle entry into one JSON object, URL-encodes it and stores it in the
     * "url" preferences under the current NOTIFICATION_ID. With id 12 and the bundle openTarget=G,
     * XMLData=<a/>, geofencetransition=yes, key "12" receives the encoded form of
     * {"openTarget":"G","XMLData":"<a/>","geofencetransition":"yes"}, in whatever key order the
     * bundle yields. A key that fails to convert is logged and left out.
     */
    public void getJsondata(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {

                // wrap turns bundle values into JSON-compatible values, for example strings stay
                // strings and collections become JSON arrays.
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Log.e(TAG, "Error while creating json object");
            }
        }
        String strExtra = jsonObject.toString();
        if (null != strExtra && strExtra.length() > 0) {

            // URL encoding lets the JSON text be stored and later decoded intact; readers must
            // decode it before parsing.
            String strEncodedExtra = URLEncoder.encode(strExtra);
            try {
                notification= mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                editor = notification.edit();
                // commit writes synchronously, so the value is on disk before the next getJsondata
                // call replaces it.
                editor.putString(String.valueOf(NOTIFICATION_ID), strEncodedExtra);
                editor.commit();

            } catch (Exception e) {
                Log.e("Presto", "Exception : onResume ::" + e.getMessage());
            }
        }
    }


    /**
     * Converts json string to Bundle.
     *
     * @param jsonString         Json data
     * @return                   Bundle data, or null if the string is not valid json
     */
    public static Bundle jsonStringToBundle(String jsonString) {
        // Returns null instead of throwing when the text is not a JSON object, so callers must
        // check for null.
        try {
            JSONObject jsonObject = toJsonObject(jsonString);
            return jsonToBundle(jsonObject);
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Converts json string to json object.
     *
     * @param jsonString            Json data
     * @return                      Json data
     * @throws JSONException        Exceptions
     */
    public static JSONObject toJsonObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * Converts json object to bundle.
     *
     * @param jsonObject            Json data
     * @return                      Bundle data
     * @throws JSONException      Exceptions
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        // Every value is stored as a string: a number 5 becomes "5", and a nested object or array
        // becomes its JSON text. Non-string types are not kept in the bundle.
        Bundle bundle = new Bundle();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = jsonObject.getString(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

    /**
     * Scans the whole document, remembering the most recent text node, and copies it into the
     * label each time a BUTTON_NAME end tag is reached. "<A><BUTTON_NAME>Open</BUTTON_NAME></A>"
     * returns "Open". With several BUTTON_NAME elements the last one wins. An empty BUTTON_NAME
     * takes whatever text came before it. No BUTTON_NAME gives null.
     */
    public String parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        String button_label = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is only switched on at END_TAG, where it
                // always holds the tag name.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "BUTTON_NAME":
                                button_label = text;
                                Log.e("BUTTON_NAME","button_label= "+button_label);
                                break;
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return button_label;
    }
}

/*
 * Holds one row of the widget list: its message, start and end times, distance, time difference
 * and an ordered map from action label to action value. MyWidgetRemoteViewsFactory fills these
 * objects through Gson from stored JSON, so the field names double as JSON keys, and renaming one
 * stops that field from loading.
 */
package proteus.android.partnerx.AppWidget;

import java.util.LinkedHashMap;

public class WidgetListDataModel implements Comparable<WidgetListDataModel> {

    String message;
    String geofence_id;
    String StartTime;
    String EndTime;
    int size;
    long diff;
    boolean isAtTop = false;
    double latitude;
    double longitude;
    double distance;
    /**
     * Insertion order is kept, and the factory relies on it to put labels on buttons one to five.
     */
    LinkedHashMap<String, String> data = new LinkedHashMap<>();

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LinkedHashMap<String, String> getActionData() {
        return data;
    }

    public void setActionData(String text, String sy_id) {
        // Adding an existing label replaces its value but keeps its original position.
        data.put(text, sy_id);
    }

    public String getGeofence_id() {
        return geofence_id;
    }

    public void setGeofence_id(String geofence_id) {
        this.geofence_id = geofence_id;
    }

    public int getActionSize() {
        // Kept separately from the map's size; the factory picks the button count from this value.
        return size;
    }

    public void setActionSize(int size) {
        this.size = size;
    }

    public boolean isAtTop() {
        return isAtTop;
    }

    public void setAtTop(boolean isAtTop) {
        this.isAtTop = isAtTop;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double lat, double lon) {
        this.latitude = lat;
        this.longitude = lon;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double d) {
        distance = d;
    }

    /**
     * Orders only by isAtTop: flagged rows sort before unflagged ones, and distance and time are
     * ignored.
     */
    public int compareTo(WidgetListDataModel other) {


        // Rows flagged at top come first; rows with the same flag are equal.
        if (isAtTop == other.isAtTop)
            return 0;
        else
            return isAtTop ? -1 : 1;
    }

    public void setTime(String start, String End) {
        this.StartTime = start;
        this.EndTime = End;
    }

    public String getStartTime() {
        return this.StartTime;
    }

    public String getEndTime() {
        return this.EndTime;
    }

    public void setTimediff(long timediff) {
        this.diff = timediff;

    }

    public long getTimediff() {
        return this.diff;
    }


}

/*
 * Supplies the rows of the collection widget's list. onCreate and onDataSetChanged read a JSON
 * array of WidgetListDataModel from the "widgetdata" preferences, and onDataSetChanged also sorts
 * it by distance and then by time difference. getCount and getViewAt then turn each row into a
 * RemoteViews holding its text, its time range and up to five action buttons. Each clickable view
 * gets a fill-in intent whose extras are merged into the template intent that
 * CollectionAppWidgetProvider sets to open BaseE12. The list field is the shared state: each
 * reload replaces it, and getViewAt indexes into it directly.
 */
package proteus.android.partnerx.AppWidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import proteus.android.partnerx.R;

public class MyWidgetRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory {
    /**
     * Application context handed over by MyWidgetRemoteViewsService; it is used for the
     * preferences lookup and for the package name of every RemoteViews.
     */
    private Context mContext = null;
    /**
     * Stays null until a load succeeds, and also when onCreate finds an empty stored string,
     * because Gson yields null for empty input; getCount then reports zero rows.
     */
    private List<WidgetListDataModel> listDataModelArrayList;
    /**
     * Reassigned on every getViewAt call, so it only ever holds the views of the most recently
     * built row.
     */
    private RemoteViews rv;
    Gson gson;
    SharedPreferences prefs;
    String response;
    /**
     * The preference file name and key must match whatever code writes the widget JSON, or both
     * loaders find nothing.
     */
    public static final String Widget_PREFS = "widgetdata";
    public static final String Widget_KEY = "widgetlist";

    /**
     * The intent from the service is not read; the list comes only from preferences.
     */
    public MyWidgetRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    // Initialize the data set.
    public void onCreate() {
        prefs = mContext.getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE);
        gson = new Gson();
        String json = prefs.getString(Widget_KEY, "");
        // Unlike onDataSetChanged, this first load does not sort, so rows keep their stored JSON
        // order until the next data change.
        listDataModelArrayList = gson.fromJson(json,
                new TypeToken<List<WidgetListDataModel>>() {
                }.getType());
    }

    // Given the position (index) of a WidgetItem in the array, use the item's text value in
    // combination with the app widget item XML file to construct a RemoteViews object.
    public RemoteViews getViewAt(int position) {
        // Each position gets a fresh RemoteViews, so a view not set below keeps the layout's
        // default and nothing from the previous row.
        if (position != AdapterView.INVALID_POSITION && listDataModelArrayList != null) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.collection_widget_list_item);
            String message = listDataModelArrayList.get(position).getMessage();
            String start_t = listDataModelArrayList.get(position).getStartTime();
            String en_t = listDataModelArrayList.get(position).getEndTime();

            rv.setTextViewText(R.id.widgetItemTaskNameLabel, message);
            // The double is concatenated as is, with no rounding, so a distance of 2.5 shows "2.5
            // km away" and 3 shows "3.0 km away".
            rv.setTextViewText(R.id.widgetItemDistance, listDataModelArrayList.get(position).getDistance() + " km away");

            // An empty or "00:00" time counts as unset. Start "09:00" with end "17:00" gives
            // "09:00 to" and "17:00"; start "09:00" with end "00:00" gives "09:00" and a blank
            // end; an unset start blanks start_time, but a set end is still shown.
            if (start_t.equalsIgnoreCase("") || start_t.equalsIgnoreCase("00:00")) {
                rv.setTextViewText(R.id.start_time, "");

            }else{
                if (en_t.equalsIgnoreCase("") || en_t.equalsIgnoreCase("00:00")) {
                    rv.setTextViewText(R.id.start_time, start_t);
                }else{
                    rv.setTextViewText(R.id.start_time, start_t + " to");
                }


            }
            if (en_t.equalsIgnoreCase("") ||en_t.equalsIgnoreCase("00:00") ) {
                rv.setTextViewText(R.id.end_time,"");

            }else{
                rv.setTextViewText(R.id.end_time, en_t);
            }

            // Keys are the button labels and values are what a click sends. Gson fills the
            // declared LinkedHashMap in JSON order, so index 0 below is the first action in the
            // stored data.
            LinkedHashMap<String, String> map = listDataModelArrayList.get(position).getActionData();
            if (!map.isEmpty()) {
                // The number of buttons comes from the stored action size, not from the map's
                // size. Labels are read by index, so the map needs at least that many entries. Any
                // size outside 1 to 5 changes no button, and the buttons keep the layout's
                // defaults.
                int i = listDataModelArrayList.get(position).getActionSize();
                if (i == 1) {
                    rv.setViewVisibility(R.id.button1, View.VISIBLE);
                    rv.setViewVisibility(R.id.button2, View.GONE);
                    rv.setViewVisibility(R.id.button3, View.GONE);
                    rv.setViewVisibility(R.id.button4, View.GONE);
                    rv.setViewVisibility(R.id.button5, View.GONE);

                    rv.setTextViewText(R.id.button1, map.keySet().toArray()[0].toString());
                    Intent fillInIntent = new Intent();
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The extra carries the value mapped to the label, not the label itself.
                    fillInIntent.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[0].toString()));
                    fillInIntent.putExtra("fromWidget", listDataModelArrayList.get(position).getMessage());
                    rv.setOnClickFillInIntent(R.id.button1, fillInIntent);

                } else if (i == 2) {
                    // The two to five button branches repeat one pattern: show the first n
                    // buttons, hide the rest, label button k with the k-th key and attach a
                    // fill-in intent holding the k-th value.
                    rv.setViewVisibility(R.id.button1, View.VISIBLE);
                    rv.setViewVisibility(R.id.button2, View.VISIBLE);
                    rv.setViewVisibility(R.id.button3, View.GONE);
                    rv.setViewVisibility(R.id.button4, View.GONE);
                    rv.setViewVisibility(R.id.button5, View.GONE);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        rv.setTextViewText(R.id.button1, map.keySet().toArray()[0].toString());
                        rv.setTextViewText(R.id.button2, map.keySet().toArray()[1].toString());
                    }

                    Intent fillInIntent = new Intent();
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[0].toString()));
                    fillInIntent.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button1, fillInIntent);
                    Intent fillInIntent2 = new Intent();
                    fillInIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent2.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[1].toString()));
                    fillInIntent2.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button2, fillInIntent2);
                } else if (i == 3) {
                    rv.setViewVisibility(R.id.button1, View.VISIBLE);
                    rv.setViewVisibility(R.id.button2, View.VISIBLE);
                    rv.setViewVisibility(R.id.button3, View.VISIBLE);
                    rv.setViewVisibility(R.id.button4, View.GONE);
                    rv.setViewVisibility(R.id.button5, View.GONE);

                    rv.setTextViewText(R.id.button1, map.keySet().toArray()[0].toString());
                    rv.setTextViewText(R.id.button2, map.keySet().toArray()[1].toString());
                    rv.setTextViewText(R.id.button3, map.keySet().toArray()[2].toString());

                    Intent fillInIntent = new Intent();
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[0].toString()));
                    fillInIntent.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button1, fillInIntent);

                    Intent fillInIntent2 = new Intent();
                    fillInIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent2.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[1].toString()));
                    fillInIntent2.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button2, fillInIntent2);

                    Intent fillInIntent3 = new Intent();
                    fillInIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent3.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[2].toString()));
                    fillInIntent3.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button3, fillInIntent3);
                } else if (i == 4) {
                    rv.setViewVisibility(R.id.button1, View.VISIBLE);
                    rv.setViewVisibility(R.id.button2, View.VISIBLE);
                    rv.setViewVisibility(R.id.button3, View.VISIBLE);
                    rv.setViewVisibility(R.id.button4, View.VISIBLE);
                    rv.setViewVisibility(R.id.button5, View.GONE);

                    rv.setTextViewText(R.id.button1, map.keySet().toArray()[0].toString());
                    rv.setTextViewText(R.id.button2, map.keySet().toArray()[1].toString());
                    rv.setTextViewText(R.id.button3, map.keySet().toArray()[2].toString());
                    rv.setTextViewText(R.id.button4, map.keySet().toArray()[3].toString());

                    Intent fillInIntent = new Intent();
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[0].toString()));
                    fillInIntent.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button1, fillInIntent);
                    Intent fillInIntent2 = new Intent();
                    fillInIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent2.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[1].toString()));
                    fillInIntent2.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button2, fillInIntent2);
                    Intent fillInIntent3 = new Intent();
                    fillInIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent3.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[2].toString()));
                    fillInIntent3.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button3, fillInIntent3);
                    Intent fillInIntent4 = new Intent();
                    fillInIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent4.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[3].toString()));
                    fillInIntent4.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button4, fillInIntent4);
                } else if (i == 5) {
                    rv.setViewVisibility(R.id.button1, View.VISIBLE);
                    rv.setViewVisibility(R.id.button2, View.VISIBLE);
                    rv.setViewVisibility(R.id.button3, View.VISIBLE);
                    rv.setViewVisibility(R.id.button4, View.VISIBLE);
                    rv.setViewVisibility(R.id.button5, View.VISIBLE);

                    rv.setTextViewText(R.id.button1, map.keySet().toArray()[0].toString());
                    rv.setTextViewText(R.id.button2, map.keySet().toArray()[1].toString());
                    rv.setTextViewText(R.id.button3, map.keySet().toArray()[2].toString());
                    rv.setTextViewText(R.id.button4, map.keySet().toArray()[3].toString());
                    rv.setTextViewText(R.id.button5, map.keySet().toArray()[4].toString());

                    Intent fillInIntent = new Intent();
                    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[0].toString()));
                    fillInIntent.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button1, fillInIntent);
                    Intent fillInIntent2 = new Intent();
                    fillInIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent2.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[1].toString()));
                    fillInIntent2.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button2, fillInIntent2);
                    Intent fillInIntent3 = new Intent();
                    fillInIntent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent3.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[2].toString()));
                    fillInIntent3.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button3, fillInIntent3);
                    Intent fillInIntent4 = new Intent();
                    fillInIntent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent4.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[3].toString()));
                    fillInIntent4.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button4, fillInIntent4);
                    Intent fillInIntent5 = new Intent();
                    fillInIntent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fillInIntent5.putExtra(CollectionAppWidgetProvider.BUTTON_LABEL, map.get(map.keySet().toArray()[4].toString()));
                    fillInIntent5.putExtra("fromWidget", "yes");
                    rv.setOnClickFillInIntent(R.id.button5, fillInIntent5);
                }
            }
            // Clicking the label passes the value of the first action, if any
            Intent fillInIntent = new Intent();
            fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Label clicks use EXTRA_LABEL rather than BUTTON_LABEL, so the opened screen can tell
            // a label click from a button click by the extra key.
            fillInIntent.putExtra(CollectionAppWidgetProvider.EXTRA_LABEL,
                    map.isEmpty() ? null : map.get(map.keySet().toArray()[0].toString()));
            fillInIntent.putExtra("fromWidget", "yes");

            rv.setOnClickFillInIntent(R.id.widgetItemTaskNameLabel, fillInIntent);

            return rv;
        }
        // Without a list or with an invalid position, no row is built.
        return null;
    }

    public int getCount() {
        // Reporting zero rows for a null list keeps getViewAt from being called with positions
        // into a missing list.
        return (listDataModelArrayList == null) ? 0 :
                listDataModelArrayList.size();
    }

    // Callback when the data should be reloaded
    public void onDataSetChanged() {
        // This callback arrives from the widget host through Binder, so the calling identity is
        // the host's. Clearing it makes the preference read run as this app, and the finally block
        // restores it even if parsing or sorting throws.
        long identityToken = Binder.clearCallingIdentity();
        try {
            prefs = mContext.getSharedPreferences(Widget_PREFS, Context.MODE_PRIVATE);
            gson = new Gson();
            response = prefs.getString(Widget_KEY, "");
            // An empty stored string leaves the previously loaded list in place rather than
            // clearing it.
            if (!response.equalsIgnoreCase("")) {
                listDataModelArrayList = gson.fromJson(response,
                        new TypeToken<List<WidgetListDataModel>>() {
                        }.getType());

                // Sorts ascending: nearer rows come first, and equal distances are ordered by
                // smaller time difference. For example, (2.0, 30), (1.5, 90) and (2.0, 10) become
                // (1.5, 90), (2.0, 10), (2.0, 30). Collections.sort is stable, so full ties keep
                // JSON order. WidgetListDataModel's own isAtTop ordering is not used here.
                Collections.sort(listDataModelArrayList, new Comparator<WidgetListDataModel>() {
                    @Override
                    public int compare(WidgetListDataModel first, WidgetListDataModel second) {
                        // The primitive getters are boxed so that Double.compareTo and
                        // Long.compareTo decide the order.
                        Double d1 = first.getDistance();
                        Double d2 = second.getDistance();
                        Long t1 = first.getTimediff();
                        Long t2 = second.getTimediff();

                        /**
                         * in these cases, we first compare on the basis of distance. If it has same results, we compare accoording to the timeslot.
                         */

                        if (d1.compareTo(d2) < 0)
                            return -1;
                        else if (d1.compareTo(d2) > 0)
                            return 1;
                        else {
                            if (t1.compareTo(t2) < 0)
                                return -1;
                            else if (t1.compareTo(t2) > 0)
                                return 1;
                            else return 0;
                        }
                    }
                });
            }
        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }
    }

    public void onDestroy() {
    }

    /**
     * Every row uses the same list-item layout, so one view type is reported.
     */
    public int getViewTypeCount() {
        return 1;
    }

    public long getItemId(int position) {
        // A row's id is its position in the current sorted list, so the same id names a different
        // row after a resort.
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public RemoteViews getLoadingView() {
        // Returning null uses the default loading view.
        return null;
    }

}

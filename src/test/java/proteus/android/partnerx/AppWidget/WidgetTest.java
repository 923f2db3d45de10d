/*
 * Tests the home-screen widget: CollectionAppWidgetProvider builds a list whose rows come from the
 * factory of MyWidgetRemoteViewsService, which reads a Gson-encoded list of WidgetListDataModel
 * from the "widgetdata" preferences. setUp writes three entries before each test. The tests check
 * row order, texts and button visibility, the sort order of flagged rows, and that tapping a
 * button or a row starts BaseE12, whose page then receives the entry's action XML through a
 * redirectApplicationGWT call on the Cordova bridge. HomeScreen keeps the RemoteViews the provider
 * publishes so they can be applied into a host view.
 */
package proteus.android.partnerx.AppWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import proteus.android.partnerx.AppTestSupport;
import proteus.android.partnerx.BaseE12;
import proteus.android.partnerx.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set in setUp; every test reads preferences and resources through it.
     */
    private Application app;

    /** Keeps the views the provider hands over, as the home screen would receive them. */
    static class HomeScreen extends AppWidgetManager {
        RemoteViews views;

        HomeScreen(Context context) {
            // No service binder is passed; only updateAppWidget is overridden.
            super(context, null);
        }

        @Override
        public void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Keeps only the latest views; with a single widget id there is one set.
            this.views = views;
        }
    }

    /**
     * The payload a button carries; tests compare the redirected XMLData with this exact text.
     */
    static String action(String label) {
        return "<ACTION><BUTTON_NAME>" + label + "</BUTTON_NAME></ACTION>";
    }

    /**
     * The action count is set before the actions are added; each label becomes both a button text
     * and, through action(), its payload.
     */
    static WidgetListDataModel entry(String message, double km, long timediff, String start, String end, String... labels) {
        WidgetListDataModel model = new WidgetListDataModel();
        model.setMessage(message);
        model.setDistance(km);
        model.setTimediff(timediff);
        model.setTime(start, end);
        model.setActionSize(labels.length);
        for (String label : labels) {
            model.setActionData(label, action(label));
        }
        return model;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // intentResume is static and outlives a test, so it is cleared before each one.
        BaseE12.intentResume = null;
        List<WidgetListDataModel> list = new ArrayList<>();
        // Distance and time difference decide the order: Near (0.4 km) comes first, then the two
        // 3.1 km entries with the smaller time difference first, Far sooner (100) before Far
        // (500).
        list.add(entry("Far", 3.1, 500, "09:00", "17:30", "Call", "Mail"));
        list.add(entry("Near", 0.4, 900, "09:00", "00:00", "Map"));
        list.add(entry("Far sooner", 3.1, 100, "00:00", "", "A", "B", "C"));
        // commit() writes at once, so the factory reads this list within the same test.
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", new Gson().toJson(list)).commit();
    }

    private RemoteViewsService.RemoteViewsFactory factory() {
        // The factory gets an empty intent, then onCreate and onDataSetChanged are called in that
        // order before any row is requested.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MyWidgetRemoteViewsService.class)
                .create().get().onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String redirectedXml(NativeToJsMessageQueue queue) throws Exception {
        // popAndEncodeAsJs returns the queued JavaScript; the regex takes the quoted argument of
        // the first redirectApplicationGWT call, which is URL-decoded and parsed as JSON to read
        // XMLData.
        Matcher m = Pattern.compile("redirectApplicationGWT\\(\"([^\"]*)\"\\)").matcher(String.valueOf(queue.popAndEncodeAsJs()));
        assertTrue(m.find());
        return new JSONObject(URLDecoder.decode(m.group(1), "UTF-8")).getString("XMLData");
    }

    @Test
    public void widgetListComesFromTheServiceAndTapsBringTheirPayloadIntoTheApp() throws Exception {
        HomeScreen home = new HomeScreen(app);
        // Updates a single widget with id 1; HomeScreen keeps the views.
        new CollectionAppWidgetProvider().onUpdate(app, home, new int[]{1});
        AppWidgetHostView host = new AppWidgetHostView(app);
        // apply inflates the published views into the host so the list can be found by id.
        host.addView(home.views.apply(app, host));
        ListView list = host.findViewById(R.id.widgetListView);
        // The provider's own adapter already reports one row per stored entry.
        assertEquals(3, list.getAdapter().getCount());

        // The host side of a collection, as the platform's adapter does it: rows are collection
        // children, so their fill-in intents complete the list's template.
        final RemoteViewsService.RemoteViewsFactory factory = factory();
        // Rows come straight from the factory while still being applied as collection children.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // Measuring and laying out at 480 by 1600 makes the ListView create child views for all
        // three rows; getChildAt below relies on them.
        host.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 480, 1600);

        ActivityController<BaseE12> controller = AppTestSupport.launch();
        NativeToJsMessageQueue queue = AppTestSupport.bridge(AppTestSupport.appView(controller.get()));
        // Each pair is a row index and the view tapped in it: button1 of Near gives "Map", button2
        // of Far sooner gives "B", and the label of Far gives "Call", its first action.
        int[][] taps = {{0, R.id.button1}, {1, R.id.button2}, {2, R.id.widgetItemTaskNameLabel}};
        String[] payloads = {action("Map"), action("B"), action("Call")};
        for (int i = 0; i < taps.length; i++) {
            list.getChildAt(taps[i][0]).findViewById(taps[i][1]).performClick();
            // Lets the click's pending intent run before the started activity is read.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseE12.class.getName(), started.getComponent().getClassName());
            // The started intent reaches the already running BaseE12 as a new intent; after resume
            // the bridge queue holds the redirect.
            controller.pause().newIntent(started).resume();
            assertEquals(payloads[i], redirectedXml(queue));
        }
    }

    @Test
    public void rowsAreNearestFirstWithTimesAndOneButtonPerAction() {
        RemoteViewsService.RemoteViewsFactory factory = factory();
        FrameLayout parent = new FrameLayout(app);
        assertEquals(3, factory.getCount());
        // Times by row: start "09:00" with end "00:00" shows only "09:00"; start "00:00" shows
        // neither; start "09:00" with end "17:30" shows "09:00 to" and "17:30".
        String[][] expected = {
                {"Near", "0.4 km away", "09:00", ""},
                {"Far sooner", "3.1 km away", "", ""},
                {"Far", "3.1 km away", "09:00 to", "17:30"}};
        // Visible buttons equal each row's action count in sorted order: Near 1, Far sooner 3, Far
        // 2.
        int[] buttons = {1, 3, 2};
        int[] ids = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
        for (int i = 0; i < expected.length; i++) {
            View row = factory.getViewAt(i).apply(app, parent);
            assertEquals(expected[i][0], text(row, R.id.widgetItemTaskNameLabel));
            assertEquals(expected[i][1], text(row, R.id.widgetItemDistance));
            assertEquals(expected[i][2], text(row, R.id.start_time));
            assertEquals(expected[i][3], text(row, R.id.end_time));
            for (int b = 0; b < ids.length; b++) {
                // Of the five button views, those past the action count must be GONE.
                assertEquals(b < buttons[i] ? View.VISIBLE : View.GONE, row.findViewById(ids[b]).getVisibility());
            }
        }
        // Far sooner's third action label is the text of button3.
        assertEquals("C", text(factory.getViewAt(1).apply(app, parent), R.id.button3));
    }

    @Test
    public void aRowWithoutButtonsShowsNoneAfterARowWithButtons() {
        List<WidgetListDataModel> list = new ArrayList<>();
        list.add(entry("Near", 0.4, 0, "", "", "Map"));
        list.add(entry("Far", 3.1, 0, "", ""));
        app.getSharedPreferences("widgetdata", 0).edit().putString("widgetlist", new Gson().toJson(list)).commit();
        RemoteViewsService.RemoteViewsFactory factory = factory();
        // Row 0 is built first so that any button state it sets would carry into row 1 if the
        // factory did not reset it.
        factory.getViewAt(0);
        View row = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Far", text(row, R.id.widgetItemTaskNameLabel));
        assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
    }

    @Test
    public void rowsFlaggedAtTopSortFirstAndKeepTheirOrder() {
        List<WidgetListDataModel> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.add(entry("Row " + i, 1, 0, "", ""));
            // Rows 0 and 2 are flagged, row 1 is not.
            list.get(i).setAtTop(i != 1);
        }
        // Collections.sort is stable, so among the flagged rows "Row 0" stays before "Row 2"; the
        // unflagged row comes last.
        Collections.sort(list);
        assertEquals("Row 0", list.get(0).getMessage());
        assertEquals("Row 2", list.get(1).getMessage());
        assertEquals("Row 1", list.get(2).getMessage());
    }
}

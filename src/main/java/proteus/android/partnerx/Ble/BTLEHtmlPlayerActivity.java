/*
 * Plays an unzipped HTML presentation in a WebView and mirrors its navigation to a Bluetooth LE
 * peer through GattService.rx_characteristic and to Wear nodes through the Wearable message API.
 * onCreate unpacks the archive named by the "zipFileName" extra into /presentation/ on external
 * storage unless that folder exists, and getAllFilesOfDir loads the first index.html found.
 * searchForLink scans each loaded page, and chunk_split sends its URL and link texts in 15-byte
 * pieces on the single sender thread. sendAnchorTag and onMessageReceived match incoming text
 * against the collected anchors and load their targets. Static fields share webView, file,
 * subString and mDevice across these paths, and page visits are logged and stored on onStop.
 */
package proteus.android.partnerx.Ble;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.renvovia.plugins.gpstracking.ConstantClass;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import proteus.android.partnerx.R;
import proteus.android.partnerx.Uzipfile.Decompress;

public class BTLEHtmlPlayerActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener, DataApi.DataListener, CapabilityApi.CapabilityListener {

    ConstantClass constantClass;
    /**
     * Keyed by the decimal string of key, counting from "1". Each value is a one-entry JSON object
     * that maps a page or event name to epoch milliseconds. insertLog empties it.
     */
    static HashMap<String, JSONObject> log;
    /**
     * Filled on a background thread by wearAvailable, so it stays null until that lookup returns.
     */
    List<Node> connectedNodes;

    /**
     * Does nothing; onResume reconnects the client when it is neither connected nor connecting.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }



    /**
     * Application context set in onCreate, so the static sendZipFileToandroid can start an
     * activity without an activity instance.
     */
    static Context mContext;

    /**
     * onMessageReceived handles only messages on this path, and its reply to "connect" goes out on
     * it too.
     */
    private static final String WEAR_MESSAGE_PATH = "/message";

    private BluetoothAdapter mBluetoothAdapter = null;
    private String TAG = BTLEHtmlPlayerActivity.class.getSimpleName();

    /**
     * Outer HTML of each anchor kept by searchForLink. It is created empty in onCreate and only
     * appended to, so anchors from pages seen earlier in the session can still be matched by
     * sendAnchorTag.
     */
    public static ArrayList<String> subString;
    public static ArrayList<String> tagArray;
    /**
     * href of each anchor kept in subString, appended in the same order.
     */
    public static ArrayList<String> linkArray;

    /**
     * Link texts of the last scanned page, one per line.
     */
    public static StringBuilder tagString;

    /**
     * Static, so the static sendMessage can use it. initGoogleApiClient replaces it.
     */
    private static GoogleApiClient mApiClient;
    /**
     * Suffix from the last dot of the last path line parsed by sendAnchorTag or onMessageReceived,
     * for example ".html".
     */
    public static String extension;

    public int count = 0;

    public static String path;

    public static ArrayList<String> arrayofchanges = new ArrayList<String>();
    public static BTLEHtmlPlayerActivity activity;

    public Boolean advertiseState = false;
    /**
     * URL of the current page up to and including the slash before its first ".html" segment, set
     * by getUrlPath. onMessageReceived puts it in front of received hrefs.
     */
    public static String pathOfWeb;
    /**
     * Static because the runnables posted in sendAnchorTag read it when they run, not when they
     * are posted.
     */
    static String hrefVal;

    /**
     * Set in onCreate and nulled in onDestroy. Static helpers and posted runnables all reach the
     * page through it.
     */
    public static CustomWebView webView;

    public static String message;
    /**
     * Device from the last sendAnchorTag call. Every notification in this class is addressed to
     * it.
     */
    public static BluetoothDevice mDevice;
    /**
     * Last page summary built by searchForLink, "url;<mode>;<url>\n<link texts>", or for an image
     * page the URL plus a note. It is resent to Wear nodes on "connect".
     */
    public static String linkOfHref;
    /**
     * Sent with an empty payload to every connected node once the client connects.
     */
    private static final String START_ACTIVITY = "/start_activity";

    /**
     * Archive name without ".zip"; it names the extraction folder, and onMessageReceived treats
     * any line containing it as a path line.
     */
    static String zipFileName;
    public static Menu menu;
    /**
     * Extraction folder /presentation/<zipFileName>. Home commands search it, and
     * isInsidePresentation uses it as the base.
     */
    public static File file;
    /**
     * Extraction spinner; in this class only getAllFilesOfDir dismisses it, when it finds
     * index.html.
     */
    public static ProgressDialog bar;
    private static final int ENABLE_BLUETOOTH_REQUEST = 17;


    public static int status = 0;
    public static String htmlContentInStringFormat;
    /**
     * A fling must move more than this many pixels along its main axis.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * A fling must also exceed this many pixels per second along that axis.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * Mode flag set to "1" in onCreate. With "1", onPageFinished scans and sends each page; with
     * "0", followed links send their URL and chunk_split prefixes pieces with "u;". It is also
     * written into linkOfHref.
     */
    public static String TOGGLE_CLOCK;


    MenuItem watchItem;
    /**
     * Display height in pixels, only logged.
     */
    static int peripheral_hght;
    /**
     * Scroll offset at the last touch down, compared with the offset 500 ms after release.
     */
    static int hght ;
    /**
     * Pieces from the most recent chunk_split call.
     */
    static String[] urlarray;

    /**
     * True for one second after a back press; a second press inside that second opens the exit
     * dialog.
     */
    boolean doubleBackToExitPressedOnce = false;


    /**
     * 10 MiB, that is 10 × 1024 × 1024 bytes.
     */
    static int BUFFER_SIZE = 10485760;
    public static int fileSize;
    /**
     * "YES" from the start of sendZipFileToiOS until chunk_split_byte has sent its "ZIP" marker,
     * then "NO".
     */
    static String sendingFile = "NO";
    public static String FLAG = "null";
    static String fileName = null;
    MenuItem item;
    /**
     * Spinner shown while the archive is sent, closed by chunk_split_byte after the last block.
     */
    public static ProgressDialog transferFile;
    /**
     * Sends to the peer the pieces of chunk_split and sendZipFileToiOS, one call after another in
     * call order, off the main thread, since each piece is followed by a sleep.
     */
    static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public Dialog dialog;
    public RadioButton rd1;
    public RadioButton rd2;

    float initialX, initialY;
    String filename;
    /**
     * Runs on a new thread because await blocks until the node list and each send complete. The
     * text goes as its default-charset bytes to every node connected at that moment, one send
     * after another.
     */
    private static void sendMessage(final String path, final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mApiClient, node.getId(), path, text.getBytes()).await();
                }
            }
        }).start();
    }


    static String getPath;
    String webViewUrl;

    /**
     * Searches depth first for the presentation's start page. Files at one level are checked
     * before any subdirectory, and the first index.html there is loaded, the spinner closed and a
     * "start" log entry made.
     */
    public static void getAllFilesOfDir(File file) {

        boolean flag = false;
        File[] files = file.listFiles();


        // listFiles gives null for a path that is not a readable directory, and then nothing
        // happens.
        if (files != null) {
            for (File child : files) {
                if (child != null) {
                    if (!child.isDirectory() && child.isFile()) {
                        if (child.getName().equals("index.html")) {
                            String webViewUrl = child.getAbsolutePath();
                            // When the folder already existed the spinner was never shown, and
                            // dismissing it then has no visible effect.
                            bar.dismiss();
                            createLogs("start");
                            webView.loadUrl("file://" + webViewUrl);
                            flag = true;
                            break;
                        }
                    }
                }
            }
            // Subdirectories are searched only when this level has no index.html, in the order
            // listFiles returns them.
            if (!flag) {
                for (File child : files) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            getAllFilesOfDir(child);
                        }
                    }
                }
            }
        }

    }



    /**
     * Prepares the player. The statics that later callbacks rely on (mContext, activity,
     * TOGGLE_CLOCK, log, the link lists) are set before any page load is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_html_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When Bluetooth is already on, initGoogleApiClient runs again below, and that second call
        // disconnects the client built here.
        initGoogleApiClient();

        mContext = this.getApplicationContext();
        activity = this;
        TOGGLE_CLOCK = "1";

        transferFile = new ProgressDialog(this);
        transferFile.setMessage("Sending File. Please wait...");
        transferFile.setIndeterminate(false);
        transferFile.setMax(100);
        transferFile.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        transferFile.setCancelable(false);
        transferFile.setIndeterminate(false);

        log = new HashMap<String, JSONObject>();


        constantClass = new ConstantClass(getApplicationContext());
        wearAvailable();

        Intent intent = getIntent();
        // The intent must carry "zipFileName", the absolute path of the archive; "content_id"
        // names the session when insertLog stores it.
        getPath = intent.getStringExtra("zipFileName");
        content_id = intent.getStringExtra("content_id");
        Log.e("Path",getPath);

        BTLEVideoPlayerActivity.isVideoActivity = false;
        webView = findViewById(R.id.customwebview);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter is asked to turn on with request code 2, and onActivityResult calls
        // advertise when the user agrees; otherwise advertise runs at once.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, 2);
        } else{
            // Initialize the GoogleApiClient for use with the wear API
            initGoogleApiClient();
            advertise();
        }

        // Created before any page loads, and onPageFinished runs later on this thread, so
        // searchForLink always finds these lists ready.
        subString = new ArrayList<String>();
        tagArray = new ArrayList<String>();
        linkArray = new ArrayList<String>();
        tagString = new StringBuilder();

        bar = new ProgressDialog(this);
        bar.setMessage("Extracting file. Please wait...");
        bar.setIndeterminate(false);
        bar.setMax(100);
        bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bar.setCancelable(false);
        bar.setIndeterminate(false);


        File zipPath = new File(getPath);
        // For "talk.zip" this gives "talk". Every ".zip" in the name is removed, not just the
        // ending.
        zipFileName = zipPath.getName().replace(".zip", "");
        // Whether this folder exists is the only test of whether the archive was unpacked before.
        file = new File(Environment.getExternalStorageDirectory() + "/presentation/" + zipFileName);


        Log.e("ZipPath", zipPath.toString());
        Log.e("zipFileName", zipFileName);
        File folder = new File(Environment.getExternalStorageDirectory() + "/presentation/");


        // Nothing is loaded when the archive path is missing, even if its extracted folder exists.
        if(zipPath.exists()){
            if (!file.exists()) {
                if (!folder.exists()) {
                    // mkdir creates only the last level, /presentation itself.
                    folder.mkdir();
                }
                // Shown before extraction starts, so it covers the whole unpacking.
                bar.show();
                new Decompress(zipPath.toString(), folder.toString(), this).execute();

            } else {
                // The folder already exists, so the start page loads without extracting again.
                getAllFilesOfDir(file);
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        peripheral_hght = metrics.heightPixels;
        Log.e("Display",String.valueOf(peripheral_hght));

        // loadUrl above only starts a load. Its callbacks come later on this thread, so the
        // WebViewClient installed here still receives onPageFinished for the first page.
        callWebView();


        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {


                final int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:


                        // Start point and scroll offset of the touch, which ACTION_UP compares
                        // against.
                        initialX = event.getX();
                        initialY = event.getY();
                        hght = webView.getScrollY();
                        break;
                    case MotionEvent.ACTION_UP:

                        float finalX = event.getX();
                        float finalY = event.getY();
                        // Finger moved down the screen. After 500 ms, which lets the scroll
                        // settle, the scroll offset is scaled to the peer's layout and sent as
                        // "s_up". With remote_Ratio 2, client_Ratio 1 and scrollY 300 this sends
                        // "s_up;600". A zero remote_Ratio sends nothing. An offset equal to hght,
                        // the offset at touch down, so a swipe the page did not follow, sends
                        // "bottom" instead.
                        if (initialY < finalY) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                int cont_hght = webView.getScrollY();
                                if (hght - cont_hght != 0) {
                                    if (GattService.remote_Ratio != 0) {
                                        message = "s_up;" + Math.round(GattService.remote_Ratio * cont_hght / GattService.client_Ratio);
                                        GattService.rx_characteristic.setValue(message.getBytes());
                                        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                                    }
                                }
                                else {
                                    message = "bottom";
                                    GattService.rx_characteristic.setValue(message.getBytes());
                                    GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                                }

                                }
                            },500);


                        }

                        // Finger moved up the screen. The 500 ms wait, the scaling and the zero
                        // remote_Ratio rule match the branch above, but this sends
                        // "s_dwn;<offset>", or "top" when the offset equals hght. A release at the
                        // same height as the press sends nothing.
                        if (initialY > finalY) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                int cont_hght = webView.getScrollY();
                                if (hght - cont_hght != 0) {
                                    if (GattService.remote_Ratio != 0) {
                                        message = "s_dwn;" + Math.round(GattService.remote_Ratio * cont_hght / GattService.client_Ratio);
                                        GattService.rx_characteristic.setValue(message.getBytes());
                                        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                                    }
                                }else {
                                    message = "top";
                                    GattService.rx_characteristic.setValue(message.getBytes());
                                    GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
                                }
                                }
                            },500);

                        }

                        break;
                }

                // Returning false leaves the event to the WebView, so the page still scrolls and
                // follows links.
                return false;
            }
        });

}

    /**
     * Reports a fling along its dominant axis only when both distance and speed pass the
     * thresholds. With diffX 150, diffY 40 and velocityX 300 it returns true; with velocityX 80 it
     * returns false. Returning true only marks the fling consumed.
     */
    private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null)
                return false;
            // Multi-finger flings are ignored.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            else {
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            return true;
                        }
                    } else {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            return true;
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu, menu);


        // Kept statically so the menu can be reached without this instance.
        BTLEHtmlPlayerActivity.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Only the send-file item is handled, and the method returns false for every item.
        if (id == R.id.sendfile) {

            sendZipFileToiOS();
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2 is the request code that both Bluetooth enable requests in this class use.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                advertise();
            }
        }
    }

    /**
     * Sets up the view for local slides: JavaScript on, a wide viewport and overview mode with
     * initial scale 1 so the page is zoomed out to fit the screen width, and a hardware layer on
     * KitKat and later.
     */
    public void callWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setInitialScale(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        // Hands the fling detector above to the custom view.
        webView.setGestureDetector(new GestureDetector(new CustomeGestureDetector()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link itself and returns true, so the WebView does not load it a second
                // time; links are followed in every mode.
                view.loadUrl(url);
                if (TOGGLE_CLOCK.equalsIgnoreCase("0")) {
                    if (!url.equalsIgnoreCase(GattService.RemoteUrl)) {
                        try {
                            arrayofchanges.clear();
                            String page = url.substring(url.lastIndexOf('/') + 1).trim();
                            Log.e("PAGE", page);
                            if (page.equalsIgnoreCase("index.html")) {
                            } else {
                                createLogs(page);
                            }
                            // The current WebView URL is sent with "/[]" appended.
                            chunk_split(webView.getUrl() + "/[]", 15, ",");
                            Log.e("Changes", "Array = " + arrayofchanges);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Counts every finished load, including frames and reloads.
                count++;
                if (TOGGLE_CLOCK.equalsIgnoreCase("1")) {
                    if (!view.getUrl().startsWith("http://")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When GattService.androidSendFile is set, the next finished page
                                // shares the archive instead of being scanned, and clearing the
                                // flag limits that to one page.
                                if (GattService.androidSendFile)
                                {
                                sendZipFileToandroid();
                                GattService.androidSendFile = false;
                                }
                                else {
                                searchForLink();
                                getUrlPath();
                            }
                            }
                        });
                    }
                }
            }
        });
    }


    public static void searchForLink() {
        path = webView.getUrl();
        System.out.println("WebViewUrl path : " + path);
        // An image page is not read: linkOfHref becomes the URL plus a note, and nothing is sent.
        if (path.contains(".png") || path.contains(".jpg") || path.contains(".jpeg")) {
            linkOfHref = webView.getUrl()+ "\n" + "Image is shown on Device";

        } else {
        try {
            if(path.contains("file://"))
            {
            path = path.replace("file://", "");
            }
            InputStream inputStream = new FileInputStream(path);


            htmlContentInStringFormat = StreamToString(inputStream);
            System.out.println("htmlContentInStringFormat : " + htmlContentInStringFormat);

            inputStream.close();


            // An empty file sends nothing and keeps the previous linkOfHref.
            if (!htmlContentInStringFormat.equals("")) {

                Document doc = Jsoup.parse(htmlContentInStringFormat);


                Elements links = doc.select("a");
                linkOfHref = String.valueOf(links);
                // tagString is replaced with a new builder whenever it has text, so each scan
                // collects only this page's link texts.
                if(tagString.length() >0 || tagString.equals("")){
                    tagString = new StringBuilder();
                }

                for (Element link : links) {
                    String as = String.valueOf(link);
                    // The test covers the anchor's whole HTML, so ".html" in its text or any
                    // attribute also matches. The .html test comes first, and both branches store
                    // the anchor the same way.
                    if (as.contains(".html")) {
                        System.out.println("kkkk Link : " + link);
                        String data = link.text();
                        String href = link.attr("href");

                        subString.add(as);
                        linkArray.add(href);

                        if (!data.equals("")) {
                            tagString.append(data + "\n");
                        }

                        System.out.println("kkkk " + link.attr("href"));
                        System.out.println("kkkk aaaa " + link.absUrl("href"));

                    } else if (as.contains(".png") || as.contains(".jpeg") || as.contains(".jpg")) {

                        System.out.println("kkkk Link : " + link);
                        String data = link.text();
                        String href = link.attr("href");

                        subString.add(as);
                        linkArray.add(href);

                        if (!data.equals("")) {
                            tagString.append(data + "\n");
                        }
                        System.out.println("kkkk " + link.attr("href"));
                        System.out.println("kkkk aaaa " + link.absUrl("href"));

                    }
                }

                System.out.println("Link : " + subString);
                System.out.println("TagString : " + tagString);
                System.out.println("TagArray : " + tagArray);
                System.out.println("LinkArray : " + linkArray);

                    // Overwritten two lines below; this form is only logged.
                    linkOfHref = webView.getUrl() + "\n" + tagString;
                    Log.e("linkOfHrefBefore", ":" + linkOfHref);
                    linkOfHref = "url;" + TOGGLE_CLOCK + ";" + webView.getUrl() + "\n" + tagString;
                    Log.e("linkOfHrefAfter", ":" + linkOfHref);
                    try {

                        // Sent in 15-byte pieces on sender, after any pieces already queued there.
                        chunk_split(linkOfHref, 15, ",");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        }
    }


    private static boolean isInsidePresentation(String location) {
        String localPath = location.startsWith("file://") ? location.substring("file://".length()) : location;
        try {
            String base = file.getCanonicalPath() + File.separator;
            return new File(localPath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes as UTF-8 in blocks of up to 1024 chars. A null stream gives "". On a read error the
     * text read so far is returned. Closing the stream is left to the caller.
     */
    public static String StreamToString(InputStream inputStream) throws IOException {

        if(inputStream == null) {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }


    /**
     * Checks, in order, that the adapter exists, that it is on and that it supports multiple
     * advertisements, and starts GattService only when all three pass. Either error dialog
     * finishes the activity on Ok. A disabled adapter asks again with code 2, which brings control
     * back here through onActivityResult.
     */
    public void advertise() {
        final BluetoothManager bluetoothManager = (BluetoothManager) BTLEHtmlPlayerActivity.this.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null)  // Device does not support Bluetooth
        {
            new AlertDialog.Builder(this)
                    .setTitle("Bluetooth")
                    .setMessage("Bluetooth not supported")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, 2);
        } else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
            new AlertDialog.Builder(this)
                    .setTitle("Bluetooth Adevertising")
                    .setMessage("Return true if the multi advertisement is supported by the chipset")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {

            start();


        }

    }

    static String hrefValue;

    /**
     * Handles a command string from the peer. All work is posted to the main thread, since it
     * touches the WebView. A message of several lines is read as path lines, which contain the
     * folder path, followed by anchor texts; a single line is "back", or contains "home" or
     * "forward".
     */
    public static void sendAnchorTag(final String string1,final BluetoothDevice device) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // Stored before anything else, so every reply, including "nothingBack" and
                // "nothingNext", goes to this device.
                mDevice = device;
                String message = string1;
                Log.e("SENDANCHORTAG", message);
                if (message.length() > 0) {
                    String[] items = message.split("\n");

                    if (items.length > 1) {
                        // Directory of the last file path line seen
                        String extractString = null;
                        // The lines are read in order, so a path line only sets the directory for
                        // the anchor lines after it.
                        for (int i = 0; i < items.length; i++) {
                            String str = items[i];
                            // A path line is one containing the absolute folder path; every other
                            // line is treated as anchor text or a command.
                            if (!str.contains(file.toString())) {
                                // This branch matches items[1], not the current line, and returns
                                // after a single attempt whether or not anything loaded. Since
                                // items has at least two entries here, items[1] exists.
                                if (str.contains("forward")) {
                                    hrefVal = null;
                                    String strData = items[1].trim();

                                    // The first stored anchor containing the text wins, and
                                    // hrefVal gets the href of the last <a> inside it. Because
                                    // subString keeps anchors from earlier pages, that match can
                                    // come from an earlier page.
                                    for (String anchor : subString) {
                                        if (anchor.contains(strData)) {
                                            Document doc = Jsoup.parse(anchor);
                                            Elements links = doc.select("a");

                                            for (Element anchor1 : links) {
                                                System.out.println("Anchor : " + anchor1);
                                                hrefVal = anchor1.attr("href");
                                            }
                                            break;
                                        }
                                    }
                                    if (extractString != null && isInsidePresentation(extractString + "/" + hrefVal)) {
                                        hrefVal = extractString + "/" + hrefVal;
                                        System.out.println("Url of webView under if : " + hrefVal + "\n");

                                        // Posted again, so the load starts after the current
                                        // runnable returns, and hrefVal is read at that point.
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl(hrefVal);
                                            }
                                        };
                                        mainHandler.post(myRunnable);
                                    }
                                    return;
                                } else {
                                    // Any other anchor line is tried on its own. The method
                                    // returns at the first line that loads a page, and otherwise
                                    // goes on to the next line.
                                    hrefVal = null;
                                    String strData = str.trim();

                                    for (String anchor : subString) {
                                        if (anchor.contains(strData)) {
                                            Document doc = Jsoup.parse(anchor);
                                            Elements links = doc.select("a");

                                            for (Element anchor1 : links) {
                                                System.out.println("Anchor : " + anchor1);
                                                hrefVal = anchor1.attr("href");
                                            }
                                            break;
                                        }
                                    }
                                    if (extractString != null && isInsidePresentation(extractString + "/" + hrefVal)) {
                                        hrefVal = extractString + "/" + hrefVal;
                                        Log.e("HREF", hrefVal);

                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.loadUrl(hrefVal);
                                            }
                                        };
                                        mainHandler.post(myRunnable);
                                        return;
                                    }
                                }
                            } else {

                                int dot = str.lastIndexOf('.');
                                int slash = str.lastIndexOf('/');

                                // get the part of the string without the extension
                                if (slash != -1) {
                                    String ext = str.substring(dot);

                                    String withoutExtension = str.substring(0, dot);
                                    String pageDirectory = str.substring(0, slash);
                                    extension = ext;
                                    extractString = pageDirectory;
                                    System.out.println("str : " + withoutExtension);
                                }
                            }
                        }
                    } else {


                        String strData = items[0].trim();
                        // "back" must match exactly, while "home" and "forward" match anywhere in
                        // the line, checked in that order.
                        if (strData.equals("back")) {

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (webView.canGoBack()) {
                                        webView.goBack();
                                    } else {
                                        // Reported to the peer when the history has no earlier
                                        // page.
                                        String data = "nothingBack";
                                        try {
                                            chunk_split(data, 15, ",");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            };
                            mainHandler.post(myRunnable);

                        } else if (strData.contains("home")) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads the start page through the same depth-first search
                                    // as onCreate.
                                    getAllFilesOfDir(file);
                                }
                            };
                            mainHandler.post(myRunnable);

                        } else if (strData.contains("forward")) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (webView.canGoForward()) {
                                        webView.goForward();
                                    } else {
                                        // Reported to the peer when there is no later page to go
                                        // to.
                                        String data = "nothingNext";
                                        try {
                                            chunk_split(data, 15, ",");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            };
                            mainHandler.post(myRunnable);

                        }
                    }
                }
            }
        };

        mainHandler.post(myRunnable);

    }

    /**
     * Starts GattService, which the static senders here reach through its fields; stop ends it in
     * onDestroy.
     */
    private void start() {

        startService(new Intent(this, GattService.class));

    }

    private void stop() {
        stopService(new Intent(this, GattService.class));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mApiClient != null)
            mApiClient.unregisterConnectionCallbacks(this);

        // The view is held in a static field, so it is nulled here to drop that reference when the
        // activity goes away.
        webView = null;
        stop();
    }

    /**
     * The first press only arms the flag, and the actual navigation happens one second later; a
     * second press inside that second shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            showExitalert();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
                String page = webView.getUrl();
                // The name after the last slash decides: index.html, in any letter case, closes
                // the player, and any other page goes back.
                page = page.substring(page.lastIndexOf('/') + 1).trim();
                if (page.equalsIgnoreCase("index.html")) {
                    finish();
                } else {
                    // goBack loads the earlier page later, so its URL is read from the history.
                    WebBackForwardList history = webView.copyBackForwardList();
                    webView.goBack();
                    try {
                        // With history [index, slide1, slide2] at position 2, this sends slide1's
                        // URL plus "/[]". Math.max keeps the index at 0 when the current page is
                        // the first entry.
                        chunk_split(history.getItemAtIndex(Math.max(0, history.getCurrentIndex() - 1)).getUrl() + "/[]", 15, ",");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Builds a Wearable-only client with this activity as connection callback and starts
     * connecting. onConnected then registers the message listener.
     */
    private void initGoogleApiClient() {
        // A client built before is disconnected, so only the new one stays connected.
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        mApiClient.connect();
    }


    /**
     * Runs the blocking node lookup on a worker thread and keeps the resulting list in
     * connectedNodes.
     */
    public void wearAvailable() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mApiClient).await();
                connectedNodes = nodes.getNodes();
                System.out.println("List of connected device : " + connectedNodes);
            }
        }).start();
    }

    public void getUrlPath() {
        StringBuilder builder = new StringBuilder();
        String getUrlLink = webView.getUrl();

        String[] srcString = getUrlLink.split("/");

        for (int j = 0; j < srcString.length; j++) {
            if (srcString[j].contains(".html")) {

                pathOfWeb = String.valueOf(builder);
            } else {
                builder.append(srcString[j]);
                builder.append("/");
            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {

        // Only logs the change and shows it as a toast.
        Log.d(TAG, "onCapabilityChanged: " + capabilityInfo);
        Toast.makeText(this, "onCapabilityChanged: " + capabilityInfo, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(Bundle bundle) {

        Log.d(TAG, "onConnected : html");
        // The listener is added only once connected, then every node is told to start its
        // activity.
        Wearable.MessageApi.addListener(mApiClient, this);
        sendMessage(START_ACTIVITY, "");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Events are iterated but nothing is done with them.
        for (DataEvent event : dataEventBuffer) {
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {

        // All work moves to the main thread because it loads pages in the WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Handles only WEAR_MESSAGE_PATH. The payload is decoded with the default charset
                // and split into lines; "connect" makes this side reply with linkOfHref.
                if (messageEvent.getPath().equalsIgnoreCase(WEAR_MESSAGE_PATH)) {
                    System.out.println("Result : " + new String(messageEvent.getData()));

                    String strdata = new String(messageEvent.getData());

                    String[] items = strdata.split("\n");
                    System.out.println("items : " + items.length);

                    if(strdata.equals("connect")){
                        sendMessage(WEAR_MESSAGE_PATH, linkOfHref);
                    }
                    for (int i = 0; i < items.length; i++) {
                        String str = items[i];
                        if (str.contains("file://") || str.contains(zipFileName)) {
                            int dot = str.lastIndexOf('.');
                            int slash = str.lastIndexOf('/');

                            // get the part of the string without the extension
                            if (slash != -1) {
                                String ext = str.substring(dot);

                                String withoutExtension = str.substring(0, dot);
                                extension = ext;
                                System.out.println("str : " + withoutExtension);

                                if (i + 1 < items.length) {
                                    // the anchor follows the file path line
                                    i++;
                                    System.out.println("Url of webView strdata url : " + items[0]);
                                    System.out.println("Url of webView strdata : " + items[1]);
                                }
                            }
                        } else {
                            // Commands match whole lines only; "forward" is ignored when the
                            // history has no later page.
                            if (str.equals("goBack")) {
                                System.out.println("goBack under else-if");
                                webView.goBack();
                            } else if (str.equals("home")) {
                                getAllFilesOfDir(file);
                            } else if (str.equals("forward")) {
                                if (webView.canGoForward()) {
                                    webView.goForward();
                                }
                            }
                        }

                        // After a path line with a line after it, i was advanced, so this parses
                        // the line that followed it and the loop then skips that line.
                        Document doc = Jsoup.parse(items[i]);
                        Elements links = doc.select("a");

                        // Each anchor found issues its own load, so with several anchors the last
                        // load started is the one shown.
                        for (Element anchor : links) {

                            System.out.println("Anchor : " + anchor);
                            String checkString = anchor.attr("href");

                            if (checkString.contains("/")) {

                                // For href "charts/q3.html" this stores "charts". commit writes it
                                // synchronously to the "subdirectory" preferences, and later hrefs
                                // that do not resolve use it.
                                String subdir = checkString.split("/")[0];
                                SharedPreferences sharedPref = getSharedPreferences("subdirectory", Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefEditor = sharedPref.edit();
                                prefEditor.putString("subdir", subdir);
                                prefEditor.commit();

                            }

                            String hrefUrl = "";
                            String localHref = pathOfWeb.replace("file:///", "/") + checkString;
                            if (new File(localHref).exists()) {
                                // Anchors that resolve outside the folder are skipped without
                                // loading anything.
                                if (!isInsidePresentation(localHref)) {
                                    continue;
                                }
                                hrefUrl = pathOfWeb + checkString;
                                webView.loadUrl(hrefUrl);
                            } else {
                                SharedPreferences sharedPref = getSharedPreferences("subdirectory", Context.MODE_PRIVATE);
                                String subDirectory = sharedPref.getString("subdir", null);
                                hrefUrl = "file://" + Environment.getExternalStorageDirectory() + "/presentation/" + zipFileName + "/" + subDirectory + "/" + checkString;
                                if (!isInsidePresentation(hrefUrl)) {
                                    continue;
                                }
                                webView.loadUrl(hrefUrl);
                            }

                            System.out.println("Url of webView under else : " + hrefUrl + "\n");
                        }


                    }
                    System.out.println("item array = " + subString);

                }
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop disconnects the client, so it is reconnected here; the extra checks avoid a
        // second connect while a connect is still pending.
        if (null != mApiClient && !mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    public static void sendZipFileToandroid() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        String filepath = getPath;

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
        mContext.startActivity(intent);
    }


    /**
     * Announces the size before any data, so the receiver knows how many bytes to expect. A
     * missing file is announced as "size;0" and nothing more is sent. Both go out on sender, after
     * the pieces already queued there.
     */
    public static void sendZipFileToiOS() {


        File file = new File(getPath);
        // A missing file has length 0, so it is announced as "size;0".
        int size = (int) file.length();
        sendingFile = "YES";
        final String strMessage = "size;" + size;

        sender.execute(new Runnable() {
            @Override
            public void run() {
                GattService.rx_characteristic.setValue(strMessage.getBytes());
                GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
            }
        });

        if (file.exists()) {

            // The spinner is shown from the main thread, since this method can be called from
            // other threads.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    transferFile.show();
                }
            };
            mainHandler.post(myRunnable);
            // Reading and sending run on sender, after the size notification queued above, so the
            // data always follows its size.
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    readXMLFile(getPath);
                }
            });
        }
    }

    /**
     * Reads the whole file into one array sized to its length and hands those raw bytes to
     * chunk_split_byte, then returns them. The Base64 form is only logged; the blocks carry raw
     * bytes.
     */
    public static byte[] readXMLFile(String path) {
        File file = new File(path);
        // Buffer sized to the current length of the file
        byte[] byteFile = new byte[(int) file.length()];
        // Checks whether the file exists
        if (file.exists()) {

            Log.e("file sizze", String.valueOf(file.length()));
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);

                fis.read(byteFile);

                fis.close();
            } catch (FileNotFoundException e) {
                System.out.println("File Not Found.");
                e.printStackTrace();
            } catch (IOException e1) {
                System.out.println("Error Reading The File.");
                e1.printStackTrace();
            }
            byte[] base64 = Base64.encode(byteFile, Base64.DEFAULT);
            Log.e("byte",new String(base64));
            Log.e("size of bytearray", String.valueOf(base64.length));

            try {
                chunk_split_byte(byteFile, 15, ",");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return byteFile;
    }

    /**
     * Cuts the bytes into ceil(n / length) blocks, notifies each one and sleeps 100 ms after each.
     * Arrays.copyOfRange pads past the end with zeros, so 40 bytes at 15 give three 15-byte
     * blocks, the last holding 10 data bytes and 5 zeros. An empty file sends no blocks, only the
     * "ZIP" marker.
     */
    public static void chunk_split_byte(byte[] fbyte, int length, String end) throws IOException {

        // The inner arrays allocated here are replaced by the copies made in the loop.
        byte[][] out = new byte[(int) Math.ceil(fbyte.length / (double) length)][length];
        int start = 0;

        for (int i = 0; i < out.length; i++) {
            out[i] = Arrays.copyOfRange(fbyte, start, start + length);
            Log.e("file bytes", new String(out[i]));
            GattService.rx_characteristic.setValue(out[i]);
            GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
            start += length;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }catch (Exception e){
                // ignored
            }
        }

        // Sent after the last block to mark the end of the archive data.
        GattService.rx_characteristic.setValue("ZIP".getBytes());
        GattService.server.notifyCharacteristicChanged(mDevice, GattService.rx_characteristic, false);
        Log.e("file bytes","ZIP");


        sendingFile = "NO";
        // Posted to the main thread after the spinner's show, so it closes the spinner shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(transferFile.isShowing()){
                    transferFile.dismiss();
                }
            }
        });
    }

    /**
     * Splits payload into blocks of `bytes` bytes, turns each byte into the char of the same value
     * and ends each block with `end`. The whole text is then split on commas and each piece is
     * notified on sender as those bytes, so the peer gets the payload's UTF-8 bytes. A 20-byte
     * payload with 15 gives a 15-char piece and a 5-char piece. A comma inside the payload also
     * splits it, so pieces can be shorter than `bytes`.
     */
    public static void chunk_split(String payload, int bytes, String end) throws IOException {

        // String.getBytes uses the platform default charset, UTF-8 on Android.
        ByteArrayInputStream bis = new ByteArrayInputStream(payload.getBytes());
        byte[] buffer = new byte[bytes];
        String str = "";

        int read;
        while ((read = bis.read(buffer)) > 0) {
            // Only the bytes read are added, so a short final read adds no padding.
            for (int i = 0; i < read; i++)
                str += (char) (buffer[i] & 0xFF);
            Arrays.fill(buffer, (byte) 0);
            // end follows every block, including the last; split drops the resulting trailing
            // empty piece, so "abc" gives the single piece "abc". An empty payload still yields
            // one empty piece.
            str += end;
        }



        Integer zipFileSize = str.getBytes().length;
        System.out.println("size" + zipFileSize);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println("Current Time" + sdf.format(cal.getTime()));


        // Pattern.quote makes the comma a literal. The pieces and the device are captured at call
        // time, so later calls cannot change what this task sends.
        urlarray = str.split(Pattern.quote(","));
        final String[] pieces = urlarray;
        final BluetoothDevice device = mDevice;



        // Mode "0" prefixes each piece with "u;" and sends it even when mDevice was null at the
        // call. Any other mode sends only to a device known at the call and ends with "AEOM".
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // The mode is read when the task runs, which can be after later changes to
                // TOGGLE_CLOCK.
                if (TOGGLE_CLOCK.equalsIgnoreCase("0")) {
                    for (String url : pieces) {
                        Log.e("webview", url);
                        url = "u;" + url;
                        // ISO-8859-1 turns each char below 256 back into one byte, so the peer
                        // receives the payload's original bytes plus the "u;" prefix.
                        GattService.rx_characteristic.setValue(url.getBytes(StandardCharsets.ISO_8859_1));
                        GattService.server.notifyCharacteristicChanged(device, GattService.rx_characteristic, false);

                        try {
                            // Each notification is followed by 200 ms on sender's thread. A 100-byte
                            // payload (7 pieces) holds that thread for about 1.4 s.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                        for (String url : pieces) {


                            if (device != null) {
                                GattService.rx_characteristic.setValue(url.getBytes(StandardCharsets.ISO_8859_1));
                                GattService.server.notifyCharacteristicChanged(device, GattService.rx_characteristic, false);
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    // Marks the end of the message for the peer, sent only when a device was known
                    // at the call.
                    if (device != null) {
                        GattService.rx_characteristic.setValue("AEOM".getBytes());
                        GattService.server.notifyCharacteristicChanged(device, GattService.rx_characteristic, false);
                    }
                }
            }
        });
    }


    /**
     * Each entry gets the next key, incremented before the put, so the first entry after a reset
     * is "1". createLogs("start") gives {"1": {"start": "<millis>"}}.
     */
    private static void createLogs(String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(value, String.valueOf(System.currentTimeMillis()));

        JSONObject json = new JSONObject(map);

        BTLEHtmlPlayerActivity.key++;
        BTLEHtmlPlayerActivity.log.put(String.valueOf(BTLEHtmlPlayerActivity.key), json);
    }

    static int key = 0;
    String content_id;



    /**
     * Adds an "end" entry and turns the map into one JSON object. Visits to start, slide2.html and
     * end give {"1":{"start":…},"2":{"slide2.html":…},"3":{"end":…}}, which is handed to
     * SessionDetailsInsert with content_id.
     */
    public void insertLog() {
        createLogs("end");
        JSONObject json = new JSONObject(BTLEHtmlPlayerActivity.log);

        // The counter and the map are reset, so the next session record holds only its own
        // entries.
        BTLEHtmlPlayerActivity.key = 0;
        BTLEHtmlPlayerActivity.log.clear();
        constantClass.SessionDetailsInsert(content_id, json.toString());
    }

    @Override
    protected void onStop() {
        // Each stop closes a session. The listener is removed and the client disconnected before
        // the log is written, and onResume reconnects.
        super.onStop();
        if (mApiClient != null) {
            Wearable.MessageApi.removeListener(mApiClient, this);
            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
        }
        insertLog();
    }

    private void showExitalert() {
        // "Yes" closes the dialog and finishes the activity; "No" only closes the dialog.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                .setTitle("Exit Presentation?")
                .setMessage("Are you sure you want to exit Presentation?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}

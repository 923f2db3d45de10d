/*
 * Shows an HTML presentation packed in a zip archive. The archive is unpacked next to itself
 * unless a folder with its name already exists. That folder is then searched for index.html, which
 * is loaded into a WebView. Links followed, pages reached by going back, and the end of a session
 * become timestamped entries in an in-memory map, which onStop sends through
 * ConstantClass.SessionDetailsInsert and then clears. A tap that starts no navigation toggles the
 * action bar, which hides itself again after 5 s. One back press steps back through the pages
 * after a 1 s delay; two presses within that second ask whether to leave.
 */
package proteus.android.partnerx.FileViewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.renvovia.plugins.gpstracking.ConstantClass;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import proteus.android.partnerx.R;
import proteus.android.partnerx.Uzipfile.Decompress;
import proteus.android.partnerx.Uzipfile.OnDecompressCompleted;

public class HtmlFileViewer extends AppCompatActivity {

    private WebView mWebView;
    String htmlname;
    String filename,functionname;
    /**
     * True for 1 s after a back press; a second press inside that window opens the exit dialog
     * instead of stepping back.
     */
    boolean doubleBackToExitPressedOnce;
    String htmlFile,content_id;
    public ProgressDialog bar;
    /**
     * isalertshown stops the delayed single-press action once the dialog is up;
     * isSingleBackpressed makes the next finished page be logged as the page reached by going
     * back.
     */
    boolean isalertshown,isSingleBackpressed;
    ConstantClass constantClass;
    boolean isInitialLoad =false;
    /**
     * True from a followed link until its page finishes or a finger moves; while true, the delayed
     * tap check does not toggle the action bar.
     */
    boolean isloadingurl =true;
    /**
     * Kept so a manual hide can cancel the pending 5 s auto-hide.
     */
    Runnable hideActionBarRunnable;
    Handler handlr;

    /**
     * Keys are "1", "2", … in creation order; each value is a one-entry JSON object mapping a page
     * name, "start" or "end" to epoch milliseconds as a string.
     */
    HashMap<String, JSONObject> log;

    int key=0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htmlviewer_layout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        log = new HashMap<>();
        constantClass = new ConstantClass(getApplicationContext());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        mWebView = findViewById(R.id.webView);
        // Scale 1 with overview mode and a wide viewport opens the page zoomed out to its full
        // width.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebChromeClient(new WebChromeClient());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The link is loaded here, and returning true stops the WebView from loading it a
                // second time.
                view.loadUrl(url);

                // For example, ".../pres/slide2.html" gives "slide2.html".
                htmlname = url.substring(url.lastIndexOf("/") + 1).trim();
                isloadingurl = true;
                // isInitialLoad is set only when index.html is loaded, so the first link followed
                // from there is recorded as "start" rather than under its file name.
                if (!isInitialLoad)
                    createLogs(htmlname);
                else {
                    createLogs("start");
                    isInitialLoad = false;
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Every finished page hides the action bar, so a bar shown by a tap does not stay
                // over the new page.
                if(getSupportActionBar()!=null && getSupportActionBar().isShowing())
                    getSupportActionBar().hide();

                String backname = url.substring(url.lastIndexOf("/") + 1).trim();

                // Only back navigation is logged here; pages reached by links are logged in
                // shouldOverrideUrlLoading.
                if (isSingleBackpressed) {
                    createLogs(backname);
                    isSingleBackpressed = false;
                }

                isloadingurl = false;


            }

        });

        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded and the WebView stays empty.
        if(extras == null) {
            htmlFile= null;
        } else {
            htmlFile= extras.getString("zipFileName");
            content_id = extras.getString("content_id");
            functionname = getIntent().getStringExtra("functionname");

            // Only names containing ".zip" are handled; other files leave the WebView empty.
            if(htmlFile.contains(".zip")) {

                final File zipFile = new File(htmlFile);
                // For "/sdcard/docs/pres.zip": path is "/sdcard/docs", filename "pres.zip", and
                // folderInStorage becomes "/sdcard/docs/pres" once the last four characters are
                // dropped.
                int lastslash = htmlFile.lastIndexOf("/");

                String path =htmlFile.substring(0, lastslash);

                filename = htmlFile.substring(htmlFile.lastIndexOf("/") + 1).trim();
                if(getSupportActionBar()!=null)
                    getSupportActionBar().setTitle(filename);
               File dirpath =new File(path);


                final File folderInStorage = new File(dirpath.toString()+"/"+filename.substring(0,filename.length()-4));

                 // An existing folder is reused without extracting again.
                 if (folderInStorage.exists()) {

                     getAllFilesOfDir(folderInStorage);

                 }
                 else if(htmlFile.contains(".zip")){


                    // Only folderInStorage is searched after extraction into dirpath, so
                    // index.html is found only if the archive unpacks into a folder named like the
                    // archive.
                    OnDecompressCompleted onDecompressCompleted = new OnDecompressCompleted() {
                        @Override
                        public void OnDecompressCompleted() {

                            if (bar.isShowing() && !isFinishing()){
                                bar.dismiss();
                            }

                            getAllFilesOfDir(folderInStorage);

                        }
                    };
                    Decompress d = new Decompress(zipFile.getPath(), dirpath.getPath(), getApplicationContext(), onDecompressCompleted);
                    d.execute();

                    bar = new ProgressDialog(this);
                    bar.setMessage("Extracting file. Please wait...");
                    bar.setIndeterminate(false);
                    bar.setMax(100);
                    bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    bar.setCancelable(false);
                    bar.setIndeterminate(false);
                    bar.show();

                }

            }
        }

        mWebView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // A move clears isloadingurl, so only a link followed after the last move stops
                // the delayed check from toggling the bar.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_MOVE:

                        isloadingurl =false;

                        break;
                    case MotionEvent.ACTION_UP:

                        // The URL at finger-up is compared 500 ms later; if the page changed or is
                        // still loading, the touch counts as navigation, not a tap.
                        final String url = mWebView.getUrl();

                        // A tap (no page change within 500 ms) toggles the action bar
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!isloadingurl && url != null && url.equalsIgnoreCase(mWebView.getUrl()))
                                    webViewClick();

                            }
                        }, 500);


                        break;
                }

                // Returning false lets the WebView still scroll and follow links.
                return false;
            }
        });




    }


    /**
     * Hides the bar and cancels its pending auto-hide, or shows it and schedules a hide 5 s later.
     */
    public void webViewClick(){

        if(getSupportActionBar()!=null)
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
                if(handlr!=null && hideActionBarRunnable!=null)
                handlr.removeCallbacks(this.hideActionBarRunnable);
            } else {
                getSupportActionBar().show();

                // Each show replaces handlr and hideActionBarRunnable, so only the latest auto-hide can be cancelled.
                handlr = new Handler(Looper.getMainLooper());
                hideActionBarRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getSupportActionBar().hide();
                    }
                };
                handlr.postDelayed(hideActionBarRunnable, 5000);
            }
    }

    @Override
    public void onBackPressed() {
        isalertshown =false;
        isSingleBackpressed =false;
        // Setting isalertshown makes the runnable left by the first press do nothing when it runs.
        if (doubleBackToExitPressedOnce) {
            isalertshown =true;
            showExitalert();
            return;
        }

        this.doubleBackToExitPressedOnce = true;


        // A single back press acts only after 1 s: it steps back in the WebView history, or
        // finishes the activity when the page shown is index.html or no page was loaded.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            doubleBackToExitPressedOnce = false;
                if (!isalertshown)
                {
                    String url = mWebView.getUrl();
                    if (url == null) {
                        finish();
                        return;
                    }

                    String fileName = url.substring(url.lastIndexOf("/") + 1).trim();


                    if (!fileName.trim().equalsIgnoreCase("index.html")) {

                        mWebView.goBack();

                        // Set after goBack so onPageFinished logs the page that the back step
                        // reaches.
                        isSingleBackpressed = true;

                    }
                    else
                        finish();

                }

            }
        }, 1000);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.printoption, menu);

        MenuItem print = menu.findItem(R.id.print);
        // The print entry from the shared menu layout is kept hidden in this screen.
        print.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                break;

            case R.id.screenview:

                if(getSupportActionBar()!=null)
                    getSupportActionBar().hide();
                break;

            case R.id.done:

                // Tells receivers of the "doneclick" action which functionname started this
                // viewer, then closes it.
                Intent intent =new Intent("doneclick");
                intent.putExtra("functionname",functionname);
                sendBroadcast(intent);
                finish();

                break;

        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * "Yes" closes the activity; "No" only dismisses the dialog, leaving the current page as it
     * is.
     */
    private void showExitalert(){

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert);

        alertBuilder.setTitle("Exit Presentation?");
        alertBuilder.setMessage("Are you sure you want to exit Presentation?");

        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();
               finish();
            }
        });

        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

            }
        });

        alertBuilder.create().show();

    }


    /**
     * listFiles returns null for a non-directory or on an I/O error, and then nothing is loaded.
     * Subfolders are searched only when this level has no index.html, in listFiles order, which is
     * not sorted.
     */
    public void getAllFilesOfDir(File directory) {
        File[] files = directory.listFiles();
        if (files != null){
            boolean nestedDirectory = true;
            for (File file : files){
                if (file != null && !file.isDirectory() && file.isFile()) {
                    if (file.getName().equals("index.html")) {
                        nestedDirectory = false;
                        if (bar != null && bar.isShowing())
                            bar.dismiss();

                        // Marks the next followed link to be logged as "start" instead of by its
                        // name.
                        isInitialLoad =true;

                        mWebView.loadUrl("file://"+file.getAbsolutePath());
                        break;
                    }
                }
            }
            if (nestedDirectory){

                for (File file : files){
                    if (file != null && file.isDirectory()) {
                        getAllFilesOfDir(file);
                    }
                }
            }
        }
    }


    /**
     * Each call stores its entry under the next key, so repeated page names do not overwrite each
     * other; the third call with "slide2.html" adds key "3" → {"slide2.html": "<ms>"}.
     */
    private void createLogs(String filename) {

        HashMap<String, String> obj = new HashMap<>();
        obj.put(filename, String.valueOf(System.currentTimeMillis()));
        JSONObject jsonObject = new JSONObject(obj);
        key = key+1;
        log.put(String.valueOf(key), jsonObject);

    }


    /**
     * Sends a record like {"1":{"start":…},"2":{"slide2.html":…},"3":{"end":…}} for content_id.
     */
    public void insertLog(){

        createLogs("end");
        // The JSON is built before the map is cleared below, so the record sent holds this
        // session's entries.
        JSONObject jsonObject = new JSONObject(log);

            Log.e("Htmlviewer", ":" + jsonObject);
        // Each stored log holds only the entries made since the last one.
        key = 0;
        log.clear();

        constantClass.SessionDetailsInsert(content_id, jsonObject.toString());
    }

    /**
     * Runs each time the activity stops, including when it goes to the background, so one viewing
     * can produce several records, each ending in "end".
     */
    @Override
    protected void onStop() {
        super.onStop();

        insertLog();

    }
}

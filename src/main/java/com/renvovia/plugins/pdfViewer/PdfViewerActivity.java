/*
 * Full-screen PDF reader that also records how long each document is viewed. onCreate reads the
 * path, content id and function name extras and renders the file, and a tap toggles an action bar
 * that hides itself again. A map collects numbered start and end timestamps: a start when the file
 * loads or the screen returns, and an end when it stops, after which the map is handed to
 * ConstantClass.SessionDetailsInsert and reset. The menu offers close, printing through the system
 * print service, and a "done" broadcast.
 */
package com.renvovia.plugins.pdfViewer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.renvovia.plugins.gpstracking.ConstantClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import proteus.android.partnerx.R;

public class PdfViewerActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {


    PDFView pdfView;
    /**
     * Holds the one-based page number. pagesCount is set by the page-change callback and read by
     * the print adapter's layout step; it stays 0 until the first page-change event.
     */
    Integer pageNumber = 1;
    int pagesCount;
    String filename;
    File file;
    ConstantClass constantClass;
    /**
     * Numbers the entries in log. It is incremented before each put, so the first entry of a
     * session is "1".
     */
    int key = 0;
    String content_id;
    Handler handlr;
    Runnable hideActionBarRunnable;
    String functionname;
    HashMap<String, JSONObject> log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        pdfView = findViewById(R.id.pdfView);
        pdfView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pdfView.setDrawingCacheEnabled(true);
        pdfView.enableRenderDuringScale(false);
        // A tap toggles the action bar. Showing it schedules a hide after 5000 ms. Hiding it by
        // tap cancels the pending hide, so a later show starts a fresh 5 s timer.
        pdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportActionBar() != null) {
                    if (getSupportActionBar().isShowing()) {
                        getSupportActionBar().hide();
                        if (handlr != null && hideActionBarRunnable != null)
                            handlr.removeCallbacks(hideActionBarRunnable);
                    } else {
                        getSupportActionBar().show();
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
            }
        });

        log = new HashMap<String, JSONObject>();
        constantClass = new ConstantClass(getApplicationContext());
        // The document loads only when a non-empty pdfpath extra is present. Otherwise no start
        // entry is created, and onStop still passes a log holding only an end entry, with a null
        // content id.
        if (getIntent() != null && getIntent().hasExtra("pdfpath") && !getIntent().getStringExtra("pdfpath").equalsIgnoreCase("")) {
            file = new File(getIntent().getStringExtra("pdfpath"));
            content_id = getIntent().getStringExtra("content_id");
            functionname = getIntent().getStringExtra("functionname");
            displayFromFile(file);
        }
    }

    private void showToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    private void displayFromFile(File file) {

        // Uri.fromFile gives a file: URI, so getFileName falls back to the last path segment,
        // which is the plain file name.
        Uri uri = Uri.fromFile(file);
        filename = getFileName(uri);
        // The first start entry is recorded before rendering begins, so the measured time includes
        // loading.
        createLogs("start");
        pdfView.fromFile(file) // all pages are displayed by default
                .defaultPage(0)
                .onPageChange(this)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .onPageError(this)
                .spacing(10)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    public String getFileName(Uri uri) {
        String result = null;
        // For content: URIs the display name comes from the provider. Any other scheme, or a query
        // that returns no row, falls back to the last path segment.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The viewer reports zero-based pages, so page 0 is stored as 1. The title drops the last
        // four characters to remove the extension, so "report.pdf" shows as "report".
        pageNumber = page + 1;
        pagesCount = pageCount;
        setTitle(filename.substring(0, filename.length() - 4));
    }

    @Override
    public void loadComplete(final int nbPages) {
        // The view is shown and the action bar hidden 2000 ms after loading ends. The work is
        // posted on the main looper because UI changes must run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pdfView.setVisibility(View.VISIBLE);
                getSupportActionBar().hide();
                Log.e("PDFViewActivity", "loadComplete " + nbPages);
            }
        }, 2000);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.printoption, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.print:
                doPrint();
                break;
            case R.id.done:
                // Done tells receivers of the "doneclick" broadcast which function name the viewer
                // was opened with, then closes the screen. onStop still records the end entry.
                Intent intent = new Intent("doneclick");
                intent.putExtra("functionname", functionname);
                PdfViewerActivity.this.sendBroadcast(intent);
                finish();
                break;
            case R.id.screenview:
                if (getSupportActionBar() != null)
                    getSupportActionBar().hide();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void doPrint() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";

        // getSystemService can return null, and in that case nothing happens. print gets null
        // attributes, so the print dialog starts from its defaults.
        if (null != printManager) {


            printManager.print(jobName, new MyPrintDocumentAdapter(PdfViewerActivity.this),
                    null);
        }
    }


    @Override
    public void onPageError(int page, Throwable t) {
        Log.e("PDFViewActivity", "Cannot load page " + page);
    }

    /**
     * Print adapter that hands the system the original PDF bytes instead of rendering pages. It
     * reads file, filename and pagesCount from the enclosing activity.
     */
    private class MyPrintDocumentAdapter extends PrintDocumentAdapter {


        public MyPrintDocumentAdapter(Context context) {

        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {


            InputStream input = null;
            OutputStream output = null;

            try {

                input = new FileInputStream(file);
                output = new FileOutputStream(destination.getFileDescriptor());

                // Copies in 1024-byte chunks until read returns no more bytes; a 2500-byte file
                // takes reads of 1024, 1024 and 452. Reporting ALL_PAGES tells the framework that
                // the whole document was written, whatever ranges were requested.
                byte[] buf = new byte[1024];
                int bytesRead;

                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }

                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                e.printStackTrace();
                callback.onWriteFailed(e.getMessage());
            } finally {
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle extras) {

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // The page count comes from the last page-change event. Before any such event it is 0,
            // layout fails, and the print job stops. Passing true marks the layout as changed.
            if (pagesCount > 0) {
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(filename)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pagesCount)
                        .build();

                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count calculation failed.");
            }

        }


    }

    /**
     * Each call adds one single-key object holding a millisecond timestamp stored as a string. For
     * example, createLogs("start") at time 1000 as the first entry leaves log as
     * {"1":{"start":"1000"}}.
     */
    private void createLogs(String action) {

        HashMap<String, String> startTime = new HashMap<String, String>();
        startTime.put(action, String.valueOf(System.currentTimeMillis()));
        JSONObject jsonObjSub1 = new JSONObject(startTime);

        key++;
        log.put(String.valueOf(key), jsonObjSub1);

    }

    /**
     * Closes the current session with an end entry and serialises the whole map, so a session
     * opened and then stopped becomes {"1":{"start":...},"2":{"end":...}}. The JSON string is
     * built before the map is cleared, so the stored record keeps both entries.
     */
    public void insertLog() {
            createLogs("end");
            JSONObject jsonObject = new JSONObject(log);
            Log.e("JSON: %s", jsonObject.toString());
            // The counter and the map are reset, so the session after a return starts again at
            // key "1".
            key = 0;
            log.clear();
            constantClass.SessionDetailsInsert(content_id, jsonObject.toString());
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A return from the background starts a new session, which onStop stores in turn.
        createLogs("start");
    }

    @Override
    protected void onStop() {
        // onStop runs whenever the screen leaves the foreground, including when it finishes, so
        // every visible period ends in one stored record.
        super.onStop();
        insertLog();
    }
}

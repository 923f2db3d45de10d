/*
 * Plays a local video file named in the launching intent in a VideoView, with play/pause, rewind
 * and stop buttons, a seek bar kept in step with the player, and an action bar that a touch shows
 * or hides. onCreate reads the extras, wires the listeners and calls initVideo only when the
 * "safe" preferences do not flag the docid as encrypted. Playback events are recorded in two ways:
 * tagged strings passed to LogUtil.writeLog on play, pause, stop and completion, and a numbered
 * map of timestamped actions that insertLog hands to ConstantClass with the content_id whenever
 * the activity stops. initVideo also records the docid and its path in a JSON map kept in the same
 * preferences.
 */
package proteus.android.partnerx.FileViewer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovia.plugins.fileReader.LogUtil;
import com.renvovia.plugins.filesecurity.Safe;
import com.renvovia.plugins.gpstracking.ConstantClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONObject;

import proteus.android.partnerx.R;

public class VideoPlayerActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Built in onCreate from the application context; insertLog passes it the collected session
     * log.
     */
    ConstantClass constantClass;
    EditText mPath;
    VideoView mVideo;
    /**
     * Created during construction on the main thread, so it posts to the main looper;
     * updateSeekBar uses it to restart the progress polling.
     */
    private final Handler handler = new Handler();
    private String FILE_NAME;
    private Uri SOURCE_URI;
    private InputStream INPUT_STREAM;
    private File TEMP_FILE;
    private Context CONTEXT;
    private static final String TAG = "VideoPlayerApp";
    SeekBar seekBar;
    ImageButton mPlay, mReset, mStop;
    /**
     * Path last handed to the VideoView; initVideo resumes instead of reloading when given the
     * same path again, and the stop button clears it.
     */
    String current;
    private LinearLayout mLinearLayout;

    Date now = new Date();
    /**
     * The time of day of the event being logged: each handler below formats it again before its
     * LogUtil entries.
     */
    CharSequence timestamp = DateFormat.format("hh:mm:ss ", now.getTime());

    /**
     * Action entries keyed "1", "2", … in the order createLogs made them; insertLog empties it.
     */
    HashMap<String, JSONObject> log;
    /**
     * Number of the last entry put in log; the next entry's key is this plus one.
     */
    int key = 0;
    String content_id;
    /**
     * File path from the "uripath" extra; it is shown in mPath and stored against docid in the
     * "fileArray" map.
     */
    String sdCardPath;
    private File SOURCE_FILE;
    String docid;
    CordovaResourceApi resourceApi;
    Gson gson;
    CallbackContext mCallbackContext;

    private OutputStream OUTPUT_STREAM;
    SharedPreferences filesecurity_preferences;
    boolean isEncrypted;
    Safe safe;
    public static final String ENCRYPT_ACTION = "encrypt";
    public static final String DECRYPT_ACTION = "decrypt";
    public Context mContext;

    boolean fromAct;
    SharedPreferences.Editor filesecurity_editor;
    /**
     * docid-to-path map read from and written back to the "fileArray" preference as JSON.
     */
    HashMap<String, String> filesTosecure;
    String filename;
    String functionname;

    /**
     * Holds the pending auto-hide of the action bar so a manual hide can cancel it; both are
     * recreated each time the bar is shown.
     */
    Handler handlr;
    Runnable hideActionBarTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);

        // getSupportActionBar returns null when the theme provides no action bar, so every use of
        // it in this class is guarded.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mVideo = findViewById(R.id.videoView);
        mPath = findViewById(R.id.path);
        seekBar = findViewById(R.id.seekBar);
        mPlay = findViewById(R.id.play);
        mReset = findViewById(R.id.reset);
        mStop = findViewById(R.id.stop);
        mLinearLayout = findViewById(R.id.linearLayout1);
        mLinearLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(this);
        log = new HashMap<String, JSONObject>();
        CONTEXT = this.getApplicationContext();
        constantClass = new ConstantClass(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // Without extras only sdCardPath is set, to null; content_id, docid and functionname stay
        // null.
        if (extras == null) {
            sdCardPath = null;
        } else {
            sdCardPath = extras.getString("uripath");
            content_id = extras.getString("content_id");
            docid = extras.getString("docid");
            functionname = extras.getString("functionname");
        }
        Log.e("sdCardPath", "d@: " + sdCardPath);
        Log.e("docid", "d@: " + docid);
        // initVideo reads the path back from this text field, not from sdCardPath.
        mPath.setText(sdCardPath);
        LogUtil.getfileName(sdCardPath);


        // The seek bar's maximum is the duration in milliseconds, so a progress value can be
        // passed straight to seekTo. The controls fade to alpha 0 but stay visible and clickable.
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBar.setMax(mVideo.getDuration());
                seekBar.postDelayed(onEverySecond, 1000);
                mLinearLayout.animate().alpha(0.0f);
                seekBar.animate().alpha(0.0f);
            }
        });
        // Each ACTION_DOWN toggles the action bar and replays the control fade. Returning true
        // consumes every touch event on the video.
        mVideo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (getSupportActionBar() != null) {
                        if (getSupportActionBar().isShowing()) {
                            getSupportActionBar().hide();
                            if(handlr!=null && hideActionBarTask!=null) {
                                handlr.removeCallbacks(hideActionBarTask);
                            }
                        } else {
                            // Showing the bar schedules a hide 5000 ms later; hiding it by a
                            // second touch cancels that pending hide so it cannot fire later.
                            getSupportActionBar().show();
                            handlr = new Handler(Looper.getMainLooper());
                            hideActionBarTask = new Runnable() {
                                @Override
                                public void run() {
                                    getSupportActionBar().hide();
                                }
                            };
                            handlr.postDelayed(hideActionBarTask,5000);

                        }
                    }


                    mLinearLayout.setFocusable(true);
                    seekBar.setFocusable(true);
                    ObjectAnimator fadeOutControls = ObjectAnimator.ofFloat(mLinearLayout, "alpha", 0.f);
                    ObjectAnimator fadeOutSeekBar = ObjectAnimator.ofFloat(seekBar, "alpha", 0.f);
                    fadeOutSeekBar.setDuration(10000);
                    fadeOutControls.setDuration(10000);
                    ObjectAnimator fadeInControls = ObjectAnimator.ofFloat(mLinearLayout, "alpha", 0.0f, 1.0f);
                    ObjectAnimator fadeInSeekBar = ObjectAnimator.ofFloat(seekBar, "alpha", 0.0f, 1.0f);
                    fadeInSeekBar.setDuration(1000);
                    fadeInControls.setDuration(1000);
                    AnimatorSet fade = new AnimatorSet();
                    // before() starts the fade-out only after the fade-in ends: controls rise from
                    // 0 to 1 in 1 s, then sink back to 0 over 10 s.
                    fade.play(fadeInControls).before(fadeOutControls);
                    fade.play(fadeInSeekBar).before(fadeOutSeekBar);
                    fade.start();
                }

                return true;
            }


        });

        // Toggles between playing and paused, refreshing the timestamp first so each LogUtil entry
        // carries the time of this click.
        mPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timestamp = DateFormat.format("hh:mm:ss ", new Date());

                if (mVideo.isPlaying()) {
                    mPlay.setImageResource(R.drawable.playicon);
                    if (mVideo != null) {
                        mVideo.pause();
                        createLogs("pause");
                        LogUtil.writeLog("<pauseTime>",mVideo.getCurrentPosition() + "," + timestamp.toString().trim() + "</pauseTime>");

                    }
                } else {
                    if (mVideo != null) {
                        mPlay.setImageResource(R.drawable.pauseicon);
                        mVideo.start();
                        createLogs("start");
                        // onEverySecond stops rescheduling itself once playback pauses, so
                        // resuming has to restart the polling here.
                        updateSeekBar();
                        LogUtil.writeLog("<resume>",mVideo.getCurrentPosition() + "," + timestamp.toString().trim() + "</resume>");

                    }

                }
            }
        });

        // Rewinds to the start and resets the bar without changing whether the video plays or is
        // paused.
        mReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVideo != null) {
                    mVideo.seekTo(0);
                    seekBar.setProgress(0);
                }
            }
        });
        // The position is logged as both the stop and the end point. LogUtil is then closed, and
        // finishing the activity triggers onStop, which stores the session log.
        mStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mVideo != null) {
                    current = null;
                    timestamp = DateFormat.format("hh:mm:ss ", new Date());
                    // The position is read before stopPlayback releases the player.
                    LogUtil.writeLog("<stop>",mVideo.getCurrentPosition() + "," + timestamp.toString().trim() + "</stop>");
                    LogUtil.writeLog("<end>",mVideo.getCurrentPosition() + "," + timestamp.toString().trim() + "</end>");
                    mVideo.stopPlayback();
                    LogUtil.writeLog("</root>","");
                    LogUtil.shutdown();
                    finish();
                }
            }
        });
        // The encrypted flag is looked up by docid; when it is set, initVideo is not called, so
        // this activity starts no playback.
        filesecurity_preferences = getSharedPreferences("safe", Context.MODE_PRIVATE);
        isEncrypted = filesecurity_preferences.getBoolean(docid, false);
        if (!isEncrypted) {
            initVideo();
        }
        // Registered whether or not playback was started.
        mVideo.setOnCompletionListener(this);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printoption, menu);

        MenuItem menuitem = menu.findItem(R.id.print);
        // The menu resource includes a print item, but this screen never shows it.
        menuitem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.done:
                // Done broadcasts a "doneclick" intent carrying the functionname extra before
                // closing the screen.
                Intent donebtnclick = new Intent("doneclick");
                donebtnclick.putExtra("functionname", functionname);
                sendBroadcast(donebtnclick);
                finish();
                break;
            case R.id.screenview:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the progress at once and starts onEverySecond after 100 ms; from then on it reschedules
     * itself every second through the seek bar while the video plays.
     */
    public void updateSeekBar() {
        handler.postDelayed(onEverySecond, 100);
        seekBar.setProgress(mVideo.getCurrentPosition());
    }

    /**
     * Records docid in the "fileArray" map, then either resumes the current video or loads and
     * starts the path typed in mPath. Any exception is logged and, if the view exists, stops
     * playback and closes the activity.
     */
    private void initVideo() {
        String path;

        try {

            // As a "file://" URI this string never starts with http or https, so getDataSource
            // returns it unchanged.
            path = Uri.fromFile(new File(this.mPath.getText().toString())).toString();

            Gson gson = new Gson();
            filesecurity_preferences = getSharedPreferences("safe", Context.MODE_PRIVATE);

            String json = filesecurity_preferences.getString("fileArray", "");


            // The "" default means no map was stored yet, so an empty one is started.
            if (!json.equalsIgnoreCase("")) {
                filesTosecure = gson.fromJson(json,
                        new TypeToken<HashMap<String, String>>() {
                        }.getType());
            } else {
                filesTosecure = new HashMap<String, String>();
            }

            // put replaces any earlier path stored for the same docid.
            filesTosecure.put(docid, sdCardPath);
            String json2 = gson.toJson(filesTosecure);

            filesecurity_editor = filesecurity_preferences.edit();
            // Two synchronous commits: the old key is removed first, then the merged JSON is
            // written.
            filesecurity_editor.remove("fileArray").commit();
            filesecurity_editor.putString("fileArray", json2);
            filesecurity_editor.commit();

            Log.v(TAG, "path: " + path);

            // mPath is the EditText, so length() is the length of its text.
            if (mPath == null || mPath.length() == 0) {
                Toast.makeText(this, "File URL/path is empty", Toast.LENGTH_LONG).show();

            } else { // else, everything is good, try to locate file


                // The same path with the view present only resumes playback: no title change,
                // seek-bar reset or "start" log entry.
                if (path.equals(current) && mVideo != null) {
                    mVideo.start();
                    mVideo.requestFocus();

                    return;
                }

                current = path;
                // With a file URI the name comes from the last path segment, e.g.
                // "/sdcard/v/clip.mp4" gives "clip.mp4".
                filename = getFileName(Uri.fromFile(new File(mPath.getText().toString())));

                if(getSupportActionBar()!=null){
                    getSupportActionBar().setTitle(filename);
                }
                mPlay.setImageResource(R.drawable.pauseicon);

                mVideo.setVideoPath(getDataSource(path));
                // VideoView holds a start requested before preparation until the media is
                // prepared, so it can follow setVideoPath directly.
                mVideo.start();
                if(getSupportActionBar()!=null) {
                    if (getSupportActionBar().isShowing()) {
                        getSupportActionBar().hide();
                    }
                }
                createLogs("start");

                seekBar.setProgress(0);
                LogUtil.getStartTime(mVideo.getCurrentPosition());
                mVideo.requestFocus();


            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideo != null) {
                mVideo.stopPlayback();
                finish();
            }
        }
    }

    // Network URLs are downloaded to a temporary file; local paths are returned unchanged
    private String getDataSource(String path) throws IOException {
        if (!URLUtil.isNetworkUrl(path)) {
            return path;
        } else {
            URL url = new URL(path);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null) {
                throw new RuntimeException("stream is null");
            }
            File temp = File.createTempFile("mediaplayertmp", "dat");
            temp.deleteOnExit();
            String tempPath = temp.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(temp);
            byte buf[] = new byte[128];
            // Copies in 128-byte chunks; read returns -1 at end of stream, and a zero or negative
            // count ends the loop.
            do {
                int numread = stream.read(buf);
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
            } while (true);
            try {
                stream.close();
            } catch (IOException ex) {
                Log.e(TAG, "error: " + ex.getMessage(), ex);
            }
            return tempPath;
        }
    }

    /**
     * Reschedules itself only while playing, so once paused or finished the polling stops until
     * onPrepared or updateSeekBar starts it again.
     */
    private final Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {

            if (mVideo.isPlaying()) {
                seekBar.setProgress(mVideo.getCurrentPosition());
                seekBar.postDelayed(onEverySecond, 1000);

            }

        }
    };

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; progress set by the polling would otherwise seek the player
        // to where it already is.
        if (fromUser) {
            mVideo.seekTo(progress);
        }

    }

    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }


    /**
     * Logs the full duration as both stop and end positions, closes LogUtil and closes the
     * activity; an exception still leads to finish.
     */
    public void onCompletion(MediaPlayer player) {
        try {
            synchronized (this) {

                timestamp = DateFormat.format("hh:mm:ss ", new Date());
                // The duration is read before stopPlayback releases the player.
                LogUtil.writeLog("<stop>",mVideo.getDuration() + "," + timestamp.toString().trim() + "</stop>");
                LogUtil.writeLog("<end>",mVideo.getDuration() + "," + timestamp.toString().trim() + "</end>");
                mVideo.stopPlayback();
                LogUtil.writeLog("</root>","");
                LogUtil.shutdown();
                finish();

            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    /**
     * Adds one entry mapping the action name to the current epoch time in milliseconds, stored as
     * a string. After a reset, a start then a pause give keys "1" and "2", e.g.
     * {"1":{"start":"…"},"2":{"pause":"…"}}.
     */
    private void createLogs(String actionresume) {
        JSONObject jsonobj;
        HashMap<String, String> map = new HashMap<String, String>();
        long startTime = System.currentTimeMillis();

        map.put(actionresume, String.valueOf(startTime));

        jsonobj = new JSONObject(map);

        key = key + 1;
        log.put(String.valueOf(key), jsonobj);

    }
    /**
     * The "end" entry is added before the snapshot. key and the map are reset only after the
     * snapshot is taken, so each stored log holds only the entries made since the last one.
     */
    public void insertLog(){
        createLogs("end");
        JSONObject jsonlog = new JSONObject(log);
        key = 0;
        log.clear();
        String logsInfo = jsonlog.toString();
        // Sends the whole session as one JSON string, e.g. {"1":{"start":"…"},"2":{"end":"…"}},
        // under the content_id from the intent.
        constantClass.SessionDetailsInsert(content_id, logsInfo);
    }
    /**
     * Content URIs are resolved to their display name through the content resolver; any other URI,
     * or a content query with no row, falls back to the last path segment.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }
    /**
     * Runs on every stop, including moving to the background, so one viewing can be stored as
     * several logs, each closed with an "end" entry.
     */
    @Override
    protected void onStop() {
        super.onStop();
        insertLog();
    }

    /**
     * Back navigation closes the activity, which then passes through onStop and stores the log.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }
}

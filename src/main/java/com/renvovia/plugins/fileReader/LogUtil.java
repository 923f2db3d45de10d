package com.renvovia.plugins.fileReader;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The video viewer's play log: an XML file beside the video, written entry by entry.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    private static Writer writer;

    /**
     * Opens the log file beside the video (same name, extension .xml) and writes the opening
     * root tag. Without a video path no file is opened and later writes are dropped.
     */
    public static void getfileName(String videoPath) {
        shutdown();
        if (videoPath == null || videoPath.length() == 0)
            return;

        File video = new File(videoPath);
        String name = video.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        try {
            writer = new FileWriter(new File(video.getParentFile(), name + ".xml"));
            writeLog("<root>", "");
        } catch (IOException e) {
            Log.e(TAG, "Cannot open the log for " + videoPath, e);
            writer = null;
        }
    }

    /**
     * Writes the start entry: the play position and the time of day.
     */
    public static void getStartTime(int position) {
        String time = DateFormat.format("hh:mm:ss", System.currentTimeMillis()).toString();
        writeLog("<startTime>", position + "," + time + "</startTime>");
    }

    /**
     * Appends the tag, then the text, on a line of its own.
     */
    public static void writeLog(String tag, String text) {
        if (writer == null)
            return;
        try {
            writer.write(tag);
            writer.write(text);
            writer.write("\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the log", e);
        }
    }

    /**
     * Closes the log file.
     */
    public static void shutdown() {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close the log", e);
        }
        writer = null;
    }
}

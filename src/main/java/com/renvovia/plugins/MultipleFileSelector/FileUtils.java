package com.renvovia.plugins.MultipleFileSelector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the file chooser's intent and turns the URIs it returns into file paths.
 */
public class FileUtils {

    public static Intent createGetContentIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT);
    }

    /**
     * The path of a file: URI, or for a content: URI the path its provider reports in the _data
     * column; null otherwise.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.moveToFirst())
                        return cursor.getString(column);
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}

/*
 * Asks the Android media scanner to index the given file paths, using single-file and multi-file
 * overloads that all end in the three-argument scanFiles, and adds two small java.io.File path
 * helpers.
 */
package com.vellevio.workplace.core.browsing.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.File;

public class MediaStoreManager {

    private static final String TAG = "MediaStoreManager";

    /**
     * The scan runs asynchronously; null MIME types let the scanner infer types from file
     * extensions, and the callback only logs each completed path.
     */
    public static void scanFiles(Context context, String[] files, boolean isDirectory) {

        MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {

                Logz.logDebug(TAG, "media store scan completed for " + path);
            }
        });
    }

    /**
     * Relative paths resolve against the process working directory.
     */
    public static String getAbsolutePathOf(String path) {
        File f = new File(path);
        return f.getAbsolutePath();
    }

    public static void scanFiles(Context context, String[] files) {

        MediaStoreManager.scanFiles(context, files, false);
    }

    public static void scanFile(Context context, String file, boolean isDirectory) {

        MediaStoreManager.scanFiles(context, new String[]{file}, isDirectory);
    }

    public static void scanFile(Context context, String file) {
        scanFiles(context, new String[]{file}, false);
    }

    /**
     * Returns the last path segment, e.g. /sdcard/docs/b.txt gives b.txt.
     */
    public static String getFileName(String path) {
        File f = new File(path);
        return f.getName();
    }
}

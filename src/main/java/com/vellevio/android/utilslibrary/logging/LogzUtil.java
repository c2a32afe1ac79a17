/*
 * Holds the on/off switch for file logging in private preferences and exports the private log file
 * to the public Downloads directory. The export can be a plain copy or a timestamped zip, and the
 * zip can be handed to an email app through a FileProvider URI. Switching off deletes the log
 * file, and switching on writes a start header. Logz checks the same switch before every file
 * write.
 */
package com.vellevio.android.utilslibrary.logging;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogzUtil {

    private static final String TAG = GenericUtils.getClassSimpleName(LogzUtil.class);

    private static final String KEY_LOGZ_ENABLED = "logzEnabled";
    private static final String PREFERENCES_NAME = "logzPreferences";


    public static void setLoggingEnabled(Context context, boolean enabled) {

        // The action depends on the change from the stored value. Calling again with the value
        // already stored neither deletes nor writes a header; it only rewrites the flag.
        boolean isCurrentlyEnabled = isLoggingEnabled(context);

        if (isCurrentlyEnabled && !enabled) {
            // currently enabled, will be turned off -> delete log file
            deleteLogFile(context);
        } else if (!isCurrentlyEnabled && enabled) {
            // currently disabled, will be turned on -> write something to log file
            writeStartHeader(context);
        }

        // The header is written before the flag is committed. Any Logz entry written after this
        // point lands below the header.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOGZ_ENABLED, enabled).commit();
    }


    /**
     * The default is false, so file logging stays off until setLoggingEnabled(context, true) is
     * called.
     */
    public static boolean isLoggingEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGZ_ENABLED, false);
    }


    /**
     * A missing file is not an error: Context.deleteFile just returns false, and that result is
     * ignored here.
     */
    public static void deleteLogFile(Context context) {
        context.deleteFile(Logz.LOG_FILE_NAME);
    }


    /**
     * The suffix has minute resolution. Two exports in the same minute target the same path, and
     * the second overwrites the first.
     */
    private static File getZipFile() {
        // e.g. "Logfile_yyyy-MM-dd_HH-mm.zip"
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH-mm");
        String currentDateAndTime = sdf.format(new Date());
        String fileNameString = String.format(Logz.ZIP_FILE_FORMAT, currentDateAndTime);
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadDirectory, fileNameString);
    }


    /**
     * This writes directly, without checking the switch, because setLoggingEnabled calls it before
     * storing true.
     */
    private static void writeStartHeader(Context context) {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(Logz.LOG_FILE_NAME, Context.MODE_APPEND);
            StringBuilder sb = new StringBuilder();
            String line = "----- START OF LOG -----";
            sb.append(line);
            sb.append("\n");
            sb.append("\n");

            fos.write(sb.toString().getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GenericUtils.closeQuietlyWithTag(TAG, fos);
        }
    }


    /**
     * mkdir creates only the last directory level, and its result is not checked.
     */
    private static void ensureDownloadsDirectory() {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Ensure downloads directory exists
        if (!downloadDirectory.exists()) {
            downloadDirectory.mkdir();
        }
    }


    private static File getPlainLogFile() {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadDirectory, Logz.PLAIN_LOG_FILE_NAME);
    }


    /**
     * Any old copy is removed first, then the whole private log is streamed into Downloads. If the
     * log file does not exist, openFileInput throws FileNotFoundException, which reaches the
     * caller as an IOException.
     */
    public static void copyLogToDownloads(Context context) throws IOException {
        deletePlainLogFile();

        ensureDownloadsDirectory();

        FileInputStream plainInputStream = context.openFileInput(Logz.LOG_FILE_NAME);
        try {
            FileOutputStream out = new FileOutputStream(getPlainLogFile());
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and with a non-empty buffer it never returns 0
                // before that, so > 0 ends the loop at the same point.
                while ((len = plainInputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Nested finally blocks close the output before the input, and close each even if
                // copying throws.
                out.close();
            }
        } finally {
            plainInputStream.close();
        }
    }


    /**
     * The public form always targets a new timestamped name in Downloads.
     */
    public static void writeLogZip(Context context) throws IOException {
        writeLogZip(context, getZipFile());
    }


    private static void writeLogZip(Context context, File zipFile) throws IOException {
        FileInputStream fileInputStream = null;
        ZipOutputStream out = null;
        BufferedInputStream bufferedInputStream = null;

        try {
            // Ensure downloads directory exists
            ensureDownloadsDirectory();

            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[4096];
            int count;

            fileInputStream = context.openFileInput(Logz.LOG_FILE_NAME);

            bufferedInputStream = new BufferedInputStream(fileInputStream, 4096);
            // The archive holds one entry, which uses the plain log name so it unpacks without the
            // leading dot.
            ZipEntry entry = new ZipEntry(Logz.PLAIN_LOG_FILE_NAME);
            out.putNextEntry(entry);

            while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                out.write(data, 0, count);
            }
            // Closing here on success finishes the entry and writes the zip's central directory.
            // Without it, the file would not be a readable archive.
            out.close();
        } finally {
            GenericUtils.closeQuietlyWithTag(TAG, bufferedInputStream);
            // Closing out finishes the entry and the archive. On success it was already closed
            // above; a failure here, after an earlier error, is only logged.
            GenericUtils.closeQuietlyWithTag(TAG, out);
        }
    }


    public static void deletePlainLogFile() {
        File file = getPlainLogFile();
        if (file.exists()) {
            file.delete();
        }
    }


    /**
     * authority must match a FileProvider whose configured paths include the Downloads directory.
     * Otherwise getUriForFile throws IllegalArgumentException, which the IOException catch below
     * does not handle.
     */
    public static void sendLogByEmail(Context context, String authority) {
        try {
            File zipFile = getZipFile();
            writeLogZip(context, zipFile);

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            // The recipient list holds one empty address, leaving the user to fill it in.
            email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Acme error log file");
            // zipFile names the zip written above.
            email.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, zipFile));
            // Without this flag, the receiving app could not open the content URI.
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(email);
        } catch (IOException e) {
            // Only a failure while writing the zip lands here: the user sees a toast and no email
            // is started.
            e.printStackTrace();
            Toast.makeText(context, "Log zip could not be created.", Toast.LENGTH_LONG).show();
        }
    }
}

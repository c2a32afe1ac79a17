/*
 * Sends log messages to logcat and, if asked, appends them to a private app file. Each level has a
 * short form that logs only to logcat. Each level also has a "To" form whose two flags choose
 * logcat, the file, or both. File output always goes through the synchronized writeLogEntry. It
 * writes only while LogzUtil reports logging as enabled, and it uses the context, package name and
 * process id captured by initialize. So initialize must run before any call that passes useLogFile
 * as true.
 */
package com.vellevio.android.utilslibrary.logging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Logz {

    /**
     * The %s slot receives the date-and-time suffix built in LogzUtil.getZipFile.
     */
    public static final String ZIP_FILE_FORMAT = "Logfile%s.zip";
    public static final String PLAIN_LOG_FILE_NAME = "Logfile.txt";
    /**
     * The dotted name is the file in the app's private files directory. The plain name is used for
     * the copy in Downloads and for the entry inside the zip.
     */
    public static final String LOG_FILE_NAME = "." + PLAIN_LOG_FILE_NAME;

    private static final String SEPARATOR_COLON = ":";
    private static final String SEPARATOR_SLASH = "/";
    private static final String SEPARATOR_TAB = "\t";

    /**
     * These level markers go into each file entry between the process/package part and the tag.
     */
    private static final String LEVEL_VERBOSE = "V";
    private static final String LEVEL_DEBUG = "D";
    private static final String LEVEL_INFO = "I";
    private static final String LEVEL_WARN = "W";
    private static final String LEVEL_ERROR = "E";
    private static final String LEVEL_WTF = "WTF";

    private static final String TAG = GenericUtils.getClassSimpleName(Logz.class);

    /**
     * SimpleDateFormat is not thread-safe. Here it is only used inside the synchronized
     * writeLogEntry, so calls never share it at the same time.
     */
    @SuppressLint("SimpleDateFormat")
    private static DateFormat timestampFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

    /**
     * These three fields are set only by initialize. Until then appContext is null, and any file
     * write would fail when it reaches LogzUtil.isLoggingEnabled.
     */
    private static Context appContext;
    private static String packageName;
    private static int processId;


    /**
     * The context is kept exactly as passed. An application context avoids holding a shorter-lived
     * component in a static field.
     */
    public static void initialize(Context context) {
        appContext = context;
        packageName = appContext.getPackageName();
        processId = android.os.Process.myPid();
    }


    /**
     * The short forms always pass useLogcat true and useLogFile false, so they never touch the
     * file.
     */
    public static void logError(String tag, String message) {
        logErrorTo(tag, message, true, false);
    }


    public static void logInfo(String tag, String message) {
        logInfoTo(tag, message, true, false);
    }


    public static void logVerbose(String tag, String message) {
        logVerboseTo(tag, message, true, false);
    }


    public static void logWarn(String tag, String message) {
        logWarnTo(tag, message, true, false);
    }


    public static void logWtf(String tag, String message) {
        logWtfTo(tag, message, true, false);
    }


    /**
     * The two flags are independent: both true logs to both targets, and both false makes the call
     * do nothing.
     */
    public static void logErrorTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.e(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_ERROR, tag, message);
        }
    }


    public static void logInfoTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.i(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_INFO, tag, message);
        }
    }


    public static void logVerboseTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.v(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_VERBOSE, tag, message);
        }
    }


    public static void logWarnTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.w(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_WARN, tag, message);
        }
    }


    public static void logWtfTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.wtf(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_WTF, tag, message);
        }
    }


    /**
     * This locks the same class monitor as writeLogEntry. Java monitors are reentrant, so the
     * nested call does not block.
     */
    private synchronized static void writeLogEntryMessage(String level, String tag, String message) {
        writeLogEntry(level, tag, message, null);
    }


    /**
     * An entry has the layout "timestamp<TAB>pid/package<TAB>level/tag:<TAB>message" followed by a
     * newline and the stack trace text. For example, pid 1234, level E, tag Net and message
     * "timeout" give "...\t1234/pkg\tE/Net:\ttimeout\n". A null throwable adds an empty string.
     */
    private synchronized static void writeLogEntry(String level, String tag, String message, Throwable throwable) {
        FileOutputStream fos = null;
        try {
            if (LogzUtil.isLoggingEnabled(appContext)) {
                // MODE_APPEND creates the file if it is absent and otherwise adds to its end, so
                // entries build up until LogzUtil deletes the file.
                fos = appContext.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND);
                String logEntry = timestampFormat.format(System.currentTimeMillis()) + SEPARATOR_TAB +
                        processId + SEPARATOR_SLASH + packageName + SEPARATOR_TAB +
                        level + SEPARATOR_SLASH + tag + SEPARATOR_COLON + SEPARATOR_TAB +
                        message + "\n" + getStackTraceText(throwable);

                // getBytes uses the platform default charset.
                fos.write(logEntry.getBytes());
                fos.flush();
            }

        } catch (IOException ioe) {
            // A write failure is only printed, so logging errors never reach the caller.
            ioe.printStackTrace();
        } finally {
            // fos is still null when logging is disabled, and closeQuietlyWithTag skips null
            // entries.
            GenericUtils.closeQuietlyWithTag(TAG, fos);
        }
    }


    public static void logDebug(String tag, String message) {
        logDebugTo(tag, message, true, false);
    }


    public static void logDebugTo(String tag, String message, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.d(tag, message);
        }

        if (useLogFile) {
            writeLogEntryMessage(LEVEL_DEBUG, tag, message);
        }
    }


    public static void logDebugWithThrowable(String tag, String message, Throwable throwable) {
        logDebugWithThrowableTo(tag, message, throwable, true, false);
    }


    /**
     * Unlike the message-only forms, this one calls writeLogEntry directly so that the throwable's
     * stack trace follows the message in the file.
     */
    public static void logDebugWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.d(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_DEBUG, tag, message, throwable);
        }
    }


    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        logErrorWithThrowableTo(tag, message, throwable, true, false);
    }


    public static void logErrorWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.e(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_ERROR, tag, message, throwable);
        }
    }


    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {
        logInfoWithThrowableTo(tag, message, throwable, true, false);
    }


    public static void logInfoWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.i(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_INFO, tag, message, throwable);
        }
    }


    public static void logVerboseWithThrowable(String tag, String message, Throwable throwable) {
        logVerboseWithThrowableTo(tag, message, throwable, true, false);
    }


    public static void logVerboseWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.v(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_VERBOSE, tag, message, throwable);
        }
    }


    public static void logWarnWithThrowable(String tag, String message, Throwable throwable) {
        logWarnWithThrowableTo(tag, message, throwable, true, false);
    }


    public static void logWarnWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.w(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_WARN, tag, message, throwable);
        }
    }


    public static void logWtfWithThrowable(String tag, String message, Throwable throwable) {
        logWtfWithThrowableTo(tag, message, throwable, true, false);
    }


    public static void logWtfWithThrowableTo(String tag, String message, Throwable throwable, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.wtf(tag, message, throwable);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_WTF, tag, message, throwable);
        }
    }


    /**
     * The tr-only variants log no message text of their own.
     */
    public static void logWarnThrowable(String tag, Throwable tr) {
        logWarnThrowableTo(tag, tr, true, false);
    }


    public static void logWarnThrowableTo(String tag, Throwable tr, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.w(tag, tr);
        }

        if (useLogFile) {
            // An empty message gives the entry an empty text after the tag, and the stack trace
            // follows on the next lines.
            writeLogEntry(LEVEL_WARN, tag, "", tr);
        }
    }


    public static void logWtfThrowable(String tag, Throwable tr) {
        logWtfThrowableTo(tag, tr, true, false);
    }


    public static void logWtfThrowableTo(String tag, Throwable tr, boolean useLogcat, boolean useLogFile) {
        if (useLogcat) {
            Log.wtf(tag, tr);
        }

        if (useLogFile) {
            writeLogEntry(LEVEL_WTF, tag, "", tr);
        }
    }


    /**
     * Log.getStackTraceString returns an empty string for a null throwable, which keeps
     * message-only entries free of a trace.
     */
    public static String getStackTraceText(Throwable tr) {
        return Log.getStackTraceString(tr);
    }


    /**
     * The return value is the one given by Log.println, the number of bytes written.
     */
    public static int printLine(int priority, String tag, String msg) {
        return Log.println(priority, tag, msg);
    }
}

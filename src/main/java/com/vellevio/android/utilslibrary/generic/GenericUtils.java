package com.vellevio.android.utilslibrary.generic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.vellevio.android.utilslibrary.R;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Contains generic functions used across all modules.
 * For instance validation, null checks.
 */
public class GenericUtils {

    private static final String TAG = getClassSimpleName(GenericUtils.class);

    private static final String FLAG_TRUE = "1";
    private static final String FLAG_FALSE = "0";

    public static final String STACK_TRACE_PREFIX = "StackTrace:\n";


    private GenericUtils() {
    }


    public static boolean parseFlag(String flag) {
        // Only the exact strings "0" and "1" pass. Anything else throws IllegalArgumentException,
        // and null throws NullPointerException from equals.
        if (!(flag.equals(FLAG_FALSE) || flag.equals(FLAG_TRUE))) {
            throw new IllegalArgumentException("Argument must be \"0\" or \"1\"");
        }

        return flag.equals(FLAG_TRUE);
    }


    public static String booleanToFlag(boolean flag) {
        return flag ? FLAG_TRUE : FLAG_FALSE;
    }


    public static void checkCondition(boolean condition) {
        checkArgument(condition, "Condition is false");
    }


    /**
     * Removes the last extension of a file name.
     * <p/>
     * Example:
     * "some.dir/File_Name.ext" will be trimmed to "some.dir/File_Name"
     *
     * @param filename that needs stripping
     * @return filename without extension
     * @throws IllegalArgumentException if filename is null
     */
    public static String stripExtension(String filename) {
        checkNotNull(filename);
        // Drops a final dot and the non-dot characters after it: "archive.tar.gz" becomes
        // "archive.tar", and "name." is unchanged. Slashes count as non-dot characters, so
        // "some.dir/File" becomes "some" and ".profile" becomes "".
        return filename.replaceFirst("[.][^.]+$", "");
    }


    @SafeVarargs
    public static <T> void checkAllNotNull(T... array) {
       // The array itself is checked first. After that, the first null element throws.
       checkNotNull(array);
        for (T element : array) {
            checkNotNull(element);
        }
    }


    /**
     * Checks if given object reference is not null.
     *
     * @param reference reference to be checked
     * @throws IllegalArgumentException if reference is null
     */
    public static <T> T checkNotNull(T reference) {
        // The message is built on every call but only used when reference is null, so it always
        // ends in "was: null".
        return checkNotNullWithMessage(reference, "Argument is null, was: " + reference);
    }


    /**
     * Checks if given object reference is not null.
     *
     * @param reference reference to be checked
     * @param message   message used in exception
     * @throws IllegalArgumentException if reference is null
     */
    public static <T> T checkNotNullWithMessage(T reference, String message) {
        checkArgument(reference != null, message);
        return reference;
    }


    /**
     * Method which helps to reduce if clauses.
     *
     * @param expression condition which must be true
     * @param message    the message of the exception which will be thrown if expression is
     *                   false
     * @throws IllegalArgumentException if expression to test is false.
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            // A null or empty message gives an exception with no detail message.
            throw TextUtils.isEmpty(message) ? new IllegalArgumentException() : new IllegalArgumentException(message);
        }
    }


    /**
     * Checks if calling method's precondition is fulfilled.
     *
     * @param expression condition which must be true
     * @param message    message to be shown if expression is false
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw TextUtils.isEmpty(message) ? new IllegalStateException() : new IllegalStateException(message);
        }
    }


    /**
     * Rethrows a given {@link Exception} only if it is a type of {@link RuntimeException}.
     *
     * @param e Exception to be thrown
     */
    public static void rethrowIfRuntime(Exception e) {
        // Checked exceptions return normally, so the caller still has to handle them.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
    }


    /**
     * Formats given file size to readable format.
     *
     * @param sizeInBytes file size to be formatted
     * @return formatted file size string
     */
    public static String formatFileSize(Context context, long sizeInBytes) {
        // Negative sizes are rejected before formatting. The application context is used for the
        // locale-dependent units.
        checkArgument(sizeInBytes >= 0, "sizeInBytes must be >= 0");
        return Formatter.formatShortFileSize(context.getApplicationContext(), sizeInBytes);
    }


    /**
     * Returns null for a null stream or on a read error. The stream is left open, so the caller
     * keeps ownership of it.
     */
    public static byte[] readBytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        byte[] buffer = new byte[8 * 1024];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } catch (IOException e) {
            Logz.logErrorWithThrowable(TAG, "Error converting input stream to byte array", e);
            return null;
        }
        return output.toByteArray();
    }


    /**
     * Closes given closeables quietly.
     * <p>
     * Errors are ignored and logged as debug messages.
     *
     * @param closeables objects with close method
     */
    public static void closeQuietly(Closeable... closeables) {
        closeQuietlyWithTag(TAG, closeables);
    }


    /**
     * Closes given closeables quietly.
     * <p>
     * Errors are ignored and logged as debug messages.
     *
     * @param tag        tag used for logging for errors in closing files
     * @param closeables objects with close method
     */
    public static void closeQuietlyWithTag(String tag, Closeable... closeables) {
        // A null array does nothing. Null entries are skipped, and a failing close does not stop
        // the remaining ones.
        if (closeables == null) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }

            try {
                closeable.close();
            } catch (Exception e) {
                Logz.logDebugWithThrowable(tag, "Error in closing file", e);
            }
        }
    }


    /**
     * Returns the simple name of class.
     * <p>
     * Example:
     * android.content.Context -> Context
     *
     * @param clazz class whose name is returned
     * @return simple name of class or empty, if it cannot be extracted.
     */
    public static String getClassSimpleName(Class<?> clazz) {
        checkNotNull(clazz);
        return clazz.getSimpleName();
    }

    /**
     * Returns the parent name of class.
     * <p>
     * Example:
     * android.support.v4.graphics -> android.support.v4
     *
     * @param key dot-separated name
     * @return parent name of class or entire string, if it cannot be extracted.
     */
    public static String getParentName(String key) {
        checkNotNull(key);

        int index = key.lastIndexOf(".");

        // "a.b.c" gives "a.b". A key without a dot is returned unchanged.
        return index != -1 ? key.substring(0, index) : key;
    }


    public static String getPackageDescription(Class<?> clazz) {
        checkNotNull(clazz);
        return clazz.getPackage().toString();
    }


    public static String getLastSegment(String clazz) {
        checkNotNull(clazz);

        // "a.b.C" gives "C". "Name" and "a." both give "", because split drops trailing empty
        // parts.
        String[] split = clazz.split("\\.");

        if (split.length > 1) {
            return split[split.length - 1];
        }
        return "";
    }


    public static String getStackTraceString(Throwable tr) {
        // A null throwable gives "" without the prefix. Otherwise the trace text follows
        // STACK_TRACE_PREFIX.
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();

        return STACK_TRACE_PREFIX + sw.toString();
    }


    public static <T> List<T> nonNullList(List<T> list) {
        // The empty list returned is shared and immutable, so adding to it throws
        // UnsupportedOperationException. The same applies to nonNullSet.
        return list == null ? Collections.<T>emptyList() : list;
    }


    public static <T> Set<T> nonNullSet(Set<T> set) {
        return set == null ? (Set<T>) Collections.emptySet() : set;
    }


    /**
     * Concatenate two generic arrays.
     * @param a First array.
     * @param b Second array.
     * @return Concatenated array.
     */
    public static <T> T[] concatArrays(T[] a, T[] b){
        // Both null gives null. If only one is null, it is treated as empty.
        if(a == null && b == null){
            return null;
        }
        int aLen = 0;
        int bLen = 0;
        Class<?> c = null;
        if(a != null){
            aLen = a.length;
            c = a.getClass();
        }
        // When both arrays are given, b's runtime component type wins. Elements of a must be
        // storable in that type, otherwise ArrayStoreException.
        if (b != null){
            bLen = b.length;
            c = b.getClass();
        }

        @SuppressWarnings("unchecked") T[] both = (T[])Array.newInstance(c.getComponentType(), aLen + bLen);
        for (int i = 0; i < aLen; i++) {
            both[i] = a[i];
        }
        for (int i = 0; i < bLen; i++) {
            both[aLen + i] = b[i];
        }
        return both;
    }


    public static void finishWithResult(Activity activity, Intent data) {
        checkNotNull(activity);
        // The result is set before finish so that it reaches the calling activity.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }


    /**
     * Returns used memory in bytes
     */
    public static long getUsedMemory() {
        final Runtime runtime = Runtime.getRuntime();
        // Heap already reserved from the system minus its unused part.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Returns available memory in bytes
     */
    public static long getFreeMemory() {
        // Headroom before the heap limit. With max 256 MB, total 64 MB and free 16 MB: used 48 MB,
        // result 208 MB.
        return Runtime.getRuntime().maxMemory()-getUsedMemory();
    }


    /**
     * Validate an email address entered as a CharSequence
     *
     * @param target String to check
     * @return true if valid email address
     */
    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern runs.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    public static String formatDateTime(Context context, long timeInMilliseconds) {
        checkNotNull(context);
        Date date = new Date(timeInMilliseconds);
        // Date and time follow the device locale and its 12/24-hour setting, joined by one space.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }


    public static boolean isComponentEnabled(Context context, Class componentClass) {
        ComponentName receiver = new ComponentName(context, componentClass);
        PackageManager pm = context.getPackageManager();
        int componentEnabledSetting = pm.getComponentEnabledSetting(receiver);
        // Only an explicit ENABLED state counts. COMPONENT_ENABLED_STATE_DEFAULT gives false even
        // when the manifest enables the component.
        return componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }


    public static void setComponentEnabled(Context context, Class componentClass, boolean setEnabled) {
        setComponentEnabledState(context, new ComponentName(context, componentClass), setEnabled);
    }


    public static void setComponentEnabledState(Context context, ComponentName component, boolean setEnabled) {
        int newState;
        if (setEnabled) {
            newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        // DONT_KILL_APP keeps the app's process running after the change.
        context.getPackageManager().setComponentEnabledSetting(
                component,
                newState,
                PackageManager.DONT_KILL_APP);
    }


    public static String readStreamToString(InputStream inputStream) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in;
        String line;
        String separator = "";
        try {
            in = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = in.readLine()) != null) {
                buf.append(separator).append(line);
                separator = "\n";
            }
            String result = buf.toString();
            // The whole content is written to logcat at debug level.
            Logz.logDebug(TAG, result);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // Read errors give null rather than partial text.
            return null;
        } finally {
            // The stream is always closed here, even on success, so the caller cannot reuse it.
            GenericUtils.closeQuietly(inputStream);
        }
    }


    public static String getVersionInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.version));
        sb.append(": ");
        try {
            // If the lookup fails, the result is only the version label followed by ": ".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}

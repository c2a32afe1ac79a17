package com.vellevio.workplace.core.settings.reset;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellevio.account.authenticate.AccountHelper;
import com.vellevio.android.httplibrary.request.faulttolerant.download.UpDownloadSQLiteHelper;
import com.vellevio.android.utilslibrary.generic.CortadoUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.filestatus.FileStatusJobIDSQLiteHelper;
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationRepository;
import com.vellevio.workplace.core.initialization.InitActivity;
import com.vellevio.workplace.core.printing.database.PrinterSQLiteHelper;

import java.io.File;

public final class ResetHelper {

    private static final String TAG = ResetHelper.class.getSimpleName();

    private static final String ACTION_REMOVE_DEVICE_ADMIN = "com.vellevio.android" +
            ".corp.action.REMOVE_DEVICE_ADMIN";

    private ResetHelper() {
        /* no instances allowed */
    }

    /**
     * Will delete the current bundle configuration.
     *
     * @param context
     * @param notifyCode if not null, a hello with this notify code will be sent
     */
    public static void reset(Context context, Long notifyCode, boolean restart) {
        // The progress screen is started before the work is queued, so it is already showing while
        // the service deletes data.
        if (restart) {
            Intent intent = new Intent(context, ResetActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK lets this work from a non-Activity context; together with CLEAR_TASK it
            // removes the existing activities, so the user cannot go back into screens whose data
            // is being deleted.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(ResetActivity.EXTRA_INFO, context.getString(R.string.set_reset_dialog_content));
            intent.putExtra(ResetActivity.EXTRA_REGISTER_EVENTBUS, true);
            context.startActivity(intent);
        }

        Intent resetIntent = new Intent(context, ResetIntentService.class);
        // The restart flag is always put; the notify code is put only when non-null, so the
        // service reads it back as null when absent.
        resetIntent.putExtra(ResetIntentService.KEY_EXTRA_RESTART_APPLICATION, restart);
        if (notifyCode != null) {
            resetIntent.putExtra(ResetIntentService.KEY_EXTRA_NOTIFY_CODE, notifyCode);
        }
        ResetIntentService.enqueue(context, resetIntent);
        // The calling activity is finished once the work is queued; other context types are left
        // alone.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * delete corporate drive configuration
     */
    public static void clearCorporateDriveConf(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.vellevio.android" + ".conf" +
                ".CorporateDriveConf", Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously, so the preferences are cleared before the next reset step
        // runs.
        prefs.edit().clear().commit();
    }

    /**
     * check if reset-device is device admin or not
     */
    public static boolean isDeviceAdminActive(Context context) {
        // Returns false when no admin component is configured, without asking DevicePolicyManager.
        ComponentName adminComponent = CortadoUtils.getDeviceAdminComponent(context);
        if (adminComponent != null) {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return mDPM.isAdminActive(adminComponent);
        }
        return false;
    }

    /**
     * Stops the browsing service and restarts the app through the initialization screen.
     */
    public static void restartWorkplace(Context context) {
        // The browsing service is cancelled before reinitialising. The cast below throws
        // ClassCastException for any non-Activity context.
        context.startService(BrowsingService.Contract.createCancelIntent(context));
        context.startActivity(InitActivity.Companion.createIntent(context, true));
        ((Activity) context).finish();
    }

    /**
     * Removes the current account from the android account manager.
     *
     * @param context a context used to instantiate the AccounHelper.
     */
    public static void clearAccount(Context context) {
        AccountHelper accHelper = new AccountHelper(context);
        accHelper.removeCurrentAccount();
    }

    /**
     * Starts an intent to reset the BrowsingService state.
     *
     * @param context any non null Android context.
     */
    public static void resetBrowsingService(Context context) {
        final Intent intent = BrowsingService.Contract.createCancelIntent(context);
        context.startService(intent);
    }

    /**
     * Delete all files from the application files directory.
     *
     * @param context any android context
     */
    public static void deleteAllFiles(Context context) {
        deleteRecursively(context.getFilesDir());
    }

    /**
     * Delete all files from a directory.
     *
     * @param file the root directory
     */
    private static void deleteRecursively(final File file) {
        // Only the contents are deleted; the root directory itself is kept. Each subdirectory is
        // emptied first, because File.delete() fails on a non-empty directory.
        if (file.exists()) {
            final File[] children = file.listFiles();
            for (final File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                    deleteFile(child);
                } else {
                    deleteFile(child);
                }
            }
        }
    }

    /**
     * Delete the given file and log and message if it fails.
     *
     * @param file a File
     */
    private static void deleteFile(final File file) {
        // A failure is only logged; the wipe continues with the remaining files.
        boolean deleted = file.delete();
        if (!deleted) {
            Log.i(TAG, "WipeSecTask - delete failed");
        }
    }

    public static void deleteAllDatabases(Context context) {
        Logz.logError(TAG, "deleteAllDatabases()");
        SQLiteOpenHelper[] sqLiteOpenHelpers = {
                new UpDownloadSQLiteHelper(context),
                PrinterSQLiteHelper.getInstance(context),
                FileStatusJobIDSQLiteHelper.getInstance(context),
        };

        // Databases are deleted by the file name each helper reports; the helpers serve only as
        // name sources here.
        for (SQLiteOpenHelper sqLiteOpenHelper : sqLiteOpenHelpers) {
            String databaseName = sqLiteOpenHelper.getDatabaseName();
            context.deleteDatabase(databaseName);
        }
        new WorkplaceConfigurationRepository(context, "tpmConfigurationPreference")
                .clear();
        new WorkplaceConfigurationRepository(context, "urlConfigurationPreference")
                .clear();
        // setPackage limits delivery to receivers in this app.
        Intent deleteSortDatabaseIntent = new Intent("com.vellevio.android" +
                ".ACTION_DELETE_SORT_DATABASE").setPackage(context.getPackageName());
        context.sendBroadcast(deleteSortDatabaseIntent);
    }

}

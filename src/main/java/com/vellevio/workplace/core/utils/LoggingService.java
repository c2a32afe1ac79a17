/*
 * Abstract base service that logs lifecycle callbacks under a tag shared by all subclasses. Each
 * override calls super first, so the log line follows the framework's handling.
 */
package com.vellevio.workplace.core.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.android.utilslibrary.service.ServiceCompat;

/**
 * This class logs lifecycle information about a background service
 */
public abstract class LoggingService extends ServiceCompat {

    /**
     * Static, so setLogTag changes the tag for every LoggingService subclass in the process at
     * once.
     */
    public static String logTag = GenericUtils.getClassSimpleName(LoggingService.class);

    public static String getLogTag() {
        return logTag;
    }

    @Override
    public int handleStartCommand(Intent intent, int flags, int startRequestId) {
        // Passes on super.onStartCommand's return value unchanged.
        int retVal = super.onStartCommand(intent, flags, startRequestId);
        Logz.logDebug(logTag, "onStartCommand()");
        return retVal;
    }

    /**
     * Returns null, so clients binding to a subclass that does not override this receive no
     * IBinder.
     */
    public IBinder onBind(Intent intent) {
        Logz.logDebug(logTag, "onBind()");
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logz.logDebug(logTag, "onConfigurationChanged()");
    }

    public void onCreate() {
        super.onCreate();
        Logz.logDebug(logTag, "onCreate()");
    }

    public void onDestroy() {
        super.onDestroy();
        Logz.logDebug(logTag, "onDestroy()");
    }


    public void onLowMemory() {
        super.onLowMemory();
        Logz.logDebug(logTag, "onLowMemory()");
    }


    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Logz.logDebug(logTag, "onRebind()");
    }


    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logz.logDebug(logTag, "onStart()");
    }

    @SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logz.logDebug(logTag, "onTaskRemoved()");
    }

    @SuppressLint("NewApi")
	public void onTrimMemory(int level) {
        // level is passed to super but not included in the log line.
        super.onTrimMemory(level);
        Logz.logDebug(logTag, "onTrimMemory()");
    }

    public boolean onUnbind(Intent intent) {
        // Keeps super's result, which, as in Service, decides whether onRebind runs when clients
        // bind again.
        boolean retVal = super.onUnbind(intent);
        Logz.logDebug(logTag, "onUnbind()");
        return retVal;
    }


    public static void setLogTag(String logTag) {
        LoggingService.logTag = logTag;
    }
}

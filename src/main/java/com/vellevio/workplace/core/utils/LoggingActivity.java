/*
 * Logs each listed activity and window callback under logTag before handing it to
 * FragmentActivity, so each log line marks entry into that callback. logTag is an instance field
 * that defaults to LoggingActivity's simple name, even in subclasses, unless a subclass assigns
 * it.
 */
package com.vellevio.workplace.core.utils;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

/**
 * Subclass of FragmentActivity that connects interesting lifecycle methods, currently for logging.
 */
@SuppressWarnings("unused")
public class LoggingActivity extends FragmentActivity {

    /**
     * Logtag for app specific logging.
     */
    public String logTag = GenericUtils.getClassSimpleName(LoggingActivity.class);


    public void onAttachedToWindow() {
        Logz.logDebug(logTag, "onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    /**
     * Because logging comes first, the line appears even if super.onCreate throws.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Logz.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        Logz.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    public void onDetachedFromWindow() {
        Logz.logDebug(logTag, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    protected void onPause() {
        Logz.logDebug(logTag, "onPause()");
        super.onPause();
    }

    /**
     * Called after onStart and onRestoreInstanceState, once activity setup has completed.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        Logz.logDebug(logTag, "onPostCreate()");
        super.onPostCreate(savedInstanceState);
    }

    protected void onRestart() {
        Logz.logDebug(logTag, "onRestart()");
        super.onRestart();
    }

    /**
     * The framework calls this only when there is saved state to restore, so the line is absent on
     * a fresh start.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logz.logDebug(logTag, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        Logz.logDebug(logTag, "onResume()");
        super.onResume();
    }

    protected void onStart() {
        Logz.logDebug(logTag, "onStart()");
        super.onStart();
    }

    protected void onStop() {
        Logz.logDebug(logTag, "onStop()");
        super.onStop();
    }
}

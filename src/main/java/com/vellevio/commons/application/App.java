/*
 * Keeps a process-wide handle to the application and turns any uncaught crash into a logged,
 * delayed relaunch. onCreate stores the instance, sets up Logz and installs itself as the default
 * uncaught exception handler. getContext serves the stored application context to code that has no
 * Context of its own, so it only works after onCreate has run. On a crash, uncaughtException logs
 * the throwable, sets an alarm to relaunch the app unless setRestartPending(true) was called, and
 * then kills the process.
 */
package com.vellevio.commons.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

public class App extends Application implements Thread.UncaughtExceptionHandler
{
	public static final String tag = GenericUtils.getClassSimpleName(App.class);
	
	/**
	 * Written only in onCreate, under the App.class lock that the static synchronized getContext
	 * also takes.
	 */
	private static Context instance;
	
	/**
	 * Throws IllegalStateException when called before onCreate has stored the instance.
	 */
	public synchronized static Context getContext()
	{
		if (instance == null)
		{
			throw new IllegalStateException("App has not been initialized yet");
		}
		return instance.getApplicationContext();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		synchronized (App.class)
		{
			instance = this;
		}
		
		Logz.initialize(this);
		// From here on, a thread that has no handler of its own sends its uncaught throwable to
		// uncaughtException. Any previous default handler is replaced.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) 
	{
		Logz.logErrorWithThrowableTo(tag, "!!! Attention! Throwable bubbled up to the top level. The following thread would be crashed: " + t, e, true, true);
		
		// If setRestartPending(true) has been called, no alarm is set and the process just ends.
		if (!restartPending) {
			scheduleRestart(restartDelayMs);
		}
		
		// The alarm is held by the system AlarmManager, so it outlives this kill and relaunches
		// the app restartDelayMs later.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void setRestartPending(boolean restartPending) {
		App.restartPending = restartPending;
	}

	private void scheduleRestart(long delayInMs) 
	{
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK makes
		// the relaunch start in a fresh task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, noRequestCode, i, PendingIntent.FLAG_IMMUTABLE);
		
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Uses the same clock as ELAPSED_REALTIME_WAKEUP: with elapsedRealtime at 50000 ms and a
        // delay of 1000, the alarm fires at 51000 and wakes the device if it is asleep.
        long triggerTimeInMs = SystemClock.elapsedRealtime() + delayInMs;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeInMs, pi);
	}
	
	private static final int restartDelayMs = 1000;
	private static final int noRequestCode = -1; // no request code
	
    /**
     * Volatile because setRestartPending may write it from any thread, and the crash handler reads
     * it on the thread that failed.
     */
    private static volatile boolean restartPending = false;

}

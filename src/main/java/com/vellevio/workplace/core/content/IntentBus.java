package com.vellevio.workplace.core.content;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Interface abstracting subset of methods from Android's implementation of intent bus: LocalBroadcastManager.
 */
public interface IntentBus {
	void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
	/**
	 * Interface mirroring LocalBroadcastManager's broadcast methods, including its synchronous
	 * variant.
	 */
	void sendBroadcastSync(Intent intent);
	boolean sendBroadcast(Intent intent);
	void unregisterReceiver(BroadcastReceiver receiver);
}

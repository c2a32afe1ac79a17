/*
 * Implements IntentBus by forwarding each call unchanged to one LocalBroadcastManager, fetched in
 * the constructor, so broadcasts stay inside the app process.
 */
package com.vellevio.workplace.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellevio.android.utilslibrary.generic.GenericUtils;

/**
 * Simple implementation of IntentBus, delegating to Android's LocalBroadcastManager.
 */
public class IntentBusImpl implements IntentBus {
	private final LocalBroadcastManager localBroadcastManager;

	public IntentBusImpl(Context context) {
		GenericUtils.checkNotNull(context);

		// getInstance returns the manager tied to the context's application, so buses built from
		// different contexts of the same app share receivers and broadcasts.
		localBroadcastManager =  LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		localBroadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public boolean sendBroadcast(final Intent intent) {
		// Delivery is asynchronous; the result is false when no registered receiver's filter
		// matches the intent.
		return localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void sendBroadcastSync(Intent intent) {
		localBroadcastManager.sendBroadcastSync(intent);
	}

	@Override
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		localBroadcastManager.registerReceiver(receiver, filter);
	}
}

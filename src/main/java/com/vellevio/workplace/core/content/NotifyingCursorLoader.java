/*
 * Extends the platform CursorLoader so that an optional listener hears when a background query
 * starts and ends. Around the query, onLoadInBackground sets the volatile loading flag and posts a
 * start message, then clears the flag and posts a stop message. The handler passes those messages
 * on to a listener held through a weak reference, so the loader does not keep the listener alive.
 */
package com.vellevio.workplace.core.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.lang.ref.WeakReference;

public class NotifyingCursorLoader extends CursorLoader {

	private static final String TAG = GenericUtils.getClassSimpleName(NotifyingCursorLoader.class);
	private static final int MSG_START_LOADING = 0;
	private static final int MSG_STOP_LOADING = 1;

	/**
	 * Written on the loader's background thread and read by isLoading from other threads, hence
	 * volatile.
	 */
	private volatile boolean loading = false;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_START_LOADING:
					Logz.logDebug(TAG, "onStartLoading()");
					// If no listener is set, or the listener has already been collected, the
					// message is dropped silently.
					if (loadingListener == null) return;
					final OnLoadingListener onStartLoadingListener = loadingListener.get();
					if (onStartLoadingListener == null) return;
					onStartLoadingListener.onStartLoading2();
					break;

				case MSG_STOP_LOADING:
					Logz.logDebug(TAG, "onStopLoading()");
					if (loadingListener == null) return;
					final OnLoadingListener onStopLoadingListener = loadingListener.get();
					if (onStopLoadingListener == null) return;
					onStopLoadingListener.onStopLoading2();
					break;
			}
		}
	};

	private WeakReference<OnLoadingListener> loadingListener;

	public NotifyingCursorLoader(Context context) {
		super(context);
	}

	public NotifyingCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	public NotifyingCursorLoader(Context context, Uri uri) {
		super(context, uri, null, null, null, null);
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	protected Cursor onLoadInBackground() {
		loading = true;
		handler.sendEmptyMessage(MSG_START_LOADING);
		final Cursor result = super.onLoadInBackground();
		loading = false;
		handler.sendEmptyMessage(MSG_STOP_LOADING);
		return result;
	}

	public void setLoadingListener(WeakReference<OnLoadingListener> loadingListener) {
		this.loadingListener = loadingListener;
	}

	public interface OnLoadingListener {
		void onStartLoading2();

		void onStopLoading2();
	}
}

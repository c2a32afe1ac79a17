/*
 * Extends progress reporting with callbacks for text messages and for errors passed as exceptions.
 */
package com.vellevio.android.httplibrary.request.faulttolerant;

public interface NetworkUpdateCallback extends ProgressCallback
{
	void onMessage(String message);

	void onError(Exception exception);
}

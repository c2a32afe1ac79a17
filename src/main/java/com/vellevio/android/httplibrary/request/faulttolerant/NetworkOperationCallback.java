package com.vellevio.android.httplibrary.request.faulttolerant;

public interface NetworkOperationCallback
{
	/**
	 * Answers whether the running network operation was cancelled and should stop.
	 */
	boolean isCancelled();
}

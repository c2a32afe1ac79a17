package com.vellevio.android.httplibrary.request.faulttolerant;

public interface NetworkOperationCallback
{
	/**
	 * Answers whether the running network operation should go on.
	 */
	boolean shouldContinue();
}

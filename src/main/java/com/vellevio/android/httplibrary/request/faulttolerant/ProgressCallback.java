/*
 * Reports an operation's progress as a single integer per call.
 */
package com.vellevio.android.httplibrary.request.faulttolerant;

public interface ProgressCallback
{
	void onProgress(int progress);
}

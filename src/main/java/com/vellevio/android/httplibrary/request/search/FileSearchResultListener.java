/*
 * Callback for a polling search: it receives each result and decides whether polling goes on.
 */
package com.vellevio.android.httplibrary.request.search;

public abstract interface FileSearchResultListener
{
	public abstract void onProgress(FileSearchResult result, boolean finished);

	public abstract boolean shouldContinue(String findId);
}

/*
 * Pairs a boolean check on a path with a receiver for results that carries a flag for when
 * searching is done.
 */
package com.vellevio.android.httplibrary.search;

public interface FileSearchResultListener
{

	boolean shouldInclude(String path);
	
	void onResult(FileSearchResult result, boolean doneSearching);
	
}

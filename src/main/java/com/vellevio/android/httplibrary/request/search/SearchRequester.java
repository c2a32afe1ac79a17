/*
 * Runs a file search against the server by polling. The first request sends the search text; later
 * ones send the returned find id and an item offset, and each result is handed to a listener.
 * Between polls the thread sleeps for the given interval, so search blocks the calling thread
 * until the status leaves running, the listener declines or the thread is interrupted. Each
 * request builds its URL from requestToken() plus gui_1/ and query parameters, and both cancel and
 * fetchResult disconnect their connection in a finally block.
 */
package com.vellevio.android.httplibrary.request.search;

import com.vellevio.android.httplibrary.exception.XCBStatusException;
import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SearchRequester extends BasicRequester
{
	public SearchRequester(Context context, ConfigurationTokenCallback callback)
	{
		super(context, callback);
	}

	/**
	 * Starts with no previous result, so the first pass sends searchString and the people-first
	 * flag; it returns at once when listener is null.
	 */
	public void search(String searchString, String pathToFilesAndPeople, int maxResults, boolean peopleFirst, int checkIntervalMilliSec, FileSearchResultListener listener)
		throws ConnectFailedException, LogonFailedException, XCBStatusException
	{
		searchPage(searchString, pathToFilesAndPeople, maxResults, peopleFirst, checkIntervalMilliSec, listener, null);
	}

	public boolean cancel(String findId)
		throws LogonFailedException, XCBStatusException
	{
		HttpsURLConnection con = null;
		try
		{
			Uri uri = buildCancelUri(requestToken(), findId);
			con = connectWithTimeout(uri, (List) null, true, true);
			// True only when the server answers with X-FindStatus equal to cancel; a missing
			// header gives false.
			boolean success = "cancel".equals(con.getHeaderField("X-FindStatus"));
			return success;
		} finally
		{
			if (con != null)
				disconnectQuietly(con);
		}
	}

	// Polls the server until the search is no longer running or the listener stops it.
	private void searchPage(String searchString, String pathToFilesAndPeople, int maxResults, boolean peopleFirst, int checkIntervalMilliSec, FileSearchResultListener listener, FileSearchResult lastResult)
		throws ConnectFailedException, LogonFailedException, XCBStatusException
	{
		if (listener == null)
			return;

		while (true)
		{

		// Checked only from the second pass on; cancel is sent both when the listener declines and
		// when the last status was anything other than running.
		if ((lastResult != null) && ((!listener.shouldContinue(lastResult.getFindId())) || (!lastResult.getStatus().equals("running"))))
		{
			cancel(lastResult.getFindId());
			return;
		}

		// Follow-up polls pass peopleFirst as false because fetchResult rejects it together with a
		// find id. The start offset is the item count of the previous page, e.g. 20 items returned
		// means start=20.
		FileSearchResult result = fetchResult(searchString, pathToFilesAndPeople, maxResults, lastResult == null ? peopleFirst : false, lastResult == null ? null : lastResult.getFindId(), lastResult == null ? 0 : lastResult.getItems().size());
		// finished is true for any status other than running.
		listener.onProgress(result, !result.getStatus().equals("running"));

		try
		{
			// An interrupt keeps its flag and ends polling.
			Thread.sleep(checkIntervalMilliSec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}

		lastResult = result;
		}
	}

	private Uri buildCancelUri(String sessionString, String findId)
	{
		Uri.Builder builder = Uri.parse(sessionString).buildUpon().appendEncodedPath("gui_1/");

		builder.appendQueryParameter("findid", findId);
		builder.appendQueryParameter("cancel", "1");

		return builder.build();
	}

	private FileSearchResult fetchResult(String searchString, String pathToFilesAndPeople, int maxResults, boolean peopleFirst, String findId, int startWithItem)
		throws ConnectFailedException, LogonFailedException, XCBStatusException
	{
		HttpsURLConnection con = null;
		try
		{
			// A new search needs the text, and a continued one needs the find id.
			if ((searchString == null) && (findId == null))
				throw new IllegalArgumentException("Must at least specify find ID or search String!");
			if ((findId != null) && (peopleFirst))
				throw new IllegalArgumentException("Cannot overwrite results for continued search request!");
			Uri uri = buildSearchUri(requestToken(), searchString, pathToFilesAndPeople, maxResults, peopleFirst, findId, startWithItem);
			con = connectWithTimeout(uri, (List) null, true, true);

			FileSearchResult result = new FileSearchResult();

			result.setItems(JsonFileSearchResultParser.parse(readBody(con)));
			result.setFindId(con.getHeaderField("X-FindId"));
			result.setStatus(con.getHeaderField("X-FindStatus"));

			// A non-numeric header value throws NumberFormatException.
			if (con.getHeaderField("X-FindTime") != null)
				result.setFindTime(Long.parseLong(con.getHeaderField("X-FindTime")));

			return result;
		} finally {
			if (con != null)
				disconnectQuietly(con);
		}
	}

	private Uri buildSearchUri(String sessionString, String searchString, String pathToFilesAndPeople, int maxResults, boolean peopleFirst, String findId, int startWithItem)
	{
		Uri.Builder builder = Uri.parse(sessionString).buildUpon().appendEncodedPath("gui_1/");

		if (searchString != null)
			builder.appendQueryParameter("find", searchString);

		if (pathToFilesAndPeople != null)
			builder.appendQueryParameter("fldr", pathToFilesAndPeople.replaceAll("/", "\\\\"));

		// maxResults goes out as the timeout parameter, and only when positive; start is likewise
		// left off for 0.
		if (maxResults > 0)
			builder.appendQueryParameter("timeout", String.valueOf(maxResults));

		if (findId != null)
			builder.appendQueryParameter("findid", findId);

		if (startWithItem > 0)
			builder.appendQueryParameter("start", String.valueOf(startWithItem));

		// fovr is always present, as 1 or 0.
		builder.appendQueryParameter("fovr", peopleFirst ? "1" : "0");

		return builder.build();
	}
}

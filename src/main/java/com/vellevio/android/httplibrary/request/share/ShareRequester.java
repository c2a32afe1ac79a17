/*
 * Sends share-related requests to the server. share uploads a JSON share command and parses the
 * reply into one response per array entry. resolve looks up a share link after normalizing it, and
 * shareMailAttachment mails a server file through query parameters. The resolve and mail URLs
 * start from requestToken() with gui_1/ appended, while share posts to
 * buildCommandUri(requestToken()).
 */
package com.vellevio.android.httplibrary.request.share;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.share.ShareResolveInfo;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ShareRequester extends BasicRequester
{
	private final String tag = ShareRequester.class.getSimpleName();

	public ShareRequester(Context context, ConfigurationTokenCallback runnable)
	{
		super(context, runnable);
	}

	/**
	 * The link is added as the resolve query parameter, which Uri.Builder encodes.
	 */
	private Uri buildResolveUri(String ccsLink)
		throws LogonFailedException {

		Uri.Builder builder = Uri.parse(requestToken()).buildUpon();
		builder.appendEncodedPath("gui_1/");

		builder.appendQueryParameter("resolve", ccsLink);

		return builder.build();
	}

	/**
	 * Normalize path for server: URL-decode it, replace "/" by "\" and ":" by "_".
	 *
	 * @param path for server
	 * @return normalized path for server
	 */
	private String normalizePath(String path)
	{
		String normalizedPath = path;
		try
		{
			normalizedPath = URLDecoder.decode(path, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// On a decoding failure the undecoded path is kept, and the replacements below still
			// run.
			e.printStackTrace();
		}

		// Example: a%2Fb:c decodes to a/b:c and ends as a\b_c.
		return normalizedPath.replace('/', '\\').replaceAll(":", "_");
	}

	/**
	 * Returns whatever array the server's JSON reply holds, one ShareResponse per element;
	 * linkExpirationMillis becomes a UTC timestamp inside ShareParameter.
	 */
	public ShareResponse[] share(
			String serverFilePath,
			String userEmails,
			boolean preview,
			boolean setNeedHtml,
			boolean makePublic,
			String password,
			String message,
			String title,
			long linkExpirationMillis)
			throws	ConnectFailedException,
			HttpResponseException,
			LogonFailedException,
			NotificationException,
			ServerLicenseException,
			XCBStatusException,
			IOException
	{
		Logz.logDebugTo(tag, "share file", false, true);

		ShareCommand shareCommand = new ShareCommand(serverFilePath, userEmails, preview, setNeedHtml,
				makePublic, password, message, title, linkExpirationMillis);
		byte[] requestEntity = shareCommand.getAsJSONByteArray();

		String content = uploadForText(buildCommandUri(requestToken()), requestEntity, true, true);

		// An unparsable reply surfaces as the declared IOException.
		ShareResponse[] responses = ShareResponse.createShareResponseFromJSON(content);

		return responses;
	}

	public ShareResolveInfo resolve(String ccsLink)
		throws ConnectFailedException,
		HttpResponseException,
		LogonFailedException,
		NotificationException,
		ServerLicenseException,
		XCBStatusException,
		IOException {

		Logz.logDebugTo(tag, "resolve ccs link", false, true);

		// The normalized form, not the caller's text, is both sent and passed to
		// ShareResolveInfo.parse.
		ccsLink = normalizePath(ccsLink);

		Uri resolveLinkUri = buildResolveUri(ccsLink);
		ShareResolveInfo resolveInfo = null;

		try {
			String content = getText(resolveLinkUri, jsonAcceptHeaders(), true, true);
			resolveInfo = ShareResolveInfo.parse(content, ccsLink);
		}
		catch (XCBStatusException e)
		{
			// Status code 2 is swallowed and resolve returns null; any other XCB status is
			// rethrown.
			if (e.getStatusCode() != 2)
				throw e;
		}

		return resolveInfo;
	}

	/**
	 * Returns nothing, so the caller learns of a failure only through an exception.
	 */
	public void shareMailAttachment(String pushFilePath, String userEmails, String title, String message)
			throws LogonFailedException, XCBStatusException
	{
		Logz.logDebugTo(tag, "share mail attachment", false, true);
		connectAndRelease(buildMailUri(pushFilePath, userEmails, title, message), (List) null, true, true);
	}

	private Uri buildMailUri(String pullFilePath, String userEmails, String title, String message)
			throws LogonFailedException
	{
		Uri.Builder builder = Uri.parse(requestToken()).buildUpon();
		builder.appendEncodedPath("gui_1/");

		// All four values are appended unconditionally, and the file path goes out as fcpsrc.
		builder.appendQueryParameter("sendto", userEmails);
		builder.appendQueryParameter("fcpsrc", pullFilePath);
		builder.appendQueryParameter("subject", title);
		builder.appendQueryParameter("body", message);

		return builder.build();
	}
}

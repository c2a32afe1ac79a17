package com.vellevio.android.httplibrary.request.files;

import android.util.Base64;
import android.util.Log;

import com.vellevio.android.httplibrary.request.ServerParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds share requests by hand with org.json rather than Jackson. Each method returns the bytes
 * of {"cmd":"share","params":{...}}, or null if a JSONException occurs.
 */
public class JSONSharingRequestBuilder implements ServerParams {
	private static final String SHARE_COMMAND_VALUE = "share";
	private static final String COMMAND_KEY = "cmd";
	private static final String PARAMS_KEY = "params";

	/**
	 * Builds the JSON Request for a share Call. Use the resulting Byte[] with
	 * your HTTPClient by supplying it as an entity.
	 * 
	 * @param teamPath
	 *            Path to Team or Folder.
	 * @param sendTo
	 *            E-Mail Address of the receiver
	 * @param sendPreview
	 *            Sent as "fprev".
	 * @param allowAnyone
	 *            Sent as "everyone".
	 * @param userText
	 *            Text sent Base64 encoded as "usertext".
	 * @return The Byte Array to be used as request entity.
	 */
	public static byte[] buildShareRequest(String teamPath, String sendTo,
			boolean sendPreview, boolean allowAnyone, String userText) {
		try {
			JSONObject shareObject = new JSONObject();
			JSONObject shareParams = new JSONObject();

			shareObject.put(COMMAND_KEY, SHARE_COMMAND_VALUE);
			Log.d("JSONSharingRequestBuilder", "Check");
			// normalizePath strips both the leading and the trailing separator, so "/team/docs/"
			// is sent as "team\docs".
			shareParams.put("team", normalizePath(teamPath, true, true));
			shareParams.put("sendto", sendTo);
			shareParams.put("fprev", sendPreview);
			shareParams.put("everyone", allowAnyone);
			// The text is encoded with the platform default charset. NO_WRAP keeps line breaks out
			// of the Base64 text. A null userText throws NullPointerException.
			shareParams.put("usertext",
					new String(Base64.encode(userText.getBytes(), Base64.NO_WRAP)));
			shareObject.put(PARAMS_KEY, shareParams);
			try {
				// UTF-8 is required on every Java platform, so the default-charset fallback only
				// satisfies the checked exception.
				return (shareObject.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				return (shareObject.toString().getBytes());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String normalizePath(String incomming_path,
			boolean removeTrailingSeparator, boolean removeLeadingSeparator) {
		// Example: "a///b:c" becomes "a\\\b:c". One pass then replaces non-overlapping backslash
		// pairs, giving "a\\b:c", and the colon turns into "_" for "a\\b_c".
		String backslashPath = incomming_path.replace('/', '\\');
		String path = backslashPath.replace("\\\\", "\\");

		if (path.endsWith("\\") && removeTrailingSeparator)
			path = path.substring(0, path.length() - 1);
		if (path.startsWith("\\") && removeLeadingSeparator)
			path = path.substring(1);
		return path.replaceAll(":", "_");
	}

	public static byte[] buildShareRequestWithOptions(String teamPath,
			String sendTo, boolean sendPreview, boolean sendHTML,
			boolean allowAnyone, String password, String userText, String validDate) {
		try {
			JSONObject shareObject = new JSONObject();
			JSONObject shareParams = new JSONObject();

			shareObject.put(COMMAND_KEY, SHARE_COMMAND_VALUE);
			// Unlike buildShareRequest, team path and user text go in unchanged. org.json removes
			// a key put with null, so a null password, text or date is left out.
			shareParams.put("team", teamPath);
			shareParams.put("sendto", sendTo);
			shareParams.put("fprev", sendPreview);
			shareParams.put("html", sendHTML);
			shareParams.put("everyone", allowAnyone);
			shareParams.put("password", password);
			shareParams.put("usertext", userText);
			shareParams.put("validuntil", validDate);

			shareObject.put(PARAMS_KEY, shareParams);
			try {
				return (shareObject.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				return (shareObject.toString().getBytes());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

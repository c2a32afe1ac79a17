/*
 * Declares what sending needs from outgoing content: a validity check, type and charset, form
 * fields, a stream with an int length, and a hook on the connection.
 */
package com.vellevio.android.httplibrary.util;

import java.io.InputStream;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public interface IPostContent {

	public boolean isValid();
	
	public String getType();

	public Map<String, String> getFormFields();

	public InputStream openContentStream();
	
	public int getContentLength();

	public String getCharset();

	public void configureConnection(HttpsURLConnection connection);

}

/*
 * Adapts an HttpsURLConnection to ICloseAble so that closing disconnects it; a null connection
 * makes close do nothing, and any exception thrown by disconnect is discarded.
 */
package com.vellevio.android.httplibrary.util;

import com.vellevio.android.httplibrary.request.ICloseAble;

import javax.net.ssl.HttpsURLConnection;

public class CloseableConnection implements ICloseAble {
    
	private final HttpsURLConnection connection;
    
    public CloseableConnection(HttpsURLConnection conn) {
	this.connection = conn;
    }

    @Override
    public void close() {
	if (connection != null) {
	    try {
		connection.disconnect();
	    } catch (Exception x) {
	    }
	}
    }
}

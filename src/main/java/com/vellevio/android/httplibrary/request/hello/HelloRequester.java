/*
 * Sends GET requests with no body to the server's hello endpoints and leaves judging the response
 * to ConnectionErrorHandler. fetchHello and fetchHelloWithCredentials both target hello_2 and
 * differ only in authentication: Basic auth versus token headers. fetchHelloWithNotify targets
 * hello_1 with Basic auth plus an X-Notify header. Each method opens a connection, applies headers
 * and a 30 * 1000 timeout, logs, lets the handler check the result and disconnects in finally.
 * Only the two hello_2 methods call the configuration callback: prepareRequest before connecting,
 * then onResponse and onResponseChecked after the check passes.
 */
package com.vellevio.android.httplibrary.request.hello;

import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.ConnectionErrorHandler;
import com.vellevio.android.httplibrary.util.NameValuePair;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class HelloRequester extends BasicRequester {
	
    private final String logTag = HelloRequester.class.getSimpleName();

    public HelloRequester(Context context,
            ConfigurationTokenCallback callback) {
        super(context, callback);
    }
    
    private Uri buildHello2Uri(String server) {
        Uri.Builder builder = Uri.parse(server).buildUpon();
        builder.appendEncodedPath("hello_2/");
        return builder.build();
    }
    
    /**
     * Builds the URI the same way but with hello_1/; only fetchHelloWithNotify uses it.
     */
    private Uri buildHello1Uri(String server) {
        Uri.Builder builder = Uri.parse(server).buildUpon();
        builder.appendEncodedPath("hello_1/");
        return builder.build();
    }    
    
    public void fetchHello(String server, String user, String password) 
    throws ConnectFailedException, HttpResponseException, LogonFailedException, 
			NotificationException, ServerLicenseException, XCBStatusException, 
			IOException {
    	
    	// prepare for request (set some callbacks)
        if (this.callback != null) {
            // This runs before any connection exists, so it happens even when building the URI or
            // opening the connection fails afterwards.
            this.callback.prepareRequest(this.context);
        }
        
    	HttpsURLConnection conn = null;
		try {
			Uri uri = buildHello2Uri(server);
			Logz.logDebugTo(logTag, "Uri: " + uri, true, false);
	    	conn = this.openConnection(uri, "GET");
	    	setBasicAuth(conn, user, password);
	
	    	// set X-headers
	        applyHeaders(conn, (List<NameValuePair>) null);
	        setTimeouts(conn, 30 * 1000);
	        
	    	this.logRequestHeaders(conn);
	    	this.logResponseHeaders(conn);
	    	// Throws one of the declared exceptions when the connection reports a failure, so the
	    	// callback calls below only run for connections that passed.
	    	ConnectionErrorHandler.checkConnection(conn);
	    	
        	if (this.callback != null) {
        		this.callback.onResponse(this.context, conn);
        		// The token-updating flag is read from the same callback and handed back to it.
        		this.callback.onResponseChecked(this.context, conn, this.callback.isTokenUpdating());
            }
		} finally {
			// Runs on success and on every exception. conn is still null here if buildHello2Uri or
			// openConnection threw.
			disconnectQuietly(conn);
		}    	
    }

    /**
     * Returns a new list holding just the X-Notify pair, with notifyOptions stored as given, null
     * included.
     */
    protected List<NameValuePair> buildNotifyHeaders(String notifyOptions) {
        List<NameValuePair> headers = new LinkedList<NameValuePair>();
        headers.add(new NameValuePair("X-Notify", notifyOptions));
        return headers;
    }    
    
    public void fetchHelloWithCredentials(String server, TokenCredentials credentials) 
    throws ConnectFailedException, HttpResponseException, 
    LogonFailedException, NotificationException, 
    ServerLicenseException, XCBStatusException, IOException {
    	
    	// prepare for request (set some callbacks)
        if (this.callback != null) {
            this.callback.prepareRequest(this.context);
        }
        
    	HttpsURLConnection conn = null;
		try {
			Uri uri = buildHello2Uri(server);
			Logz.logDebugTo(logTag, "Uri: " + uri, true, false);
	    	conn = this.openConnection(uri, "GET");
	    	// Token headers take the place of Basic auth, and the rest of the flow matches
	    	// fetchHello.
	    	setTokenHeaders(conn, credentials);
	
	        // set any X-headers
	        applyHeaders(conn, (List<NameValuePair>) null);
	        setTimeouts(conn, 30 * 1000);
	        
	    	this.logRequestHeaders(conn);
	    	this.logResponseHeaders(conn);
	    	ConnectionErrorHandler.checkConnection(conn);
	    	
        	if (this.callback != null) {
        		this.callback.onResponse(this.context, conn);
        		this.callback.onResponseChecked(this.context, conn, this.callback.isTokenUpdating());
            }
		} finally {
			disconnectQuietly(conn);
		}    	
    }    
    
	/**
	 * Targets hello_1 and adds the X-Notify header. It calls no configuration callback before or
	 * after the request and does not declare IOException.
	 */
	public void fetchHelloWithNotify(String server, String user, String password, String notifyOptions) 
			throws ConnectFailedException, HttpResponseException, LogonFailedException, 
			NotificationException, ServerLicenseException, XCBStatusException, MalformedURLException {
    	
    	HttpsURLConnection conn = null;
		try {
			Uri uri = buildHello1Uri(server);
	    	conn = this.openConnection(uri, "GET");
	    	setBasicAuth(conn, user, password);
	    	
	    	List<NameValuePair> xHeaders = buildNotifyHeaders(notifyOptions);
	    	applyHeaders(conn, xHeaders);
	        setTimeouts(conn, 30 * 1000);
	        
	    	this.logRequestHeaders(conn);
	    	this.logResponseHeaders(conn);
	    	ConnectionErrorHandler.checkConnection(conn);
		} finally {
			disconnectQuietly(conn);
		}    	
    }

}

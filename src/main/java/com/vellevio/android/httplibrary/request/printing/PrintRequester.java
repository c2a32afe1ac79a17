/*
 * Sends print-related requests to the server, building each URI on the base that requestToken
 * returns. sendPrintRequest asks gui_1 to print a file and returns the X-JobID response header.
 * getDrivers reads the driver catalog from gui_3 as JSON. streamToSocket requests a rendered
 * stream from gui_1 and relays its bytes unchanged to a host and port over a plain TCP socket. The
 * print and stream URIs share the prop value from buildProperties, and both add flags only when
 * collate is 4.
 */
package com.vellevio.android.httplibrary.request.printing;

import com.vellevio.android.httplibrary.exception.XCBStatusException;
import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class PrintRequester extends BasicRequester {

	private final String logTag = PrintRequester.class.getSimpleName();
	
    public PrintRequester(Context context, ConfigurationTokenCallback callback) {
        super(context, callback);
    }
    
    /**
     * 
     * BUILDERS URL
     * 
     */
    
    private Uri buildGetDriversUri(String driversMode) throws LogonFailedException {
        // requestToken runs before anything is sent and may throw LogonFailedException; mode is
        // percent-encoded as a query value.
        Uri.Builder builder =
                Uri.parse(this.requestToken()).buildUpon();
        builder.appendEncodedPath("gui_3//getdrivers/");
        builder.appendQueryParameter("mode", driversMode);
        return builder.build();
    }

    /**
     * Takes orientation, duplex and color in that order, while sendPrintRequest receives color
     * first; its call reorders the arguments to match.
     */
    private Uri buildPrintUri(String folder, String printer,
    		String path, String format,
    		int ncopies, int orientation, int duplex, int color, int paper, int blcopies, int collate) 
    throws LogonFailedException {
        Uri.Builder builder = Uri.parse(this.requestToken()).buildUpon();
        builder.appendEncodedPath("gui_1/");
        builder.appendQueryParameter("fldr", folder);
        builder.appendQueryParameter("file", path);
        builder.appendQueryParameter("frmt", format);
        builder.appendQueryParameter("prop",
        		this.buildProperties(ncopies, orientation, duplex, color, paper, blcopies));
        if (printer != null) {
            builder.appendQueryParameter("proj", printer);
        }
        // flags is sent only when collate is 4 and then carries that same value; any other collate
        // adds nothing to the URI.
        if (collate == 4) {
            builder.appendQueryParameter("flags", Integer.toString(collate));
        }
        return builder.build();
    }    

    /**
     * 
     * SENDERS
     * 
     */

    public String sendPrintRequest(String folder, String printer,
            String path, String format,
            int ncopies, int color, int orientation, int duplex, int paper, int blcopies, int collate)
    throws LogonFailedException, XCBStatusException {
        Logz.logDebugTo(this.logTag, "send print request", false, true);
        HttpsURLConnection conn = null;        
        String id = null;

        conn = this.connectWithTimeout(
        		this.buildPrintUri(
        				folder, printer, path, format, 
        				ncopies, orientation, duplex, color, paper, blcopies, collate),
        				(List) null, true, true);
        	
        // getHeaderField returns null when X-JobID is absent, so the returned id can be null.
        id = conn.getHeaderField("X-JobID");
    		
        return id;
    }
    
    public GetDriversResponse getDrivers(String driversMode) throws ConnectFailedException, LogonFailedException, IOException, XCBStatusException {
      	Logz.logDebugTo(logTag, "getdrivers", true, false);    	
    	// The text from getText, requested with jsonAcceptHeaders, is parsed by fromJson;
    	// malformed JSON surfaces as IOException.
    	GetDriversResponse getDriversResponse = GetDriversResponse.fromJson(this.getText
    			(
    				buildGetDriversUri(driversMode), 
    				jsonAcceptHeaders(), 
    				true, 
    				true
    			)
    	);
    	return getDriversResponse;
    }
    
    /**
     * 
     * Stream computed document to socket
     * 
     */
    
	public void streamToSocket(String host, int port, String folder, String path,
            String printer, String driver, String options, 
    		int ncopies, int color, int orientation, int duplex, int paper, int blcopies, int collate)
    throws LogonFailedException, IOException {
    	
    	// connectGetWithRetry runs before any try block, so a failure there leaves nothing to
    	// release. After that, the nested finally blocks close the socket, then the buffered
    	// stream, then the connection.
    	HttpsURLConnection connection = null;
    	
    	// issue request to server
    	connection = this.connectGetWithRetry(
    			this.buildStreamUri(folder, path, printer, driver, options, 
    					ncopies, orientation, duplex, color, paper, blcopies, collate), 
    			null, true, true, 0);
    	
    	try {
    	// log info
    	this.logResponseHeaders(connection);
    	
    	// use buffered input stream
    	BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
    	try {
    	
    	// create local buffer and init input stream bytes counter reference
    	byte[] b = new byte[4096];
    	long length = 0;
    	int charsRead = 0;
    	
    	// open location socket
    	OutputStream os = null;
    	// The socket is created unconnected and only connected when the first chunk arrives, so an
    	// empty response never opens it and os stays null.
    	Socket clientSocket = new Socket();
    	try {

    	// read buffer until end of stream
    	while ((charsRead = bis.read(b)) != -1) {

    		// if stream is read the first time, connect to local server socket
    		if (!clientSocket.isConnected()) {
        		// Host resolution and connect errors surface here as IOException, after reading of
        		// the HTTP response has already begun.
        		InetSocketAddress sockaddr = new InetSocketAddress(host, port);
        		clientSocket.connect(sockaddr);
        		os = clientSocket.getOutputStream();
    		}
    		
    		// update stream length and write to socket output stream
    		length += charsRead;
    		// Only the bytes actually read are written, since read may fill less than the
    		// 4096-byte buffer; chunks of 4096 then 1200 make length 5296.
    		os.write(b, 0, charsRead);

    		// trace
    		System.out.println("read " + charsRead + " byte/s");
    	}
    	
    	} finally {
    		// Closing a socket that was never connected just releases it; closing a connected one
    		// also closes os.
    		clientSocket.close();
    	}
    	System.out.println("read " + length + " byte/s in total");
    	} finally {
    		bis.close();
    	}
    	} finally {
    		connection.disconnect();
    	}
    }
    
    /**
     * Shares the base, the gui_1 path and the prop encoding with buildPrintUri. It adds drv, drvx
     * and stream=1 and sends no frmt.
     */
    private Uri buildStreamUri(String folder, String path,
    		String printer, String driver, String options,
    		int ncopies, int orientation, int duplex, int color, int paper, int blcopies, int collate) 
    throws LogonFailedException {
        Uri.Builder builder = Uri.parse(this.requestToken()).buildUpon();
        builder.appendEncodedPath("gui_1/");
        builder.appendQueryParameter("drv", driver);
        builder.appendQueryParameter("drvx", options);
        builder.appendQueryParameter("fldr", folder);
        builder.appendQueryParameter("file", path);
        builder.appendQueryParameter("prop", 
        		this.buildProperties(ncopies, orientation, duplex, color, paper, blcopies));
        builder.appendQueryParameter("stream", "1");
        if (printer != null) {
            builder.appendQueryParameter("proj", printer);
        }
        if (collate == 4) {
            builder.appendQueryParameter("flags", Integer.toString(collate));
        }
    	return builder.build();
    }
    
    /**
     * Always yields six comma-separated slots in the order paper, orientation, color, duplex,
     * ncopies, blcopies, which is not the parameter order. A zero paper or blcopies leaves its
     * slot empty: paper 0, orientation 1, color 2, duplex 0, ncopies 3, blcopies 0 gives ,1,2,0,3,
     * while paper 9 and blcopies 2 give 9,1,2,0,3,2.
     */
    private String buildProperties(int ncopies, int orientation, int duplex, int color, int paper, int blcopies) {
    	String properties = 		  
    			(paper == 0 ? "," : Integer.toString(paper) + ",") +
    			Integer.toString(orientation) + ",".toString() +
    			Integer.toString(color) + ",".toString() +
    			Integer.toString(duplex) + ",".toString() +
    			Integer.toString(ncopies) + ",".toString() +
    			(blcopies == 0 ? "" : Integer.toString(blcopies));
    	System.out.println("properties: " + properties);
    	return properties;
    }

}

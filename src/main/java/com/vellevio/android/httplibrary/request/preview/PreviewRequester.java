/*
 * Fetches a rendered page preview from the server's gui_1 endpoint and returns a stream over the
 * response body. The request URI is built on the base returned by requestToken. It carries path,
 * folder, page, resolution and flags as query parameters, plus a printer when one is given. After
 * connecting, the method reads the resolution and page-count headers and packs them with the open
 * connection into a PreviewInputStream. On success the connection stays open inside that stream.
 * On any failure before the return it is disconnected here.
 */
package com.vellevio.android.httplibrary.request.preview;

import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import android.content.Context;
import android.net.Uri;

import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.PreviewInputStream;
import com.vellevio.android.httplibrary.util.CloseableConnection;
import com.vellevio.android.httplibrary.util.NameValuePair;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class PreviewRequester extends BasicRequester {

    public static final int DEFAULT_WIDTH = 880;
    public static final int DEFAULT_MODE = 2;

    private static final String TAG = PreviewRequester.class.getSimpleName();

    public PreviewRequester(Context context,
            ConfigurationTokenCallback callback) {
        super(context, callback);
    }
    
    /**
     * Each integer is written in decimal, and appendQueryParameter percent-encodes every value. So
     * page 3 with xres 880 gives fqppno=3&xres=880, and a path containing a space carries %20.
     * requestToken may throw LogonFailedException before anything is sent.
     */
    private Uri buildPreviewUri(String path, String folder, String printer,
            int page, int xres, int yres, int flags) throws LogonFailedException {
        Uri.Builder builder =
                Uri.parse(this.requestToken()).buildUpon();
        builder.appendEncodedPath("gui_1/");
        builder.appendQueryParameter("fprev", path);
        builder.appendQueryParameter("fldr", folder);
        builder.appendQueryParameter("fqppno", Integer.toString(page));
        builder.appendQueryParameter("xres", Integer.toString(xres));
        builder.appendQueryParameter("yres", Integer.toString(yres));
        builder.appendQueryParameter("flags", Integer.toString(flags));
        
        // With a null printer the proj parameter is left out entirely, which is how the overload
        // without a printer is expressed.
        if (printer != null) {
            builder.appendQueryParameter("proj", printer);
        }

        // add tpm code
        builder.appendQueryParameter("tpm", String.valueOf(3));
        
        return builder.build();
    }
    
    /**
     * Delegates with printer set to null.
     */
    public InputStream openPreviewStream(String path, String folder, int page, int xres, int yres, int flags)
    throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
    ServerLicenseException, IOException, XCBStatusException {
    	return this.openPreviewStream(path, folder, null, page, xres, yres, flags);
    }

	public InputStream openPreviewStream(String path, String folder, String printer, int page, int xres, int yres,
            int flags)
    throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException,
    ServerLicenseException, IOException, XCBStatusException {
        Logz.logDebugTo(TAG, "request image preview stream", false, true);
        HttpsURLConnection conn = null;
        try {
        	// send an empty Accept header for image content
        	List<NameValuePair> headers = new LinkedList<NameValuePair>();
        	headers.add(new NameValuePair("Accept", ""));
        	
            conn = this.connectWithTimeout(
                            this.buildPreviewUri(path, folder, printer,
                                            page, xres, yres, flags), headers, true, true);
    
            // getHeaderFieldInt yields -1 when a header is missing or is not an integer, so the
            // stream receives -1 for every value the server did not supply.
            int xResValue = conn.getHeaderFieldInt("X-xRes", -1);
            int yResValue = conn.getHeaderFieldInt("X-yRes", -1);
            int xResMaxValue = conn.getHeaderFieldInt("X-xResMax", -1);
            int yResMaxValue = conn.getHeaderFieldInt("X-yResMax", -1);
            int pagesCountValue = conn.getHeaderFieldInt("X-PagesCount", -1);
            
            // On this path the connection is not disconnected; it travels inside the returned
            // stream instead.
            CloseableConnection closeableConn = new CloseableConnection(conn);
            return new PreviewInputStream(
                    			closeableConn,
                    			conn.getInputStream(),
                    			conn.getContentType(),
                    			pagesCountValue,
                    			xResValue,
                    			yResValue,
                    			xResMaxValue,
                    			yResMaxValue);
        } catch (Throwable e) {
        	// conn is still null here if building the URI or connecting threw.
        	disconnectQuietly(conn);
        	// Rethrowing a caught Throwable compiles with only the declared checked exceptions,
        	// because the catch parameter is effectively final and Java's precise rethrow narrows
        	// its type.
        	throw e;
        }
    }

}

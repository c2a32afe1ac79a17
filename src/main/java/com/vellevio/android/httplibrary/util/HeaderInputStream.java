/*
 * Wraps a response body stream together with its header map and the connection it came from, so
 * that one close releases both. Reads pass through to the body one byte at a time.
 */
package com.vellevio.android.httplibrary.util;

import com.vellevio.android.httplibrary.request.ICloseAble;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HeaderInputStream extends InputStream {

    private final ICloseAble connection;
    private final InputStream body;
    private final Map<String, List<String>> headers;

    public HeaderInputStream(ICloseAble con, InputStream body, Map<String, List<String>> headers) {
        this.connection = con;
        this.body = body;
        this.headers = headers;
    }

    @Override
    public void close() throws IOException {
        // The body closes first and the connection after it; if body.close throws, the connection
        // is not closed.
        super.close();
        this.body.close();
        this.connection.close();
    }

    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    @Override
    public int read() throws IOException {
        return this.body.read();
    }

}

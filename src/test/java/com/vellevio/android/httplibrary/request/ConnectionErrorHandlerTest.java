/*
 * Feeds ConnectionErrorHandler.checkConnection an HttpsURLConnection whose response code, headers
 * and body are set by each case, then checks which exception comes back. check builds that
 * connection from a status and name-value header pairs. It returns null when checkConnection
 * passes and the thrown exception otherwise; negative statuses make getResponseCode throw an
 * IOException instead of answering. The cases cover success, the X-CBStatus header on a 200
 * answer, HTTP error statuses with and without license codes, the X-Notify lock notification, and
 * answers that cannot be read.
 */
package com.vellevio.android.httplibrary.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellevio.android.httplibrary.exception.AccountNotFoundException;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.MultiSelectException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionErrorHandlerTest {

    @Test
    public void successfulAnswersPass() throws Exception {
        assertNull(check(200));
        // An X-CBStatus of 0 on a 200 answer is treated as no error.
        assertNull(check(200, "X-CBStatus", "0"));
        assertNull(check(204));
        // An X-Notify of 8 passes, while 2 in the notification case raises NotificationException,
        // so only some notify values count as errors.
        assertNull(check(200, "X-Notify", "8"));
    }

    @Test
    public void statusHeaderOfA200AnswerIsAnError() throws Exception {
        // X-CBStatus 0x81, given as hexadecimal text, becomes a StatusRequestException that
        // carries the X-JobID as its request detail.
        StatusRequestException job = (StatusRequestException) check(200, "X-CBStatus", "0x81", "X-JobID", "J1");
        assertEquals("J1", job.getRequestDetail());
        // Status 1627 gives a MultiSelectException whose selected items are the answer body, read
        // through getInputStream.
        MultiSelectException partial = (MultiSelectException) check(200, "X-CBStatus", "1627");
        assertEquals("{\"results\":[]}", partial.getSelectedItems());
        // Other values on a 200 become XCBStatusException with the header's number as its status
        // code. The same 2 that is a plain status here is a license code on a 503 below.
        assertEquals(2, ((XCBStatusException) check(200, "X-CBStatus", "2")).getStatusCode());
        assertEquals(880, ((XCBStatusException) check(200, "X-CBStatus", "880")).getStatusCode());
    }

    @Test
    public void httpStatusesMapToTheirExceptions() throws Exception {
        // On a 503 answer these X-CBStatus values are license codes: each becomes a
        // ServerLicenseException whose code equals the header parsed as a long.
        for (String license : new String[]{"2", "1395", "7056"}) {
            assertEquals(Long.parseLong(license), ((ServerLicenseException) check(503, "X-CBStatus", license)).getLicenseCode());
        }
        // A 503 whose header value is outside that set, here 5, becomes a plain
        // HttpResponseException carrying the HTTP status 503, not the header value.
        assertEquals(503, ((HttpResponseException) check(503, "X-CBStatus", "5")).getStatusCode());
        // 404 and 401 map to their own exception types; another error status such as 500 becomes
        // HttpResponseException with that code.
        assertTrue(check(404) instanceof AccountNotFoundException);
        assertTrue(check(401) instanceof LogonFailedException);
        assertEquals(500, ((HttpResponseException) check(500)).getStatusCode());
    }

    @Test
    public void notificationsAndUnreadableAnswers() throws Exception {
        // X-Notify supplies the source id and X-LockReason the target id, here 2 and 1024.
        NotificationException lock = (NotificationException) check(200, "X-Notify", "2", "X-LockReason", "1024");
        assertEquals(2, lock.getSourceId());
        assertEquals(1024, lock.getTargetId());
        // -1 is handed back as the response code itself and counts as a failed connection. -2
        // throws the IOException text of a 401 without a challenge and maps to a failed log-on. -3
        // throws a connection reset and maps to a failed connection.
        assertTrue(check(-1) instanceof ConnectFailedException);
        assertTrue(check(-2) instanceof LogonFailedException);
        assertTrue(check(-3) instanceof ConnectFailedException);
    }

    /**
     * Answers the status and headers given; the status -2 fails as a 401 without a challenge,
     * -3 as a connection that breaks. Returns what checkConnection throws, or null.
     */
    private static Exception check(int status, String... headers) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // Header arguments are read as name-value pairs; an odd count leaves the last name without
        // a value, and reading headers[i + 1] then throws.
        for (int i = 0; i < headers.length; i += 2) {
            fields.put(headers[i], headers[i + 1]);
        }
        // Every method the handler could reach is overridden. connect and disconnect do nothing
        // and the TLS details are null, so only the response code, headers and body vary between
        // cases.
        HttpsURLConnection connection = new HttpsURLConnection(new URL("https://127.0.0.1/")) {
            @Override
            public int getResponseCode() throws IOException {
                if (status == -2) throw new IOException("Received authentication challenge is null");
                if (status == -3) throw new IOException("Connection reset");
                return status;
            }

            @Override
            public String getHeaderField(String name) {
                // A header missing from the map reads as null, as HttpURLConnection reports an
                // absent field.
                return fields.get(name);
            }

            @Override
            public InputStream getInputStream() {
                // Every case gets the same body, which is what the MultiSelectException case reads
                // back.
                return new ByteArrayInputStream("{\"results\":[]}".getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
        // Any exception from checkConnection, checked or unchecked, is returned so each case can
        // assert on its type and fields.
        try {
            ConnectionErrorHandler.checkConnection(connection);
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}

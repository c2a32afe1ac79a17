/*
 * Turns a completed HTTPS response into either a normal return or a specific exception.
 * checkConnection reads the status code first, so a connection failure surfaces before any header
 * lookup. It then reads the X-CBStatus, X-Notify and X-LockReason headers, each reader putting a
 * default in place of absent or unparseable text, and passes all four values to handleResponse.
 * handleResponse checks notifications first, then server statuses tied to particular HTTP codes,
 * and finally generic HTTP codes in checkHttpStatus.
 */
package com.vellevio.android.httplibrary.request;

import com.vellevio.android.httplibrary.exception.AccountNotFoundException;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.MultiSelectException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public class ConnectionErrorHandler implements ServerParams {

    private static final String logTag = ConnectionErrorHandler.class.getSimpleName();

    public static void checkConnection(HttpsURLConnection urlConnection)
            throws ConnectFailedException, HttpResponseException, LogonFailedException,
            NotificationException, ServerLicenseException, XCBStatusException {

        int responseCode = readResponseCode(urlConnection);
        int xCbStatus = readXcbStatus(urlConnection);
        long notify = readNotifyReason(urlConnection);
        long reason = readLockReason(urlConnection);

        handleResponse(urlConnection, responseCode, xCbStatus, notify, reason);

    }

    private static int readResponseCode(HttpsURLConnection urlConnection) throws ConnectFailedException {
        int responseCode;
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            String message = e.getMessage();
            // Only an IOException whose message contains this text becomes code 401, which later
            // makes checkHttpStatus throw LogonFailedException; every other IOException, including
            // one with a null message, becomes ConnectFailedException.
            if (message != null && message.contains("Received authentication challenge is null")) {
                // Treat this failure as an unauthorized response.
                responseCode = 401;
            } else {
                throw new ConnectFailedException(e);
            }
        }
        // HttpURLConnection returns -1 when the response is not valid HTTP.
        if (responseCode == -1) {
            throw new ConnectFailedException("http response" + responseCode);
        }
        return responseCode;
    }

    /**
     * A null connection, a missing or empty header and non-numeric text all give 0; e.g. "12"
     * gives 12 and "abc" gives 0.
     */
    private static long readLockReason(HttpsURLConnection urlConnection) {
        long reason = 0;

        if (urlConnection == null) {
            return 0;
        }

        String reasonString = urlConnection.getHeaderField("X-LockReason");

        if (reasonString != null && reasonString.length() > 0) {
            try {
                reason = Long.parseLong(reasonString);
            }
            catch (NumberFormatException e) {
            }
        }

        return reason;
    }

    /**
     * Uses the same defaults as readLockReason; a result of 0 means handleResponse raises no
     * notification.
     */
    private static long readNotifyReason(HttpsURLConnection urlConnection) {
        long notifyDecVal = 0;

        if (urlConnection == null) {
            return 0;
        }

        String notify = urlConnection.getHeaderField("X-Notify");

        if (notify != null && notify.length() > 0) {
            try {
                notifyDecVal = Long.parseLong(notify);
            }
            catch (NumberFormatException e) {
            }
        }

        return notifyDecVal;
    }


    /**
     * Gives -1 when the header is absent or unparseable. Integer.decode also reads hex and octal,
     * so "0x81" and "129" both give 129, and "010" gives 8.
     */
    private static Integer readXcbStatus(HttpsURLConnection urlConnection) {
        String xCbStatus = urlConnection.getHeaderField("X-CBStatus");
        int status = -1;
        if (xCbStatus != null) {
            try {
                status = Integer.decode(xCbStatus);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return status;
    }



    /**
     * StatusRequestException, MultiSelectException and AccountNotFoundException are thrown without
     * being listed in the throws clause, so Java requires them to be unchecked or subclasses of
     * listed exceptions.
     */
    private static void handleResponse(HttpsURLConnection urlConnection, int responseCode, int xCbStatus, long notify, long reason)
            throws ConnectFailedException, HttpResponseException, LogonFailedException,
            NotificationException, ServerLicenseException, XCBStatusException {

        Logz.logInfoTo(logTag, "Response code: " + responseCode + ", XCB: " + xCbStatus + ", Notify: " + notify + ", Notify reason: " + reason, false, true);

        // This is checked before the HTTP code, so e.g. notify 4 with status 200 still throws
        // NotificationException carrying the lock reason; a notify of 8, or of 0 or below, passes
        // on.
        if (notify > 0 && notify != 8) {
            throw new NotificationException(notify, reason, "Notification");
        }

        if (responseCode == 200) {
            // On a 200, only X-CBStatus 0 or -1 lets the response through. 129 throws with the
            // X-JobID header value, 1627 throws with the body text, and any other value throws
            // XCBStatusException.
            if (xCbStatus != -1 && xCbStatus != 0) {
                if (xCbStatus == 129) {
                    throw new StatusRequestException(urlConnection.getHeaderField("X-JobID"));
                }
                if (xCbStatus != 1627) {
                    throw new XCBStatusException("error while connecting", xCbStatus);
                }
                // The catch handles only IOException, so the MultiSelectException propagates; if
                // the body cannot be read, 1627 becomes a plain XCBStatusException.
                try {
                    MultiSelectException multiSelectException = new MultiSelectException(GenericUtils.readStreamToString(urlConnection.getInputStream()));
                    throw multiSelectException;
                } catch (IOException e) {
                    throw new XCBStatusException("error while connecting", xCbStatus);
                }
            }
        } else if (responseCode == 503) {
            // Only these three values give ServerLicenseException; any other 503 reaches
            // checkHttpStatus and becomes HttpResponseException(503).
            switch (xCbStatus) {
                case 1395:
                case 7056:
                case 2:
                    throw new ServerLicenseException((long) xCbStatus);
            }
        } else if (responseCode == 404) {
            throw new AccountNotFoundException("");
        }
        checkHttpStatus(responseCode);
    }


    /**
     * Any 2xx code returns, 401 becomes LogonFailedException, and any other code, e.g. 302 or 500,
     * becomes HttpResponseException carrying that code.
     */
    private static void checkHttpStatus(int result) throws ConnectFailedException, HttpResponseException, LogonFailedException {
        if ( result == -1) {
            throw new ConnectFailedException("HTTP Status could not be read");
        }
        if (result >= 200 && result < 300) {
            return;
        }

        if ( result == 401 ) {
            throw new LogonFailedException( "Invalid logon information" );
        }

        throw new HttpResponseException(result);
    }



}

/*
 * Builds and sends HTTPS GET, DELETE and POST requests for subclasses. It adds token headers from
 * a ConfigurationTokenCallback plus a fixed set of device headers, then returns the checked
 * connection, its body, its headers or a stream. The GET and upload paths run a loop that sends
 * the request once more after a LogonFailedException when the callback agrees, and they call the
 * callback's onResponse and onResponseChecked hooks on the way. Uploads are watched by tasks on
 * one shared timer, and a task drops its connection when writing stalls. The helpers that return
 * text, headers or nothing disconnect in a finally block, while openResponseStream hands the
 * connection to the stream it returns.
 */
package com.vellevio.android.httplibrary.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.util.CloseableConnection;
import com.vellevio.android.httplibrary.util.DebugHelper;
import com.vellevio.android.httplibrary.util.HeaderInputStream;
import com.vellevio.android.httplibrary.util.NameValuePair;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class BasicRequester implements ServerParams {
  /**
   * Extra attempts allowed after a logon failure. With 1, a loop runs at most twice: the first
   * failure sees 0 < 1 and raises the count to 1, the loop test 1 <= 1 passes, and a second
   * failure sees 1 < 1 as false and ends with LogonFailedException.
   */
  private static final int retryLimit = 1;

  private final String tag = getClass().getSimpleName();
  /**
   * Shared by all instances, so header dumps from concurrent requests are written one whole block
   * at a time.
   */
  private final static Object lock = new Object();
  final static private int bufferSize = 4096;
  /**
   * One daemon thread shared by every upload watchdog.
   */
  private final static Timer watchdogTimer = new Timer(true);
  /**
   * Device id, User-Agent and client version headers, built once in the constructor and added to
   * every request by applyHeaders.
   */
  protected final List<NameValuePair> defaultHeaders;
  protected final Context context;
  protected boolean debugEnabled;
  protected ConfigurationTokenCallback callback;

  /**
   * The default headers are built from the passed context, but only its application context is
   * kept for the callbacks. debugEnabled turns on the URI and header logging used throughout.
   */
  protected BasicRequester(Context context, ConfigurationTokenCallback tokenCallback) {
    callback=tokenCallback;
    defaultHeaders = buildDefaultHeaders(context);
    this.context = context.getApplicationContext();
    debugEnabled=DebugHelper.isDebuggable(context);
  }

  /**
   * Sends a GET and returns the connected, status-checked connection, which the caller must
   * disconnect. prepareRequest runs once, before the loop. Each attempt opens a fresh connection,
   * and only LogonFailedException leads to another attempt; any other failure propagates at once.
   */
  protected HttpsURLConnection connectGetWithRetry(Uri uri, List<NameValuePair> headers,
                                                   boolean prepare,
                                                   boolean handleAccordingNotifications, int timeout) {
    try {
      if (prepare && callback!=null) {
        callback.prepareRequest(context);
      }
      HttpsURLConnection connection = null;
      int logonRetries = 0;
      boolean requestSuccessful;
      boolean doRetry;
      do {
        try {
          if (debugEnabled) {
            Log.d(tag, "Uri: " + uri.toString());
          }

          connection = openConnection(uri, "GET");
          applyCredentials(connection, callback.getCredentials());
          setTimeouts(connection, timeout);
          applyHeaders(connection, headers);
          logRequestHeaders(connection);
          // A connect failure becomes ConnectFailedException, which the loop does not catch, so it
          // is never retried.
          try {
            connection.connect();
          } catch (IOException e) {
            throw new ConnectFailedException(e);
          }
          logResponseHeaders(connection);
          boolean shouldDisconnect = false;

          // checkConnection may throw a status-specific exception. The finally block still runs
          // the response callbacks so they see failed responses too, and it disconnects only on
          // failure, after the callbacks have used the connection.
          try {
            ConnectionErrorHandler.checkConnection(connection);
          } catch (Exception e) {
            shouldDisconnect = true;
            throw e;
          } finally {
            if (callback!=null) {
              callback.onResponse(context,connection);
            }
            // Runs only when the caller asks for notification handling. This callback may itself
            // throw LogonFailedException, which the catch below turns into a retry decision.
            if (handleAccordingNotifications && callback!=null) {
              callback.onResponseChecked(context, connection, callback.isTokenUpdating());
            }
            if (shouldDisconnect) {
              disconnectQuietly(connection);
            }
          }
          requestSuccessful = true;
          doRetry = false;
        } catch (LogonFailedException e) {
          // A retry needs a count below retryLimit, a callback, and the callback's consent.
          doRetry = (logonRetries < retryLimit && callback!=null) &&
                  (callback.retryAfterLogonFailure(context, callback.isNotificationUpdating()));
          Log.e(tag, "LogonFailedException, doRetry: " + doRetry, e);

          logonRetries++;
          requestSuccessful = false;
        }
      } while (!requestSuccessful && doRetry && logonRetries <= retryLimit);

      if (requestSuccessful) {
        return connection;
      } else {
        throw new LogonFailedException("Could not request new token from server");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Sends a GET only for its side effects and status check. The connection is disconnected on both
   * success and failure.
   */
  protected void connectAndRelease(Uri uri, List<NameValuePair> headers, boolean prepare,
                                   boolean handleAccordingNotifications) throws XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = connectWithTimeout(uri, headers, prepare,
              handleAccordingNotifications);
    } finally {
      disconnectQuietly(connection);
    }

  }

  protected HttpsURLConnection connectWithTimeout(Uri uri,
                                                  List<NameValuePair> headers,
                                                  boolean prepare,
                                                  boolean handleAccordingNotifications) throws XCBStatusException {
    // 60 * 1000 = 60000 ms, used for both the connect and the read timeout.
    return connectGetWithRetry(uri, headers, prepare, handleAccordingNotifications, 60 * 1000);
  }

  /**
   * Returns the response header map of a status-checked GET, then disconnects.
   */
  protected Map<String, List<String>> getResponseHeaders(Uri uri,
                                                         List<NameValuePair> headers,
                                                         boolean prepare,
                                                         boolean handleAccordingNotifications) throws XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = connectWithTimeout(uri, headers, prepare, handleAccordingNotifications);
      Map<String, List<String>> responseHeader = connection.getHeaderFields();
      return responseHeader;
    } finally {
      disconnectQuietly(connection);
    }
  }

  /**
   * Does not disconnect. The connection is wrapped in a CloseableConnection inside the returned
   * HeaderInputStream, so the caller has to close that stream to release it.
   */
  protected HeaderInputStream openResponseStream(Uri uri, List<NameValuePair> headers,
                                                 boolean prepare, boolean handleAccordingNotifications) throws IOException, XCBStatusException {
    HttpsURLConnection connection = connectWithTimeout(uri, headers, prepare,
            handleAccordingNotifications);

    return new HeaderInputStream(new CloseableConnection(connection), connection.getInputStream(),
            connection.getHeaderFields());
  }

  /**
   * Issues a DELETE and returns the response body as text. There is no retry loop and no response
   * callback on this path.
   */
  protected String deleteText(Uri uri,
    List<NameValuePair> headers,
    boolean prepare,
    boolean handleAccordingNotifications) throws
          ConnectFailedException,
          HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = deleteConnection(uri, headers, prepare);
      return readBody(connection);
    } finally {
      disconnectQuietly(connection);
    }

  }

  /**
   * Returns a status-checked DELETE connection. No explicit connect() is made: the request goes
   * out when the response is first read, by the header log or by the status check. Unlike the GET
   * path, onResponse and onResponseChecked are not called.
   */
  protected HttpsURLConnection deleteConnection(Uri uri,
                                                List<NameValuePair> headers,
                                                boolean prepare)
          throws ConnectFailedException,
          HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {

    if (debugEnabled) Log.d(tag, "Uri: " + uri.toString());
    if (prepare && callback!=null) {
      callback.prepareRequest(context);
    }

    HttpsURLConnection connection = openConnection(uri, "DELETE");
    applyCredentials(connection,callback.getCredentials());
    setTimeouts(connection, 60 * 1000);
    applyHeaders(connection, headers);
    connection.setDoOutput(false);
    logRequestHeaders(connection);
    logResponseHeaders(connection);
    ConnectionErrorHandler.checkConnection(connection);
    return connection;

  }

  /**
   * Returns the body of a status-checked GET as text; read failures surface as
   * ConnectFailedException through readBody.
   */
  protected String getText(Uri uri, List<NameValuePair> headers, boolean prepare,
                           boolean handleAccordingNotifications) throws ConnectFailedException, XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = connectWithTimeout(uri, headers, prepare, handleAccordingNotifications);
      return readBody(connection);

    } finally {
      disconnectQuietly(connection);
    }
  }

  /**
   * Reads the body first, then the Etag response header. The pair's second value is null when the
   * server sends no such header.
   */
  protected Pair<String, String> getTextWithEtag(Uri uri, List<NameValuePair> headers, boolean prepare,
                                                 boolean handleAccordingNotifications) throws ConnectFailedException, XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = connectWithTimeout(uri, headers, prepare, handleAccordingNotifications);
      String body = readBody(connection);
      String etag = connection.getHeaderField("Etag");
      return new Pair<>(body, etag);
    } finally {
      disconnectQuietly(connection);
    }
  }

  /**
   * Returns the named response header of a GET, or null if it is absent.
   */
  protected String getHeaderValue(Uri uri, List<NameValuePair> headers, boolean prepare,
                                  boolean handleAccordingNotifications, String headerName) throws XCBStatusException {
    HttpsURLConnection connection = null;
    try {
      connection = connectWithTimeout(uri, headers, prepare, handleAccordingNotifications);
      return connection.getHeaderField(headerName);

    } finally {
      disconnectQuietly(connection);
    }

  }

  /**
   * Returns an unsent POST connection with output enabled. The caller must write exactly
   * contentLength bytes, because fixed-length streaming mode rejects a body of any other size.
   * Unlike the GET path, prepareRequest runs on every call, so each upload attempt prepares again.
   */
  protected HttpsURLConnection postConnection(Uri uri,
                                              List<NameValuePair> headers,
                                              int contentLength,
                                              boolean prepare)
          throws ConnectFailedException,
          HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException {
    if (debugEnabled) Log.d(tag, "Uri: " + uri.toString());
    if (prepare && callback!=null) {
      callback.prepareRequest(context);
    }
    HttpsURLConnection connection = openConnection(uri, "POST");
    applyCredentials(connection, callback.getCredentials());
    setTimeouts(connection, 60 * 1000);
    applyHeaders(connection, headers);
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(contentLength);
    logRequestHeaders(connection);
    return connection;
  }

  /**
   * Caller headers are set first and the defaults after them. Because setRequestProperty replaces
   * values, X-DeviceID, User-Agent and X-CBClientInfo override any caller header of the same name.
   * A null list adds only the defaults.
   */
  protected void applyHeaders(HttpsURLConnection connection, List<NameValuePair> headers) {
    if (headers != null) {
      for (NameValuePair header : headers) {
        connection.setRequestProperty(header.getName(), header.getValue());
      }
    }
    applyDefaultHeaders(connection);
  }

  private void applyDefaultHeaders(HttpsURLConnection connection) {
    for (NameValuePair header : defaultHeaders) {
      connection.setRequestProperty(header.getName(), header.getValue());
    }
  }

  /**
   * The client version comes from the package's versionName; if the package cannot be found, the
   * header is sent as 0.
   */
  private List<NameValuePair> buildDefaultHeaders(Context context) {
    List<NameValuePair> headers = new LinkedList<NameValuePair>();
    headers.add(new NameValuePair("X-DeviceID", DeviceID.getDeviceId(context)));
    headers.add(new NameValuePair("User-Agent", UserAgent.getUserAgent(context)));
    try {
      PackageInfo packageInfo =
              context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      headers.add(new NameValuePair("X-CBClientInfo", packageInfo.versionName));
    } catch (PackageManager.NameNotFoundException e) {
      headers.add(new NameValuePair("X-CBClientInfo", "0"));
    }
    return headers;
  }

  /**
   * The multipart body must be delimited with this same boundary string for its parts to be split.
   * The Content-Length value and the streaming length set in postConnection both come from
   * body.length in uploadAndRelease.
   */
  protected List<NameValuePair> createMultipartHeaders(int contentLength) {
    List<NameValuePair> headers = new LinkedList<NameValuePair>();
    headers.add(new NameValuePair("Content-Type", "multipart/form-data; boundary=" +
            "--------------CEE79FBC5322EF9F"));
    headers.add(new NameValuePair("Content-Encoding", "utf-8"));
    headers.add(new NameValuePair("Content-Length", Integer.toString(contentLength)));
    return headers;
  }

  /**
   * Null credentials throw LogonFailedException, which the GET and upload loops treat as a
   * retryable logon failure.
   */
  protected void applyCredentials(HttpsURLConnection connection,
                                  TokenCredentials credentials)
          throws LogonFailedException {
    if (credentials == null) {
      throw new LogonFailedException();
    }
    setTokenHeaders(connection, credentials);
  }

  protected void setTokenHeaders(HttpsURLConnection connection,
                                       TokenCredentials credentials) {
      connection.setRequestProperty("X-Token", credentials.getToken());
      connection.setRequestProperty("X-TokenType", credentials.getTokenType());
  }

  /**
   * Uses encodeCredentials and replaces any earlier Authorization value, as setRequestProperty
   * does.
   */
  protected void setBasicAuth(HttpsURLConnection connection, String user, String password) {
    connection.setRequestProperty("Authorization", "Basic "+encodeCredentials(user, password));
  }

  /**
   * Delegates to the callback; its LogonFailedException passes straight through.
   */
  protected String requestToken() throws LogonFailedException {

  String token;
  token = callback.fetchToken();
  return token;
  }

  /**
   * The value is in milliseconds and bounds both the connect and each read.
   */
  protected void setTimeouts(HttpsURLConnection connection, int timeout) {
    connection.setReadTimeout(timeout);
    connection.setConnectTimeout(timeout);
  }

  /**
   * The URI must use https. An http URL opens a plain HttpURLConnection, and the cast then throws
   * ClassCastException, which is not wrapped. A null method leaves the connection's default, GET.
   */
  protected HttpsURLConnection openConnection(Uri uri, String method) throws
          ConnectFailedException {
    try {
      URL url = new URL(uri.toString());
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      if (method != null) {
        connection.setRequestMethod(method);
      }
      return connection;
    } catch (IOException e) {
      throw new ConnectFailedException(e);
    }
  }

  /**
   * Reads the whole response stream into a string. Any IOException, including one raised by
   * getInputStream for an error status, becomes ConnectFailedException.
   */
  protected String readBody(HttpsURLConnection connection) throws ConnectFailedException {
    try {
      return GenericUtils.readStreamToString(connection.getInputStream());
    } catch (IOException e) {
      throw new ConnectFailedException(e);
    }
  }

  /**
   * Schedules the watchdog on the shared timer to run first 60 s after the call and then every 60
   * s, and copies the whole array to the request stream. On an IOException the connection is
   * disconnected before the exception is wrapped. Both streams are closed in the finally block,
   * and close failures are only printed. The task is not cancelled here; uploadWithRetry does
   * that.
   */
  protected void writeBody(HttpsURLConnection connection, TimeoutTimerTask timerTask, byte[]
          bytes) throws ConnectFailedException {
    Timer timer = watchdogTimer;
    long second = 1000L;
    timer.schedule(timerTask,60*second,60*second);

    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    OutputStream out = null;
    try {
      out = connection.getOutputStream();
      copyStream(in, out, timerTask);
    } catch (IOException e) {
      connection.disconnect();
      throw new ConnectFailedException(e);
    } finally {
      if (out!=null) {
        try {
      out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      try {
      in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Watchdog for one upload. copyStream calls touch for each written chunk, and each timer run
   * disconnects and cancels itself when the last touch is more than 60 s old. Example: a touch at
   * 10 s and a run at 60 s gives 70 > 60, so the task keeps waiting; a run at 120 s gives 70 <
   * 120, so it disconnects. lastActivityTime starts at 0, so a run before any touch always counts
   * as stalled. The methods are synchronized because touch runs on the writer thread and run on
   * the timer thread.
   */
  public class TimeoutTimerTask extends TimerTask {
    private HttpsURLConnection connection;
    private long lastActivityTime=0L;
    public TimeoutTimerTask(HttpsURLConnection connection) {

      this.connection=connection;
    }
    synchronized void touch() {
      long now = System.currentTimeMillis();
      lastActivityTime = now;
    }
    @Override
    public synchronized boolean cancel() {
      // Clearing the reference means a run that starts after cancel can no longer disconnect the
      // connection the caller keeps.
      connection = null;
      return super.cancel();
    }
    @Override
    public synchronized void run() {
      long second = 1000L;
      if (lastActivityTime+60*second<System.currentTimeMillis()) {
        try {
          if (connection!=null) {
            connection.disconnect();
          }
        } catch (Exception e) {
        }
        cancel();
      }
    }
  };
  /**
   * Posts the body with the same single logon retry as connectGetWithRetry and returns the
   * status-checked connection, which the caller reads and disconnects. Each attempt builds a new
   * connection and a new watchdog task.
   */
  protected HttpsURLConnection uploadWithRetry(Uri uri,
                                               byte[] body,
                                               List<NameValuePair> headers,
                                               boolean prepareParameters,
                                               boolean handleAccordingNotifications)
          throws ConnectFailedException, HttpResponseException,
          LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
    int logonRetries = 0;
    boolean requestSuccessful = false;
    boolean doRetry = true;
    TimeoutTimerTask task = null;
    HttpsURLConnection connection = null;
    do {

      try {
        connection = postConnection(uri, headers, body.length, prepareParameters);
        task = new TimeoutTimerTask(connection);
        writeBody(connection, task, body);
        logResponseHeaders(connection);
        // The callbacks here run only after the status check passes, unlike the GET path, where
        // they run in a finally block.
        ConnectionErrorHandler.checkConnection(connection);
        requestSuccessful = true;
        if (callback!=null) {
          callback.onResponse(context, connection);
        }

        if (handleAccordingNotifications && callback!=null) {
          callback.onResponseChecked(context, connection, callback.isTokenUpdating());
        }
        doRetry=false;
      } catch (LogonFailedException e) {
        requestSuccessful = false;
        if (task!=null)
        task.cancel();
        doRetry = logonRetries < retryLimit && callback!=null
                && callback.retryAfterLogonFailure(context, callback.isNotificationUpdating());
        Log.e(tag, "LogonFailedException, doRetry: " + doRetry, e);
        logonRetries++;
        disconnectQuietly(connection);
      } catch (Throwable e) {
        if (task!=null)
        task.cancel();
        throw e;
      }

    } while (!requestSuccessful && doRetry && logonRetries <= retryLimit);
    // The task is cancelled on both outcomes, so the shared timer cannot later disconnect the
    // connection handed to the caller.
    if (requestSuccessful) {
      if (task!=null)
      task.cancel();
      return connection;
    } else {
      if (task!=null)
      task.cancel();
      throw new LogonFailedException("Could not request new token from server");
    }
  }

  /**
   * Multipart upload whose response is only status-checked; the connection is released on both
   * success and failure.
   */
  protected void uploadAndRelease(Uri uri, byte[] body, boolean prepareParameters, boolean handleAccordingNotifications)
   throws ConnectFailedException,
          HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
    HttpsURLConnection connection = null;

    try {
      connection = uploadWithRetry(uri, body, createMultipartHeaders(body.length), prepareParameters, handleAccordingNotifications);
    } finally {
      disconnectQuietly(connection);
    }
  }

  /**
   * JSON upload that returns the response body. The headers declare application/json, with
   * Content-Length taken from body.length.
   */
  protected String uploadForText(Uri uri, byte[] body, boolean prepareParameters, boolean handleAccordingNotifications)
   throws ConnectFailedException,
          HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException, IOException {
    HttpsURLConnection connection = null;

    try {
      connection = uploadWithRetry(uri, body, jsonUploadHeaders(body.length), prepareParameters, handleAccordingNotifications);
      String jsonResult = readBody(connection);
      return jsonResult;
    } finally {
      disconnectQuietly(connection);
    }
  }

  /**
   * Copies in 4096-byte chunks, touching the watchdog before each write and flushing after it. A
   * 10000-byte body gives writes of 4096, 4096 and 1808 bytes. A null task skips the touch.
   */
  protected void copyStream(final InputStream in, final OutputStream out, TimeoutTimerTask task) throws IOException {
    byte[] buf = new byte[bufferSize];
    int len;
    while ((len = in.read(buf)) != -1) {
      if (task!=null)
      task.touch();
      out.write(buf, 0, len);
      out.flush();
    }
  }

  /**
   * Joins user and password with a colon, encodes the result as UTF-8 and then Base64 with
   * NO_WRAP, so no line break ends up inside the header value.
   */
  private String encodeCredentials(String username, String password) {
    String credentials = username + ":" + password;
    String base64EncodedCredentials = Base64.encodeToString(
            credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    return base64EncodedCredentials;
  }

  /**
   * Returns the X-Result response header, or null when it is absent.
   */
  protected String getResultHeader(HttpsURLConnection connection) {
    return connection.getHeaderField("X-Result");
  }

  /**
   * Takes the text after the first two single quotes in Content-Disposition, drops the value's
   * last character and URL-decodes the rest as UTF-8. A value ending in ''my%20file.txt" yields my
   * file.txt. Returns null when the header or the quote marker is missing.
   */
  protected String getFileName(HttpsURLConnection connection) throws UnsupportedEncodingException {
    String fileName = null;
    String contentName = connection.getHeaderField("Content-Disposition");
    if (contentName!=null) {

      int offset = contentName.indexOf("''");
      if (offset!=-1) {
        fileName = URLDecoder.decode(contentName.substring(offset+2, contentName.length()-1),
          "UTF-8");
      }
    }
    return fileName;
  }

  /**
   * Accepts null and ignores any exception from disconnect, so cleanup in finally blocks cannot
   * mask the original failure.
   */
  protected void disconnectQuietly(HttpsURLConnection connection) {
    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Accepts null and prints an IOException from close instead of throwing it.
   */
  protected void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks up headerName among the connection's request properties and parses it as an int; a
   * missing or non-numeric value yields defaultValue.
   */
  protected int getIntHeader(HttpsURLConnection connection, String headerName, int defaultValue) {
    String value = connection.getRequestProperty(headerName);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns the first value for headerName, or null for a null map, a null name, a missing key or
   * an empty list.
   */
  protected String firstHeaderValue(Map<String, List<String>> responseHeader, String headerName) {
    if (responseHeader == null || headerName == null) {
      return null;
    }
    List<String> firstValues = responseHeader.get(headerName);
    if (firstValues == null) {
      return null;
    }
    if (firstValues.size() == 0) {
      return null;
    }
    String firstValue = firstValues.get(0);
    return firstValue;
  }

  /**
   * Builds a new list on each call, so callers may add to it.
   */
  protected List<NameValuePair> jsonAcceptHeaders() {
    List<NameValuePair> headers = new LinkedList<NameValuePair>();
    headers.add(new NameValuePair("Accept", "application/json"));
    return headers;
  }

  protected List<NameValuePair> jsonUploadHeaders(int contentLength) {
    List<NameValuePair> headers = new LinkedList<NameValuePair>();
    headers.add(new NameValuePair("Accept", "application/json"));
    headers.add(new NameValuePair("Content-Type", "application/json"));
    headers.add(new NameValuePair("Content-Encoding", "utf-8"));
    headers.add(new NameValuePair("Content-Length", String.valueOf(contentLength)));
    return headers;
  }

  /**
   * Dumps every request property between separator lines at debug level. It does nothing unless
   * the app is debuggable.
   */
  protected final void logRequestHeaders(HttpsURLConnection connection) {
    if (!debugEnabled)
      return;
    StringBuilder out = new StringBuilder();
    out.append("--------------------------------------------------\n");
    out.append("# Request Header: \n");
    if (connection == null) {
      out.append("[W]: connection is null\n");
    } else {
      Map<String, List<String>> requestHeaders = connection.getRequestProperties();
      if (requestHeaders == null) {
        out.append("[W]: requestHeader is null\n");
      } else {
        for (String key : requestHeaders.keySet()) {
          List<String> values = requestHeaders.get(key);
          for (String value : values) {
            // token and credential values are kept out of the log
            if ("X-Token".equalsIgnoreCase(key) || "Authorization".equalsIgnoreCase(key)) {
              value = "***";
            }
            out.append(key + " = " + value);
            out.append("\n");
          }
        }
      }
    }
    out.append("--------------------------------------------------\n");
    synchronized (lock) {
      Log.d(tag, out.toString());
    }
  }

  /**
   * Same dump for response headers, logged at warn level. Reading the header fields makes the
   * connection fetch the response if it has not done so yet, so this also sends a pending request.
   */
  protected final void logResponseHeaders(HttpsURLConnection connection) {
    if (!debugEnabled)
      return;
    StringBuilder out = new StringBuilder();
    out.append("--------------------------------------------------\n");
    out.append("# Response Header: \n");
    if (connection == null) {
      out.append("[W]: connection is null\n");
    } else {
      Map<String, List<String>> responseHeaders = connection.getHeaderFields();
      if (responseHeaders == null) {
        out.append("[W]: responseHeader is null\n");
      } else {
        for (String key : responseHeaders.keySet()) {
          List<String> values = responseHeaders.get(key);
          for (String value : values) {
            out.append(key + " = " + value);
            out.append("\n");
          }
        }
      }
    }
    out.append("--------------------------------------------------\n");

    synchronized (lock) {
      Log.w(tag, out.toString());
    }
  }

  /**
   * Appends cmd/ as an already encoded segment, so a base path of /api becomes /api/cmd/.
   */
  protected Uri buildCommandUri(String serverurl) {
    Uri.Builder builder = Uri.parse(serverurl).buildUpon();
    builder.appendEncodedPath("cmd/");
    return builder.build();
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

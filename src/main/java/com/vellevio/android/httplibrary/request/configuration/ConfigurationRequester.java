/*
 * Fetches the server configuration with a single HTTPS GET to the base URI extended by "gui_3/"
 * and txtschema=2. It authenticates either with a username and password through basic auth or with
 * token credentials. Both fetch methods take the same steps: open the connection, set auth, JSON
 * accept headers and the 30000 timeout value, log headers, check the connection, then read the
 * body and the X-Token header into a ConfigurationTokenWrapper. The connection is disconnected in
 * a finally block whether or not these steps succeed, and fetchToken reduces the result to the
 * token alone.
 */
package com.vellevio.android.httplibrary.request.configuration;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vellevio.android.httplibrary.credentials.TokenCredentials;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.BasicRequester;
import com.vellevio.android.httplibrary.request.ConnectionErrorHandler;
import com.vellevio.android.utilslibrary.logging.Logz;

import javax.net.ssl.HttpsURLConnection;


public class ConfigurationRequester extends BasicRequester
{
   private final String logTag = ConfigurationRequester.class.getSimpleName();

   public ConfigurationRequester(Context context)
   {
      // No ConfigurationTokenCallback is passed because this requester builds every URI from the
      // serverBaseUri argument instead of from requestToken.
      super(context, null);
   }

   public String fetchToken(String serverBaseUri, String username, String password)
         throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException
   {
      ConfigurationTokenWrapper wrapper = fetchConfiguration(serverBaseUri, username, password);

      // The configuration body is read but then dropped here. The token is null when the response
      // had no X-Token header.
      return wrapper.getAuthToken();
   }

   public ConfigurationTokenWrapper fetchConfiguration(String serverBaseUri, String username, String password)
         throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException
   {
      // TextUtils.isEmpty is true for both null and "", so a missing password fails with
      // LogonFailedException before any connection is opened.
      if (TextUtils.isEmpty(password)) throw new LogonFailedException();

      HttpsURLConnection connection = null;

      try
      {
         Uri configUri = buildConfigurationUri(serverBaseUri);
         Logz.logDebugTo(logTag, "Uri: " + configUri, true, false);
         connection = openConnection(configUri, "GET");
         setBasicAuth(connection, username, password);
         applyHeaders(connection, jsonAcceptHeaders());
         setTimeouts(connection, 30000);

         logRequestHeaders(connection);
         logResponseHeaders(connection);
         // The error check happens before the body and the token are read, so those reads happen
         // only after the check has passed.
         ConnectionErrorHandler.checkConnection(connection);

         String responseString = readBody(connection);
         // Despite its name, this call only reads the X-Token response header.
         String token = applyDefaultHeaders(connection);
         return new ConfigurationTokenWrapper(responseString, token);
      }
      finally
      {
         // Also runs when an earlier step throws, in which case connection may still be null if
         // buildConfigurationUri or openConnection failed.
         disconnectQuietly(connection);
      }
   }

   /**
    * Same sequence as fetchConfiguration, except that token credentials replace basic auth and
    * there is no empty-input check up front.
    */
   public ConfigurationTokenWrapper fetchConfigurationWithCredentials(String serverBaseUri, TokenCredentials tokenCredentials)
         throws ConnectFailedException, HttpResponseException, LogonFailedException, NotificationException, ServerLicenseException, XCBStatusException
   {
      HttpsURLConnection connection = null;

      try
      {
         Uri configUri = buildConfigurationUri(serverBaseUri);
         Logz.logDebugTo(logTag, "Uri: " + configUri, true, false);
         connection = openConnection(configUri, "GET");
         setTokenHeaders(connection, tokenCredentials);
         applyHeaders(connection, jsonAcceptHeaders());
         setTimeouts(connection, 30000);

         logRequestHeaders(connection);
         logResponseHeaders(connection);
         ConnectionErrorHandler.checkConnection(connection);

         String responseString = readBody(connection);
         String token = applyDefaultHeaders(connection);
         return new ConfigurationTokenWrapper(responseString, token);
      }
      finally
      {
         disconnectQuietly(connection);
      }
   }

   private Uri buildConfigurationUri(String serverBaseUri)
   {
      Uri.Builder builder = Uri.parse(serverBaseUri).buildUpon();
      builder.appendEncodedPath("gui_3/");
      builder.appendQueryParameter("txtschema", Integer.toString(2));

      Uri builtUri = builder.build();
      return builtUri;
   }

   // Reads the token returned by the server in the X-Token response header
   public static String applyDefaultHeaders(HttpsURLConnection connection)
   {
      // getHeaderField returns null when the header is absent, so callers can receive a null
      // token.
      String konabToken = connection.getHeaderField("X-Token");

      return konabToken;
   }

}

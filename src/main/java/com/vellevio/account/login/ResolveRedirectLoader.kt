/*
 * Resolves a single redirect step for a URL on a background thread and returns the result in an
 * Intent. Each time the loader starts, it issues an HTTPS GET with redirect following turned off
 * and reads the Location header of the response. That header is resolved against the request URL.
 * The Intent carries the resolved URL under EXTRA_URL, or originalURL unchanged if there is no
 * Location header or any step throws.
 */
package com.vellevio.account.login

import android.content.Context
import android.content.Intent

import androidx.loader.content.AsyncTaskLoader

import java.net.URL

import javax.net.ssl.HttpsURLConnection

class ResolveRedirectLoader(context: Context, private val originalURL: String) :
    AsyncTaskLoader<Intent>(context) {

    override fun onStartLoading() {
        super.onStartLoading()

        // The result is not cached, so every start of the loader repeats the network request.
        forceLoad()
    }

    override fun loadInBackground(): Intent {
        var resolvedUrl: String = originalURL
        var urlConnection: HttpsURLConnection? = null
        try {
            /* Setup the connection */
            val url = URL(resolvedUrl)

            /* Create the HttpUrlConnection and make sure that we do not follow the redirect automatically */
            urlConnection = url.openConnection() as HttpsURLConnection?
            if (urlConnection != null) {
                urlConnection.requestMethod = "GET"
                // Without this, the connection would follow the redirect itself and the Location
                // header would not be visible here.
                urlConnection.instanceFollowRedirects = false
                urlConnection.connect()

                // Reading the status makes the request complete before the headers are read; the
                // value itself is discarded.
                urlConnection.responseCode
                val headerFields = urlConnection.headerFields
                if (headerFields != null) {
                    if (headerFields.keys.contains(LOCATION_HEADER)) {
                        val locationHeaderFields = headerFields[LOCATION_HEADER]

                        if (locationHeaderFields != null && locationHeaderFields.isNotEmpty()) {
                            // Only the first Location value is used. A relative value such as
                            // "/next" takes the scheme and host of the request URL.
                            resolvedUrl = URL(url, locationHeaderFields[0]).toString()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a non-HTTPS connection failing the cast, leaves resolvedUrl
            // as originalURL.
            e.printStackTrace()
        } finally {
            urlConnection?.disconnect()
        }

        val resultIntent = Intent().apply {
            putExtra(EXTRA_URL, resolvedUrl)
        }

        return resultIntent
    }

    companion object {
        const val REDIRECT_REQUEST_CODE = 0x1101FA

        const val EXTRA_URL = "extraURL"

        const val LOCATION_HEADER = "Location"
    }
}

package com.vellevio.account.login

import android.content.Context
import android.content.Intent
import androidx.loader.content.AsyncTaskLoader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Resolves the redirect target of a URL by reading the Location header without following the redirect.
 */
class LegacyResolveRedirectLoader(context: Context, private val originalURL: String) : AsyncTaskLoader<Intent>(context) {
    /**
     * Nothing is cached, so every start reloads.
     */
    override fun onStartLoading() {
        super.onStartLoading()
        forceLoad()
    }

    override fun loadInBackground(): Intent {
        var resolvedUrl = originalURL
        var connection: HttpsURLConnection? = null
        try {
            // The cast fails for non-HTTPS URLs; that exception is caught and the original URL is
            // returned.
            connection = URL(originalURL).openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            // Redirects are not followed so the Location header of the first response stays
            // readable.
            connection.instanceFollowRedirects = false
            connection.connect()

            //to properly do the redirects, it is important to read the response. Otherwise, the request would not be executed.
            connection.responseCode
            val headers = connection.headerFields
            if (headers != null && headers.keys.contains(LOCATION_HEADER)) {
                val locationHeaderValues = headers[LOCATION_HEADER]
                if (locationHeaderValues != null && locationHeaderValues.isNotEmpty()) {
                    // Only the first Location value is used.
                    resolvedUrl = locationHeaderValues[0]
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            connection?.disconnect()
        }

        // Any failure or missing header leaves the original URL here.
        val intent = Intent()
        intent.putExtra(EXTRA_URL, resolvedUrl)
        return intent
    }

    companion object {
        const val LOADER_ID = 1214618
        const val EXTRA_URL = "extraURL"
        const val LOCATION_HEADER = "Location"
    }
}

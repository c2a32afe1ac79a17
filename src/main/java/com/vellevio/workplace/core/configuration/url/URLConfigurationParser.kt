/*
 * Extracts the server and userName query parameters from a URL string into a
 * WorkplaceConfiguration, leaving the other four fields null. A URL without a query gives an
 * all-null configuration.
 */
package com.vellevio.workplace.core.configuration.url

import com.vellevio.workplace.core.configuration.WorkplaceConfiguration
import java.net.URL
import java.net.URLDecoder

class URLConfigurationParser(url: String) {

    private val query: String?
    private val serverParam: String = "server="
    private val userNameParam: String = "userName="

    init {
        // java.net.URL throws MalformedURLException for a string it cannot parse, so a bad URL
        // fails here in the constructor.
        val url = URL(url)
        query = url.query
    }

    fun parse(): WorkplaceConfiguration {
        if (query == null) {
            return WorkplaceConfiguration(null, null, null, null, null, null)
        }

        val server: String? = getParamValue(serverParam)
        val userName: String? = getParamValue(userNameParam)

        return WorkplaceConfiguration(server, userName, null, null, null, null)
    }

    private fun getParamValue(param: String): String? {
        // Matches case-insensitively, takes the text up to the next "&" or the end of the query,
        // and URL-decodes it as UTF-8. For example, in "server=host1&userName=ann%20b" the server
        // value starts at index 7 and ends at the "&" at index 12, giving "host1", and userName
        // decodes to "ann b".
        val paramIndex = query!!.indexOf(param, ignoreCase = true)
        if (paramIndex != -1) {
            val searchStartIndex = paramIndex + param.length
            var valueEndIndex = query!!.indexOf("&", searchStartIndex, ignoreCase = true)
            if (valueEndIndex == -1) {
                valueEndIndex = query!!.length
            }
            return URLDecoder.decode(query!!.substring(searchStartIndex, valueEndIndex), "UTF-8")
        }
        return null
    }
}

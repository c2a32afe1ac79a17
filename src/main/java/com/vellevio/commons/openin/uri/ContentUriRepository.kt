/*
 * Maps a list of URIs to local file path strings.
 */
package com.vellevio.commons.openin.uri

import android.net.Uri

interface ContentUriRepository {
    fun resolvePaths(uris: List<Uri>): ArrayList<String>
}

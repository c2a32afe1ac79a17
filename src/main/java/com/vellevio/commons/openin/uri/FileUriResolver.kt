/*
 * Resolves a file URI to a File built from its path, and opens, names and locates that file
 * directly.
 */
package com.vellevio.commons.openin.uri

import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal class FileUriResolver(uri: Uri) : AbstractUriResolver() {
    private val file = File(uri.path)
    override fun openStream(): InputStream {
        return FileInputStream(file)
    }

    override fun getPath(): String? {
        val path = file.path
        // Null when the inherited fileExists check rejects the path.
        return if (fileExists(path)) path else null
    }

    override fun getFileName(): String? {
        return file.name
    }
}

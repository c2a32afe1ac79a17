package com.vellevio.commons.openin.uri

import java.io.File
import java.io.InputStream

/**
 * This class should be used to get the correct file path from a Content Uri.
 *
 * URIs can be either file Uris or content Uris. This class is meant to represent both.
 */
abstract class AbstractUriResolver {

    /**
     * Used only when getPath gives no path, to copy the content into a temp file.
     */
    abstract fun openStream(): InputStream

    abstract fun getPath(): String?
    abstract fun getFileName(): String?

    fun fileExists(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists() && !file.isDirectory
    }
}

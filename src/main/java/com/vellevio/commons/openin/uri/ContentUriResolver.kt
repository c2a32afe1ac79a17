/*
 * Resolves a content URI into a display name, a readable stream and, where possible, a file-system
 * path. The constructor asks the provider for a display name. When there is none, it reads the
 * content: MimeUtil names a MIME type, resolveExtension refines it, and the result becomes a
 * timestamped name. Every read goes through openStream, which opens a fresh stream on the current
 * uri, so detection opens the content several times. The constructor can replace the uri field
 * with its URL-decoded form, and all later queries and streams then use that form.
 */
package com.vellevio.commons.openin.uri

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.commons.openin.Detector
import com.vellevio.commons.openin.MimeMapper
import com.vellevio.commons.openin.ZipUncompressor

import eu.medsea.mimeutil.MimeUtil

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.apache.commons.io.IOUtils

@SuppressLint("Recycle")
internal class ContentUriResolver(
    private val context: Context,
    private var uri: Uri
) : AbstractUriResolver() {
    /**
     * Holds the provider's display name or the generated timestamp name; setFileName can overwrite
     * it later.
     */
    private var fileName: String? = null
    private lateinit var extension: String

    init {
        var cursor: Cursor? = null
        try {
            cursor = try {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // When the first query throws, the field is replaced by its URL-decoded form and
                // the query is tried once more; an exception from that retry propagates out of the
                // constructor.
                uri = decodeUri(uri)
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
            }
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columnIndex != -1) {
                    fileName = cursor.getString(columnIndex)
                    // Literal replacement, not a regex: each backslash-dot pair becomes a plain
                    // dot, so a\.pdf becomes a.pdf.
                    fileName = fileName?.replace("\\.", ".")
                }
            }
            if (fileName == null) {
                try {
                    MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector")
                    extension = resolveExtension(detectMimeType())
                } catch (e: IOException) {
                    e.printStackTrace()
                    extension = "bin"
                }
                fileName = "${timestamp()}.$extension"
            }
        } finally {
            cursor?.close()
        }
    }

    private fun readLeadingBytes(): ByteArray {
        val `is` = openStream()
        val os = ByteArrayOutputStream()
        try {
            // Copies at most 20000 bytes from offset 0; shorter content gives a shorter array and
            // empty content an empty one.
            IOUtils.copyLarge(`is`, os, 0, 20000)
            return os.toByteArray()
        } finally {
            GenericUtils.closeQuietly(`is`, os)
        }
    }

    private fun timestamp(): String =
        SimpleDateFormat(
            "yyyy-MM-dd_hh-mm-ss",
            Locale.US
        ).format(Date())

    private fun detectMimeType(): String {
        val `is` = openStream()
        try {
            // The detected types are turned into text with toString, so resolveExtension matches
            // on that text rather than on a single type object.
            return MimeUtil.getMimeTypes(`is`).toString()
        } finally {
            GenericUtils.closeQuietly(`is`)
        }
    }

    override fun openStream(): InputStream {
        return BufferedInputStream(context.contentResolver.openInputStream(uri))
    }

    fun setFileName(fileName: String?) {
        this.fileName = fileName
    }

    override fun getFileName() = fileName

    fun getFileName2() = fileName

    private fun detectFileType(bytes: ByteArray): String {
        return Detector.detectFileType(bytes)
    }

    /**
     * Works out an extension from a MIME string. For application/msword with no signature match
     * from Detector the result is doc. For a zip, ZipUncompressor inspects the archive and
     * MimeMapper maps the MIME type it returns. Whenever the mapping gives nothing or bin, the
     * leading-byte signature is tried, and bin is the last resort.
     */
    private fun resolveExtension(mimeType: String): String {
        var detectedMimeType: String = mimeType
        var extension: String? = null
        // Read up front so the msword branch and the final fallback inspect the same first 20000
        // bytes.
        val bytes = readLeadingBytes()
        when (mimeType) {
            "application/zip" -> { // Look inside the zip archive to find the actual mime type.
                detectedMimeType = ZipUncompressor.detectZipMimeType(context, openStream())
            }
            "application/msword" -> { // Fall back to "doc" when the content gives no extension.
                extension = detectFileType(bytes)
                if (extension.isEmpty()) extension = "doc"
            }
        }
        val cleanedMimeType: String = detectedMimeType.replace("\n", "").replace("\t", "")

        if (cleanedMimeType.contains("image/x-ms-bmp")) {
            extension = "bmp"
        } // Find the extension from the detected mimetype.
        if (extension.isNullOrEmpty()) extension = MimeMapper.findExtension(context, cleanedMimeType)
        // A mapped bin counts as unknown, so the byte signature gets a chance to name something
        // more specific.
        if (extension.isNullOrEmpty() || extension == "bin") {
            extension = detectFileType(bytes)
            if (extension.isEmpty()) extension = "bin"
        }
        return extension
    }

    /**
     * Returns the DATA column path only when it is non-blank, is not itself a content URI and
     * passes the inherited fileExists check; a missing row or column, or any exception, yields
     * null.
     */
    override fun getPath(): String? {
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.Media.DATA),
                null,
                null,
                null
            )
            if (cursor == null || !cursor.moveToFirst()) {
                return null
            }
            val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (columnIndex == -1) {
                return null
            }
            val path = cursor.getString(columnIndex)
            return if (path == null || path.isBlank() || path.startsWith("content://")) {
                null
            } else if (fileExists(path)) path else null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            cursor?.close()
        }
    }

    private fun decodeUri(uri: Uri): Uri {
        return try {
            // URLDecoder turns %xx escapes into characters and plus signs into spaces, so a%20b
            // becomes a b.
            Uri.parse(URLDecoder.decode(uri.toString(), "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            uri
        }
    }
}

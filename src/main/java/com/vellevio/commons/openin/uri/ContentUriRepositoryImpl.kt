package com.vellevio.commons.openin.uri

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.android.utilslibrary.logging.Logz
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.IOUtils

class ContentUriRepositoryImpl(private val context: Context) : ContentUriRepository {

    override fun resolvePaths(uris: List<Uri>): ArrayList<String> {
        val results = ArrayList<String>()
        for (uri in uris) {
            // Any scheme other than content, including a null scheme, goes to FileUriResolver.
            val contentUri = uri.scheme == "content"

            var resolver: AbstractUriResolver? = null
            if (contentUri) {
                resolver = try {
                    ContentUriResolver(context, uri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                resolver = FileUriResolver(uri)
            }

            // One content URI whose resolver constructor throws makes the whole call return an
            // empty list, even if earlier URIs already resolved.
            if (resolver == null) {
                return ArrayList()
            }

            val path = resolver.getPath()
            if (!TextUtils.isEmpty(path)) {
                addPath(results, path!!)
                continue
            }

            var iStream: InputStream? = null
            try {

                val cacheDir = File(context.filesDir.absolutePath + "/cortado/.temp/")

                // If the directory can't be created, this URI is skipped and nothing is added for
                // it.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    continue
                }

                val fileName = resolver.getFileName()
                var tempFile = File(cacheDir, fileName)
                var index = 1
                // Repeated names within one call get numbered prefixes: a second report.pdf
                // becomes 1_report.pdf, and a third becomes 2_report.pdf.
                while (results.contains(tempFile.path)) {
                    tempFile = File(cacheDir, "${index++}_$fileName")
                }
                // A file name whose path parts, such as ../, lead outside the temporary directory
                // is skipped.
                if (!tempFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                    continue
                }
                // A copy left by an earlier call under the same name is removed before writing.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                val outputStream = FileOutputStream(tempFile)
                try {
                    iStream = resolver.openStream()
                    IOUtils.copy(iStream, outputStream)
                    addPath(results, tempFile.path)
                } finally {
                    GenericUtils.closeQuietly(outputStream)
                }
            } catch (e: IOException) {
                // A copy failure is logged and the URI is skipped; the loop goes on with the next
                // one.
                Logz.logWarnThrowableTo("ContentUriRepo", e, false, true)
                e.printStackTrace()
            } finally {
                GenericUtils.closeQuietly(iStream)
            }
        }
        return results
    }

    private fun addPath(results: ArrayList<String>, path: String) {
        var resultPath = path
        if (resultPath.startsWith("file://")) {
            resultPath = resultPath.substring(7)
        }

        results.add(resultPath)
    }
}

/*
 * Turns an incoming share or view intent into a list of local file paths, off the main thread.
 * openWith starts an AsyncTask whose onPreExecute shows progress. Its background step collects
 * URIs from the intent, rejects the whole batch if any file URI is missing or is a directory,
 * resolves the rest through ContentUriRepositoryImpl and URL-decodes each path. Its onPostExecute
 * hands the list to the view. The task reads mView at each stage, so a view set by attachView
 * before then is the one that receives the results.
 */
package com.vellevio.commons.openin

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import com.vellevio.commons.openin.uri.ContentUriRepositoryImpl
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class OpenWithPresenter(private var mView: OpenWithContract.View) : OpenWithContract.Presenter {

    /**
     * Returns null when the intent holds no URI or when any file-scheme URI fails hasInvalidFile;
     * otherwise returns the non-empty list.
     */
    private fun getUrisFromIntent(intent: Intent): List<Uri>? {
        val uriList = ArrayList<Uri>()

        // Every ClipData item that has a URI is collected, so a multi-item share yields several
        // URIs.
        if (intent.clipData != null) {
            for (i in 0 until intent.clipData!!.itemCount) {
                if (intent.clipData!!.getItemAt(i) != null &&
                    intent.clipData!!.getItemAt(i)!!.uri != null
                ) {
                    uriList.add(intent.clipData!!.getItemAt(i)!!.uri)
                }
            }
        }
        // try ClipData uri(s), then stream uri, then data uri
        if (uriList.size == 0) {
            // This branch runs only when ClipData gave nothing, and adds at most one URI.
            val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            val actualUri = streamUri ?: intent.data

            if (actualUri != null) {
                uriList.add(actualUri)
            }
        }
        if (uriList.size > 0) {
            if (hasInvalidFile(uriList)) {
                return null
            }
            return uriList
        }
        return null
    }

    /**
     * return the item path(s)
     * @param intent input intent
     * @return list of paths
     */
    private fun getFilePaths(intent: Intent): MutableList<String> {
        val uriList = getUrisFromIntent(intent)
        // A null URI list becomes empty, so an intent with no usable URI ends up as an empty path
        // list.
        val resolvedPaths = ContentUriRepositoryImpl(mView.context).resolvePaths(uriList.orEmpty())

        if (resolvedPaths == null || resolvedPaths.size == 0) {
            return ArrayList()
        }

        val decodedPaths = ArrayList<String>()
        for (filePath in resolvedPaths) {
            var decodedPath: String? = filePath
            try {
                // Percent escapes are decoded, so my%20file.pdf becomes my file.pdf; on a decoding
                // error the undecoded path is kept.
                decodedPath = decodedPath?.let { URLDecoder.decode(it, "UTF-8") }
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            decodedPaths.add(decodedPath!!)
        }
        return decodedPaths
    }

    /**
     * check if files are valid to be accessed as File.
     * @param uriList input uri(s)
     * @return true if one[or more] file is invalid
     */
    private fun hasInvalidFile(uriList: List<Uri>): Boolean {
        var invalidFileFound = false
        for (uri in uriList) {
            // Only file-scheme URIs are checked here; content URIs always pass this test.
            if (uri.scheme == "file") {
                val `is` = File(uri.path)
                if (!`is`.exists() || `is`.isDirectory) {
                    invalidFileFound = true
                    break
                }
            }
        }

        return invalidFileFound
    }

    override fun attachView(view: OpenWithContract.View) {
        this.mView = view
    }

    /**
     * Nothing is released here; mView stays set.
     */
    override fun detachView() {
    }

    override fun openWith(intent: Intent) {
        // Each call starts a new task, which uses params[0] as its only intent.
        FileReadTask().execute(intent)
    }

    /**
     * As an inner class, the task holds the presenter and reaches the view through mView both
     * before and after the background work.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class FileReadTask : AsyncTask<Intent, Void, List<String>>() {
        override fun doInBackground(vararg params: Intent): List<String> {
            return getFilePaths(params[0])
        }

        override fun onPreExecute() {
            mView.showProgress()
        }

        override fun onPostExecute(result: List<String>) {
            mView.showFiles(result)
        }
    }
}

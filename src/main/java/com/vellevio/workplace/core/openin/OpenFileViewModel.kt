/*
 * Turns an incoming share or view intent into one navigation outcome. openFile gathers the
 * intent's Uris on the IO dispatcher, rejects the whole batch if any file Uri is missing, a
 * directory or inside the app's data directory, resolves the rest to paths through
 * ContentUriRepository and URL-decodes them. buildState then sends a lone .tpm path to
 * HandleTPMActivity when file access is enabled, or saves other paths to shared preferences and
 * picks InitActivity or BrowsingActivity by account setup. The result is set once on stateEvent.
 */
package com.vellevio.workplace.core.openin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vellevio.account.authenticate.AccountHelper
import com.vellevio.account.ccs.CCSAccountManager
import com.vellevio.android.utilslibrary.logging.Logz
import com.vellevio.commons.openin.uri.ContentUriRepository
import com.vellevio.workplace.core.browsing.BrowsingActivity
import com.vellevio.workplace.core.configuration.tpm.HandleTPMActivity
import com.vellevio.workplace.core.initialization.InitActivity
import com.vellevio.workplace.core.livedata.SingleLiveEvent
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenFileViewModel(private val context: Context, private val repository: ContentUriRepository) : ViewModel() {

    enum class Error {
        ERROR_CCS_ACCOUNT_NOT_CONFIGURED,
        ERROR_NO_VALID_FILE_PATH,
    }

    /**
     * Each openFile call sets exactly one state: SuccessState carries the Intent to start,
     * ErrorState the reason to show.
     */
    sealed class OpenFileViewModelState {
        data class SuccessState(val intent: Intent) : OpenFileViewModelState()
        data class ErrorState(val error: Error) : OpenFileViewModelState()
    }

    val stateEvent = SingleLiveEvent<OpenFileViewModelState>()

    /**
     * Resolution runs on Dispatchers.IO because it does file checks and repository lookups; the
     * assignment happens after withContext returns, back on the scope's main dispatcher.
     */
    fun openFile(intent: Intent): Job = viewModelScope.launch {
        val filePaths = withContext(Dispatchers.IO) { resolveFilePaths(intent) }
        stateEvent.value = buildState(filePaths)
    }

    /**
     * Collects the Uris shared with the intent, from its ClipData or else from
     * EXTRA_STREAM or the intent data. Returns an empty list if nothing is found
     * or a file Uri does not point to an existing file.
     */
    private fun collectUris(intent: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()

        // ClipData is checked first so multi-file shares get all their files.
        intent.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index)?.uri?.let { uris.add(it) }
            }
        }

        // Fallback to extras/getData when ClipData yields no Uri.
        if (uris.isEmpty()) {
            val singleUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: intent.data
            singleUri?.let { uris.add(it) }
        }

        // One bad file Uri empties the whole result, and only file-scheme Uris are checked, so
        // content Uris always pass here; directories and files inside the app's data directory
        // also count as invalid.
        return if (uris.size <= 0 || hasInvalidUri(uris)) listOf() else uris
    }

    /**
     * Returns null when a CCS account already exists, so a non-null result means setup still has
     * to run.
     */
    private fun getInitIntent(): Intent? = if (CCSAccountManager.getInstance().hasAccount(context)) null else InitActivity.createIntent(context)

    /**
     * Resolves the file paths for all incoming uris via the repository and
     * URL-decodes them. Returns an empty list if no uri yields a path.
     */
    private fun resolveFilePaths(intent: Intent): List<String> {
        val uris = collectUris(intent)
        val resolvedPaths = repository.resolvePaths(uris)
        if (resolvedPaths.isEmpty()) {
            return listOf()
        }

        // Decoding turns escapes back into characters, e.g. "My%20Doc.pdf" becomes "My Doc.pdf",
        // and "+" becomes a space. A malformed escape such as "%zz" throws
        // IllegalArgumentException and the raw path is kept, so one bad path never drops the
        // others.
        val filePaths = resolvedPaths.map { filePath ->
            Logz.logError(TAG, "FilePath: $filePath")
            try {
                URLDecoder.decode(filePath, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                filePath
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                filePath
            }
        }

        return filePaths
    }

    /**
     * Only file-scheme Uris are inspected; path!! throws if such a Uri has no path.
     */
    private fun hasInvalidUri(uris: List<Uri>): Boolean {
        for (uri in uris) {
            if (uri.scheme == "file") {
                val rawUri = File(uri.path!!)
                if (!rawUri.exists() || rawUri.isDirectory || isInAppDataDir(rawUri)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Canonical paths resolve symlinks and ".." before comparing. With dataDir /data/user/0/pkg,
     * /data/user/0/pkg/files/a.txt matches, but /data/user/0/pkg2/a.txt does not, because the
     * separator is appended to the prefix. If canonicalisation fails the file counts as inside,
     * which rejects the Uri.
     */
    private fun isInAppDataDir(file: File): Boolean {
        return try {
            val dataDir = File(context.applicationInfo.dataDir).canonicalPath
            val filePath = file.canonicalPath
            filePath == dataDir || filePath.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    private fun buildState(filePaths: List<String>): OpenFileViewModelState {
        if (filePaths.isEmpty()) {
            return OpenFileViewModelState.ErrorState(Error.ERROR_NO_VALID_FILE_PATH)
        }

        // Only a single path ending in lowercase ".tpm" takes the profile branch; a .tpm among
        // several files, or ".TPM", goes to the general branch.
        return if (filePaths.size == 1 && filePaths[0].endsWith(TPM_EXTENSION)) {

            val preferences = context.getSharedPreferences("fileAccessEnabledPreference", Context.MODE_PRIVATE)
            // A missing preference defaults to true, so file access stays on until explicitly
            // disabled.
            val fileAccessEnabled = preferences.getBoolean("enabled", true)

            if (fileAccessEnabled) {
                // The .tpm path is passed as the intent data.
                val tpmProfileIntent = Intent(context, HandleTPMActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    data = Uri.parse(filePaths[0])
                }
                OpenFileViewModelState.SuccessState(tpmProfileIntent)

            } else {
                // With file access disabled, a missing CCS account leads to setup; otherwise the
                // outcome depends on AccountHelper.
                if (!CCSAccountManager.getInstance().hasAccount(context)) {
                    OpenFileViewModelState.SuccessState(InitActivity.createIntent(context))
                } else {
                    if (AccountHelper(context).hasAccount()) {
                        // Account configured but file access is disabled
                        OpenFileViewModelState.ErrorState(Error.ERROR_NO_VALID_FILE_PATH)
                    } else {
                        OpenFileViewModelState.ErrorState(Error.ERROR_CCS_ACCOUNT_NOT_CONFIGURED)
                    }
                }
            }

        } else {
            val intent = getInitIntent()

            // The paths are stored before any account check, so they are saved even when an error
            // state follows; the HashSet collapses duplicates and drops order, and apply writes to
            // disk asynchronously.
            context.getSharedPreferences(
                OpenFileWithActivity.PREFERENCES_OPEN_IN, Context.MODE_PRIVATE
            )
                .edit()
                .putStringSet(OpenFileWithActivity.EXTRA_OPEN_IN, HashSet(filePaths))
                .apply()

            // A non-null intent means no CCS account: setup is offered only if AccountHelper
            // reports an account, otherwise the flow stops with the not-configured error.
            if (intent != null) {
                if (!AccountHelper(context).hasAccount()) {
                    Log.d(TAG, "device/profile is managed and unconfigured")
                    OpenFileViewModelState.ErrorState(Error.ERROR_CCS_ACCOUNT_NOT_CONFIGURED)
                } else {
                    OpenFileViewModelState.SuccessState(intent)
                }
            } else {
                val browsingActivityIntent = Intent(context, BrowsingActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                OpenFileViewModelState.SuccessState(browsingActivityIntent)
            }
        }
    }

    companion object {
        private const val TPM_EXTENSION = ".tpm"
        private const val TAG = "OpenFileViewModel"
    }
}

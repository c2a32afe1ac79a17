/*
 * Lets a ViewModel launch coroutines on itself as scope; every one of them shares a single job,
 * which is cancelled when the ViewModel is cleared.
 */
package com.vellevio.android.utilslibrary.concurrent

import androidx.lifecycle.ViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class ScopeViewModel : ViewModel(), CoroutineScope {
    private var job = Job()

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Each read builds a new context, but all share the one job, so after onCleared any further
     * launch is cancelled at once.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default
}

/*
 * Runs shared-project deletes off the main thread and publishes each outcome through LiveData,
 * skipping a request whose GUID is already being deleted. deleteProject records the GUID, calls
 * the repository on the IO dispatcher, posts a success or failure result on Main, then drops the
 * GUID.
 */
package com.vellevio.android.sharedprojects.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.vellevio.android.sharedprojects.repo.SharedProjectRepository
import com.vellevio.android.utilslibrary.concurrent.ScopeViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteSharedProjectViewModel(private val repository: SharedProjectRepository) : ScopeViewModel() {

    private val result = MutableLiveData<ProjectOperationResult>()
    fun getResult(): LiveData<ProjectOperationResult> = result

    private val deletingGuids = arrayListOf<String>()
    private fun isDeletingGuid(guid: String) = deletingGuids.contains(guid)

    fun deleteProject(sharedProjectGuid: String, force: Boolean): Job = launch {

        //already deleting this project, so don't start a second request for it
        if (isDeletingGuid(sharedProjectGuid)) {
            return@launch
        }

        try {
            deletingGuids.add(sharedProjectGuid)
            withContext(Dispatchers.IO) {
                repository.deleteProject(sharedProjectGuid, force)
            }
            // LiveData value may only be set on the main thread, hence this child launch on Main.
            launch(Dispatchers.Main) {
                result.value = ProjectOperationResult()
            }
        } catch (e: Exception) {
            launch(Dispatchers.Main) {
                result.value = ProjectOperationResult(result = false, exception = e)
            }
        }
        // Runs after both success and catch paths, so a failed delete can be retried.
        deletingGuids.remove(sharedProjectGuid)
    }
}

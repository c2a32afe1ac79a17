/*
 * Moves a shared project through the repository on the IO dispatcher and publishes each outcome to
 * observers as a ProjectOperationResult. moveProject puts the guid in a lock-guarded list, so
 * another call for the same guid returns at once. It then sets a success or caught-exception
 * result on the main dispatcher and frees the guid.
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

class MoveSharedProjectViewModel(
        private val repository: SharedProjectRepository
) : ScopeViewModel() {

    private val results: MutableLiveData<ProjectOperationResult> = MutableLiveData()
    private val movingGuids: MutableList<String> = mutableListOf()

    fun moveProject(sharedProjectGuid: String): Job = launch {

        // The check and the add run under one lock, so two calls for the same guid cannot both get
        // past it.
        synchronized(movingGuids) {
            if (isMoving(sharedProjectGuid)) {
                // return if this shared project is already being moved
                return@launch
            }

            movingGuids.add(sharedProjectGuid)
        }

        try {

            withContext(Dispatchers.IO) {
                repository.moveProject(sharedProjectGuid)
            }
            // LiveData.value may only be set on the main thread, hence the switch to Main.
            launch(Dispatchers.Main) {
                results.value = ProjectOperationResult()
            }
        } catch (e: Exception) {
            launch(Dispatchers.Main) {
                results.value = ProjectOperationResult(result = false, exception = e)
            }
        }

        synchronized(movingGuids) {
            movingGuids.remove(sharedProjectGuid)
        }
    }

    fun getResults(): LiveData<ProjectOperationResult> = results


    /**
     * Only called while holding the movingGuids lock.
     */
    private fun isMoving(sharedProjectGuid: String) =
            movingGuids.contains(sharedProjectGuid)
}

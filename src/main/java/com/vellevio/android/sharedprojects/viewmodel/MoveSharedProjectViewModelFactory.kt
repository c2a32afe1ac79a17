/*
 * Builds MoveSharedProjectViewModel with the given repository and ignores modelClass, so the
 * unchecked cast holds only when that class is requested.
 */
package com.vellevio.android.sharedprojects.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.vellevio.android.sharedprojects.repo.SharedProjectRepository

class MoveSharedProjectViewModelFactory(private val repository: SharedProjectRepository) :
        ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MoveSharedProjectViewModel(repository) as T
    }

}

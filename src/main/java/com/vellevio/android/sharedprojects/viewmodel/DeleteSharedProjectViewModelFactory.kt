/*
 * Lets a ViewModelProvider build DeleteSharedProjectViewModel with a given repository; create
 * ignores modelClass and returns that type through an unchecked cast.
 */
package com.vellevio.android.sharedprojects.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.vellevio.android.sharedprojects.repo.SharedProjectRepository

class DeleteSharedProjectViewModelFactory(private val repository: SharedProjectRepository) :
    ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DeleteSharedProjectViewModel(repository) as T
    }
}

/*
 * Outcome of a project operation: success by default, or false with the exception.
 */
package com.vellevio.android.sharedprojects.viewmodel

data class ProjectOperationResult(
        val result: Boolean = true,
        val exception: Exception? = null
)

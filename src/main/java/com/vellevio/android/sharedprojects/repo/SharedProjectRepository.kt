/*
 * Suspending contract for deleting or moving a shared project by GUID.
 */
package com.vellevio.android.sharedprojects.repo

interface SharedProjectRepository {
    suspend fun deleteProject(sharedProjectGuid: String, force: Boolean)

    suspend fun moveProject(sharedProjectGuid: String)
}

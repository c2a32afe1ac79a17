/*
 * Thrown when polling a busy project's state reports the delete failed.
 */
package com.vellevio.android.sharedprojects.exception

class DeleteProjectFailedException : Exception()

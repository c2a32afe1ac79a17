/*
 * Thrown when polling a busy project's state reports the move failed.
 */
package com.vellevio.android.sharedprojects.exception

class MoveProjectFailedException : Exception()

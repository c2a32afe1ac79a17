package com.vellevio.android.sharedprojects.repo

import android.content.Context

import com.vellevio.account.ccs.CCSAccountManager
import com.vellevio.android.httplibrary.exception.XCBStatusException
import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetStateRequester
import com.vellevio.android.httplibrary.request.sharedprojects.DeleteProjectRequester
import com.vellevio.android.httplibrary.request.sharedprojects.MoveProjectRequester
import com.vellevio.android.sharedprojects.exception.DeleteProjectFailedException
import com.vellevio.android.sharedprojects.exception.MoveProjectFailedException

import kotlinx.coroutines.delay

class SharedProjectRepositoryImpl(context: Context) : SharedProjectRepository {

    private val tokenCallback: ConfigurationTokenCallback = CCSAccountManager.getInstance()
    private val deleteProjectRequester = DeleteProjectRequester(context, tokenCallback)
    private val moveProjectRequester = MoveProjectRequester(context, tokenCallback)
    private val getStateRequester = GetStateRequester(context, tokenCallback)

    override suspend fun deleteProject(sharedProjectGuid: String, force: Boolean) {

        try {
            // force is sent as an int flag: true gives 1, false gives 0.
            deleteProjectRequester.deleteProject(sharedProjectGuid, if (force) 1 else 0)
            return
        } catch (xcbException: Exception) {

            // Only status 129 moves on to polling. Any other error, including exceptions that are
            // not XCBStatusException, is rethrown unchanged.
            if (xcbException is XCBStatusException && xcbException.statusCode == 129L) {
                //project is busy with another operation, wait before checking its current state
                delay(1000)
            } else {
                throw xcbException
            }
        }

        // only reached if the project was busy (status 129): check its current state in an endless loop
        // until the running operation has finished
        while (true) {
            // Polls once a second with no upper bound. A getState failure leaves the loop by
            // throwing, and cancelling the caller's coroutine ends the wait at delay.
            val status = getStateRequester.getState(sharedProjectGuid)
            // Any state other than 3 or 896 counts as finished, so an unknown state code also ends
            // the wait as a success.
            when (status.projectGetState.state) {
                3 -> {
                    //still running, just continue to wait
                    delay(1000)
                }
                896 -> {
                    // the delete operation failed
                    throw DeleteProjectFailedException()
                }
                else -> {
                    //current operation is successfully finished
                    return
                }
            }
        }
    }


    override suspend fun moveProject(sharedProjectGuid: String) {
        try {
            moveProjectRequester.moveProject(sharedProjectGuid)
            return
        } catch (xcbException: Exception) {

            if (xcbException is XCBStatusException && xcbException.statusCode == 129L) {
                //project is busy with another operation, wait before checking its current state
                delay(1000)
            } else {
                throw xcbException
            }
        }

        // only reached if the project was busy (status 129): check its current state in an endless loop
        // until the running operation has finished
        while (true) {
            val status = getStateRequester.getState(sharedProjectGuid)
            // Move uses different codes from delete: 1 means running and 895 means failed.
            when (status.projectGetState.state) {
                1 -> {
                    //still running, just continue to wait
                    delay(1000)
                }
                895 -> {
                    // the move operation failed
                    throw MoveProjectFailedException()
                }
                else -> {
                    //current operation is successfully finished
                    return
                }
            }
        }
    }
}

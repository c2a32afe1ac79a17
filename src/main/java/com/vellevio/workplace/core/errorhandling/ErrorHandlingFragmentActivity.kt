/*
 * Base activity that turns event-bus events, delivered on the main thread, into screens and
 * restarts. An ErrorEvent is posted to a Handler created in onCreate, which picks a dialog
 * fragment by the event's type and shows it. A NotificationEvent either triggers a reset or opens
 * the lock screen and restarts initialization, and the activity then finishes. An
 * AuthenticationEvent restarts initialization without a message. onCreate must run before any
 * ErrorEvent arrives, because the handler is only assigned there.
 */
package com.vellevio.workplace.core.errorhandling

import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.vellevio.account.errorhandling.SimpleErrorDialogFragment
import com.vellevio.android.httplibrary.exception.NotificationException
import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import com.vellevio.commons.errorhandling.AuthenticationEvent
import com.vellevio.commons.errorhandling.ErrorEvent
import com.vellevio.commons.notify.NotificationEvent
import com.vellevio.mobileprint.errorhandling.dialog.FinishActivityErrorDialogFragment
import com.vellevio.mobileprint.errorhandling.dialog.FinishAppErrorDialogFragment
import com.vellevio.mobileprint.errorhandling.dialog.RemoveTaskErrorDialogFragment
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.initialization.InitActivity
import com.vellevio.workplace.core.notify.NotifyLockScreenActivity
import com.vellevio.workplace.core.settings.reset.ResetHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class ErrorHandlingFragmentActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; onErrorEvent reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthenticationEvent(event: AuthenticationEvent) {
        restartWithoutMessage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning true marks each message as handled.
        handler = Handler(Handler.Callback { msg ->
            val event = msg.obj as ErrorEvent
            var dialogFragment: AbstractErrorDialogFragment? = null
            // Types 1 to 4 map to their dialogs; any other type leaves dialogFragment null, so
            // nothing is shown.
            when (event.type) {
                1 -> dialogFragment = SimpleErrorDialogFragment.newInstance(
                    getString(R.string.error_title),
                    event.message
                )
                2 -> dialogFragment =
                    FinishActivityErrorDialogFragment.newInstance(event.message)
                3 -> dialogFragment =
                    RemoveTaskErrorDialogFragment.newInstance(event.message)
                4 -> dialogFragment =
                    FinishAppErrorDialogFragment.newInstance(event.message)
            }

            dialogFragment?.show(supportFragmentManager, "errorDialog")
            true
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onErrorEvent(event: ErrorEvent) {
        // The dialog is shown from the handler's callback on a later pass of the main looper, not
        // inside this subscriber call.
        handler.sendMessage(handler.obtainMessage(0, event))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotificationEvent(event: NotificationEvent) {
        // Throws ClassCastException if the event carries any other exception type.
        val notificationException = event.exception as NotificationException
        val sourceId = notificationException.sourceId
        // Bit 1 is tested first, so sourceId 3 resets and never opens the lock screen. With
        // sourceId 4 neither branch runs, but the activity still finishes.
        if ((sourceId and 1L) == 1L) {
            ResetHelper.reset(this, sourceId, true)
        } else if ((sourceId and 2L) == 2L) {
            val intent = NotifyLockScreenActivity.createIntent(this, event.timestamp)
            startActivity(intent)

            // restart the initialization with the logout message
            restartInitialization(event.text)
        }
        finish()
    }

    /**
     * Starts InitActivity with logout set to true, then ends the whole task rather than only this
     * activity.
     */
    private fun restartInitialization(logoutMessage: String?) {
        val intent = InitActivity.createIntent(this, true, logoutMessage)
        startActivity(intent)
        // finish all activities of this task
        finishAndRemoveTask()
    }

    /**
     * Protected so subclasses can call it; InitActivity uses it for NoConfigurationException.
     */
    protected fun restartWithoutMessage() {
        restartInitialization(null)
    }
}

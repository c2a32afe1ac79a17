/*
 * Error dialog whose positive button dismisses itself and then ends the hosting activity's whole
 * task. newInstance stores the message in the arguments under "keyMessage".
 */
package com.vellevio.mobileprint.errorhandling.dialog

import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import androidx.core.os.bundleOf

/**
 *  A simple error dialog fragment
 */
class RemoveTaskErrorDialogFragment : AbstractErrorDialogFragment() {

    override fun onPositiveClick() {
        dismiss()
        // Finishes every activity in this task and removes the task from the recent apps list, not
        // just the current activity.
        activity!!.finishAndRemoveTask()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "RemoveTaskErrorDialogFragment"

        fun newInstance(message: String): RemoveTaskErrorDialogFragment {
            val fragment = RemoveTaskErrorDialogFragment()

            val args = bundleOf(
                    "keyMessage" to message
            )

            fragment.arguments = args
            return fragment
        }
    }
}

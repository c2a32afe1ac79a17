/*
 * Error dialog whose positive button dismisses itself, starts FinishApplicationActivity and then
 * finishes and removes the current task. newInstance stores the message in the arguments under
 * "keyMessage".
 */
package com.vellevio.mobileprint.errorhandling.dialog

import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import com.vellevio.android.utilslibrary.errorhandling.FinishApplicationActivity
import androidx.core.os.bundleOf

class FinishAppErrorDialogFragment: AbstractErrorDialogFragment() {

    override fun onPositiveClick() {
        dismiss()
        // finish the app via FinishApplicationActivity and close this task
        val ctx = activity!!.applicationContext
        startActivity(FinishApplicationActivity.createIntent(ctx))
        // The activity is started before the task is removed, while the fragment still has an
        // activity to reach.
        activity!!.finishAndRemoveTask()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The tag string differs from the class name, so fragment lookups by tag must use this
         * constant.
         */
        const val TAG = "FinishErrorDialogFragment"

        fun newInstance(message: String): FinishAppErrorDialogFragment {
            return FinishAppErrorDialogFragment().also {
                it.arguments = bundleOf(
                        "keyMessage" to message
                )
            }
        }
    }

}

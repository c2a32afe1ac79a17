/*
 * Error dialog whose positive button dismisses the dialog and then finishes the hosting activity.
 * newInstance stores the message in the arguments under "keyMessage".
 */
package com.vellevio.mobileprint.errorhandling.dialog

import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import androidx.core.os.bundleOf

/**
 *  Error dialog fragment which finishes the current activity
 */
class FinishActivityErrorDialogFragment : AbstractErrorDialogFragment() {

    override fun onPositiveClick() {
        dismiss()
        // The safe call skips finish when the fragment no longer has an activity, instead of
        // throwing.
        activity?.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "FinishActivityErrorDialogFragment"

        fun newInstance(message: String): FinishActivityErrorDialogFragment {
            val fragment = FinishActivityErrorDialogFragment()

            val args = bundleOf(
                    "keyMessage" to message
            )

            fragment.arguments = args
            return fragment
        }
    }
}

package com.vellevio.mobileprint.errorhandling.dialog

import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import org.jetbrains.anko.bundleOf

/**
 *  A simple error dialog fragment
 */
class RemoveTaskErrorDialogFragment : AbstractErrorDialogFragment() {

    override fun onConfirm() {
        dismiss()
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

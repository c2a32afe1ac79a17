/*
 * Shows an error dialog whose title is read from the fragment arguments and which is dismissed by
 * the positive button; newInstance packs the title and message into those arguments.
 */
package com.vellevio.account.errorhandling

import com.vellevio.android.utilslibrary.errorhandling.AbstractErrorDialogFragment
import androidx.core.os.bundleOf

class SimpleErrorDialogFragment : AbstractErrorDialogFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val title: String
        get() {
            // Throws if the fragment was not built through newInstance, since both the arguments
            // and the title entry are force-unwrapped.
            return arguments!!.getString("keyTitle")!!
        }

    override fun onPositiveClick() {
        dismiss()
    }

    companion object {
        const val TAG = "LoginErrorDialogFragment"

        fun newInstance(title: String, message: String): SimpleErrorDialogFragment {
            val fragment = SimpleErrorDialogFragment()
            fragment.arguments = bundleOf(
                    Pair("keyTitle", title),
                    Pair("keyMessage", message))
            return fragment
        }
    }
}

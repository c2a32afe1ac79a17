/*
 * Base for error dialogs that show a title and a message taken from the fragment arguments, with a
 * single OK button that hands off to the subclass's onPositiveClick. Callers must put the texts
 * under KEY_TITLE and KEY_MESSAGE before calling show. show adds nothing if a fragment with that
 * tag is already present.
 */
package com.vellevio.android.utilslibrary.errorhandling

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vellevio.android.utilslibrary.R

abstract class AbstractErrorDialogFragment : DialogFragment() {
    abstract fun onPositiveClick()

    /**
     * Uses the library's error title when no title argument was stored; the !! throws if no
     * arguments were set at all.
     */
    open val title: String
        get() = arguments!!.getString(KEY_TITLE, getString(R.string.error_title))


    override fun show(manager: FragmentManager, tag: String?) {
        // show the dialog only if no fragment with this tag has been added yet
        if (manager?.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(
            requireContext(),
            R.style.Cortado_Material_Light_Dialog_Alert
        )
        builder.setTitle(title)
        builder.setMessage(arguments!!.getString(KEY_MESSAGE))
        builder.setPositiveButton(getText(R.string.app_ok)) { _, _ -> onPositiveClick() }
        val dialog = builder.create()
        // This blocks only taps outside the dialog; the back button can still dismiss it without
        // calling onPositiveClick.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    companion object {
        const val KEY_TITLE = "keyTitle"
        const val KEY_MESSAGE = "keyMessage"
    }
}

/*
 * Shows a modal progress dialog while a view model moves a shared project to prepare it for
 * external users, and then reports the outcome to the target fragment. The call order is:
 * newInstance sets the GUID, onCreateDialog restores it and builds the animated view,
 * onActivityCreated creates the view model and observes it, and onStart calls moveProject. The
 * observer passes RESULT_OK on success. On failure it passes RESULT_CANCELED with the exception in
 * the data Intent, then dismisses.
 */
package com.vellevio.android.sharedprojects

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.vellevio.android.sharedprojects.repo.SharedProjectRepositoryImpl
import com.vellevio.android.sharedprojects.viewmodel.MoveSharedProjectViewModel
import com.vellevio.android.sharedprojects.viewmodel.MoveSharedProjectViewModelFactory
import com.vellevio.android.sharedprojects.viewmodel.ProjectOperationResult
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog

class SharedProjectMoveBlockingDialogFragment : DialogFragment() {


    /**
     * This is set by newInstance or restored from saved state. It must be set before onStart, or
     * the lateinit throws.
     */
    lateinit var sharedProjectGuid: String
    private lateinit var viewModel: MoveSharedProjectViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val applicationContext = activity!!.applicationContext

        val repository = SharedProjectRepositoryImpl(applicationContext)

        // The view model is scoped to this fragment, and its factory supplies a repository built
        // on the application context.
        viewModel = ViewModelProviders.of(this, MoveSharedProjectViewModelFactory(repository)).get(MoveSharedProjectViewModel::class.java)
        viewModel.getResults().observe(this, Observer<ProjectOperationResult> { result ->
            if (result!!.result) {
                // The caller must have called setTargetFragment, or the !! throws.
                targetFragment!!.onActivityResult(targetRequestCode, RESULT_OK, null)
                dismiss()
            } else {
                // The failure branch assumes the result carries an exception. A null exception
                // here would throw.
                result.exception!!.printStackTrace()
                val intent = Intent().apply {
                    // The exception travels as an extra under exceptionExtraKey, so the target can
                    // read it from the data Intent.
                    putExtra(exceptionExtraKey, result.exception)
                }
                targetFragment!!.onActivityResult(targetRequestCode, RESULT_CANCELED, intent)
                dismiss()
            }

        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The GUID is not stored in the arguments, so this is how it survives recreation.
        outState.putString(KEY_SHARED_PROJECT, sharedProjectGuid)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.sp_dlg_shared_project_blocking, null)
        val builder = StyleableAlertDialog(activity, 0)
        builder.setView(view)

        if (savedInstanceState != null) {
            // The GUID must be restored here, before onStart reads it.
            sharedProjectGuid = savedInstanceState.getString(KEY_SHARED_PROJECT)!!
        }

        val textView = view.findViewById<TextView>(R.id.tv_sp_dlg_delete_project_info_text)!!
        textView.text = getString(R.string.sp_label_manage_project_prepare_project_for_external_users)

        val imageView = view.findViewById<ImageView>(R.id.progress_animation)!!
        imageView.setBackgroundResource(R.drawable.blocking_screen_progress_animation)
        // The background must be an AnimationDrawable, or this cast throws.
        val frameAnimation = imageView.background as AnimationDrawable
        frameAnimation.start()

        return builder
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so a restarted fragment calls moveProject again.
        viewModel.moveProject(sharedProjectGuid)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val KEY_SHARED_PROJECT = "keySharedProject"

        const val REQUEST_CODE_MOVE = 0x2281

        private var EXTRA_SERIALIZABLE_EXCEPTION = "extraSerializableException"

        /**
         * Callers use this public getter to read the extra from the data Intent, and the key
         * itself stays private.
         */
        val exceptionExtraKey: String
            get() = Companion.EXTRA_SERIALIZABLE_EXCEPTION

        val TAG: String = GenericUtils.getClassSimpleName(SharedProjectMoveBlockingDialogFragment::class.java)!!

        fun newInstance(projectGuid: String): SharedProjectMoveBlockingDialogFragment = SharedProjectMoveBlockingDialogFragment().apply {
            this.sharedProjectGuid = projectGuid
        }
    }
}

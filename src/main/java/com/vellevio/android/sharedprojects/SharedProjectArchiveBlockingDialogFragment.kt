/*
 * Shows a modal progress dialog while a view model closes a shared project, with or without a
 * backup, and then reports the outcome to the target fragment. newInstance sets the project GUID
 * and backup flag directly on the instance. onCreateDialog restores them from saved state and
 * builds the view, and onActivityCreated creates the view model and observes its result. onStart
 * then starts the close. On a result, the observer calls the target's onActivityResult with
 * RESULT_OK or RESULT_CANCELED and dismisses the dialog.
 */
package com.vellevio.android.sharedprojects

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.vellevio.android.sharedprojects.repo.SharedProjectRepositoryImpl
import com.vellevio.android.sharedprojects.viewmodel.DeleteSharedProjectViewModel
import com.vellevio.android.sharedprojects.viewmodel.DeleteSharedProjectViewModelFactory
import com.vellevio.android.sharedprojects.viewmodel.ProjectOperationResult
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.browsing.dialog.StyleableAlertDialog
import com.vellevio.workplace.core.errorhandling.FeedbackToast

/**
 * [SharedProjectArchiveBlockingDialogFragment] is a blocking dialog which performs the ProjectClosing with or without createBackup
 * In detail it shows a dialog with a progress animation and tries to close the project with or without creating a backup
 * after this call is finished it returns the completion event to the caller
 *
 * Usage:
 * <pre>
   <code>
   private val SP_DELETE_FRAGMENT_TAG = "spDeleteDialog"
   private val REQUEST_CODE_SHARED_PROJECT_ARCHIVE_BLOCK = 1

   val dlg = SharedProjectArchiveBlockingDialogFragment.newInstance(sharedProjectGuid, backUp)

   dlg.setTargetFragment(this, REQUEST_CODE_SHARED_PROJECT_ARCHIVE_BLOCK)
   dlg.show(fragmentManager, SP_DELETE_FRAGMENT_TAG)
   </code>
   </pre>
 *
 */
class SharedProjectArchiveBlockingDialogFragment : DialogFragment() {

    /**
     * This must be set by newInstance or restored in onCreateDialog before onStart runs, or
     * reading the lateinit throws.
     */
    lateinit var sharedProjectGuid: String
    var backUp: Boolean = false
    /**
     * onStart relies on onActivityCreated having assigned this already.
     */
    private lateinit var viewModel: DeleteSharedProjectViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val applicationContext = activity!!.applicationContext

        val repository = SharedProjectRepositoryImpl(applicationContext)

        // Scoping to this fragment keeps the same view model across configuration changes. The
        // factory injects a repository built on the application context, so it does not hold the
        // activity.
        viewModel = ViewModelProviders.of(this, DeleteSharedProjectViewModelFactory(repository)).get(DeleteSharedProjectViewModel::class.java)
        // Results arrive only while this fragment is at least started, because the observer is
        // bound to its lifecycle.
        viewModel.getResult().observe(this, Observer<ProjectOperationResult> { result ->
            if (result!!.result) {
                FeedbackToast.show(
                    activity,
                    true,
                    (getString(R.string.sp_project_close_success))
                )
                // The caller must have called setTargetFragment, or the !! throws. No data Intent
                // is sent on success.
                targetFragment!!.onActivityResult(targetRequestCode, RESULT_OK, null)
                dismiss()
            } else {
                // The exception is only printed, and the caller receives RESULT_CANCELED with no
                // details.
                result.exception!!.printStackTrace()
                targetFragment!!.onActivityResult(targetRequestCode, RESULT_CANCELED, null)
                dismiss()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Neither field is stored in the fragment arguments, so this saved state is the only way
        // they survive recreation.
        outState.putBoolean(KEY_BACK_UP, backUp)
        outState.putString(KEY_SHARED_PROJECT, sharedProjectGuid)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.sp_dlg_shared_project_blocking, null)
        val builder = StyleableAlertDialog(activity, 0)
        builder.setView(view)

        // The fields must be restored here, before backUp picks the label text below.
        if (savedInstanceState != null) {
            backUp = savedInstanceState.getBoolean(KEY_BACK_UP, false)
            sharedProjectGuid = savedInstanceState.getString(KEY_SHARED_PROJECT)!!
        }

        val textView = view.findViewById<TextView>(R.id.tv_sp_dlg_delete_project_info_text)!!
        textView.text = when (backUp) {
            true -> {
                getString(R.string.sp_label_manage_project_close_project_and_backup)
            }
            false -> {
                getString(R.string.sp_label_manage_project_close_project)
            }
        }

        val imageView = view.findViewById<ImageView>(R.id.progress_animation)!!
        imageView.setBackgroundResource(R.drawable.blocking_screen_progress_animation)
        val frameAnimation = imageView.background as AnimationDrawable
        // The animation frames come from the background drawable, which must be an
        // AnimationDrawable or the cast throws.
        frameAnimation.start()

        return builder
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the close request is issued again each time the fragment
        // restarts.
        viewModel.deleteProject(sharedProjectGuid, backUp)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val REQUEST_CODE_ARCHIVE = 0xf08c

        private const val KEY_SHARED_PROJECT = "keySharedProject"
        private const val KEY_BACK_UP = "keyBackUp"

        val TAG: String = GenericUtils.getClassSimpleName(SharedProjectArchiveBlockingDialogFragment::class.java)!!

        /**
         * The values are set as properties and not as arguments, so onSaveInstanceState must
         * preserve them.
         */
        fun newInstance(projectGuid: String, backUp: Boolean): SharedProjectArchiveBlockingDialogFragment = SharedProjectArchiveBlockingDialogFragment().apply {
            this.sharedProjectGuid = projectGuid
            this.backUp = backUp
        }
    }
}

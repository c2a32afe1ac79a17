/*
 * Hosts the open-in flow: shows a progress screen, registers an observer on the view model's
 * stateEvent and then hands the launching intent to openFile. A SuccessState starts its intent and
 * finishes; an ErrorState shows a short toast for its reason and finishes, so every outcome closes
 * this activity.
 */
package com.vellevio.workplace.core.openin

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.openin.OpenFileViewModel.OpenFileViewModelState
import org.koin.androidx.viewmodel.ext.android.viewModel

class OpenFileWithActivity : AppCompatActivity() {

    private val viewModel: OpenFileViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.progress_info_activity)

        findViewById<TextView>(R.id.infoText)!!.setText(R.string.opi_opening_file)

        // The observer is registered before openFile runs so the emitted state has a subscriber.
        viewModel.stateEvent.observe(this) { state ->
            when (state) {
                is OpenFileViewModelState.SuccessState -> {
                    startActivity(state.intent)
                    finish()
                }

                is OpenFileViewModelState.ErrorState -> {
                    showError(state.error)

                }
            }
        }

        viewModel.openFile(intent)
    }

    private fun showError(error: com.vellevio.workplace.core.openin.OpenFileViewModel.Error) {
        when (error) {

            OpenFileViewModel.Error.ERROR_CCS_ACCOUNT_NOT_CONFIGURED -> {
                Toast.makeText(this, R.string.opi_provisioning_not_complete, Toast.LENGTH_SHORT).show()
                finish()
            }

            OpenFileViewModel.Error.ERROR_NO_VALID_FILE_PATH -> {
                Toast.makeText(this, R.string.opi_error_no_path, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Shared-preferences file name and key under which OpenFileViewModel stores the incoming paths
     * as a string set.
     */
    companion object {
        const val PREFERENCES_OPEN_IN = "preferencesOpenIn"
        const val EXTRA_OPEN_IN = "extraOpenIn"
    }
}

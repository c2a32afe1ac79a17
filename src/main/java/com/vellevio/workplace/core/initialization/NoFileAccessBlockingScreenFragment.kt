/*
 * Shows the no-file-access blocking layout and waits for managed restrictions to arrive. While the
 * fragment is resumed, a receiver listens for application restriction changes. Once the restricted
 * configuration has any value, the receiver starts InitActivity and finishes the hosting activity,
 * so initialization runs again with the new configuration.
 */
package com.vellevio.workplace.core.initialization

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.android.utilslibrary.generic.VersionUtils
import com.vellevio.workplace.core.R
import com.vellevio.workplace.core.configuration.WorkplaceConfigurationHelper

class NoFileAccessBlockingScreenFragment : Fragment() {

    private val tag = GenericUtils.getClassSimpleName(NoFileAccessBlockingScreenFragment::class.java)

    private val restrictionReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val configurationHelper = WorkplaceConfigurationHelper(context)
            val configuration = configurationHelper.restrictedConfiguration
            // A change that leaves the restrictions absent or empty keeps the blocking screen
            // shown.
            if (configuration == null || !configuration.hasAnyValue()) {
                return
            }

            val activity = activity
            activity?.startActivity(InitActivity.createIntent(context))
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ini_no_file_access_blocking, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //footer text depends on whether the app runs as profile owner
        val tvFooter: TextView = requireView().findViewById(R.id.tv_block_footer)!!
        tvFooter.text = getString(if (VersionUtils.isProfileOwner(activity)) {
            R.string.ini_no_file_access_profile
        }
        else {
            R.string.ini_no_file_access_device
        })

    }

    /**
     * Unregistered in onPause to match the registration in onResume, so the receiver listens only
     * while the fragment is in the foreground and each registration is removed once.
     */
    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(restrictionReceiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        activity?.registerReceiver(restrictionReceiver, intentFilter)
    }
}

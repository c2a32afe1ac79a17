package com.vellevio.android.utilslibrary.errorhandling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * This activity is launched to get rid of the activity hierarchy: it finishes
 * right away and removes its whole task.
 */
class FinishApplicationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }

    companion object {
        /**
         * NEW_TASK with CLEAR_TASK clears the target task before this activity starts, so
         * finishing it leaves no activities behind; EXCLUDE_FROM_RECENTS keeps it out of recents.
         */
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, FinishApplicationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }
    }
}

/*
 * Shows a blocking screen that hosts NoFileAccessBlockingScreenFragment under a colored action
 * bar. createIntent combines NEW_TASK with CLEAR_TASK, so starting it from any context, including
 * one that is not an activity, replaces the app's existing task with this screen alone.
 */
package com.vellevio.workplace.core.initialization

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import com.vellevio.account.login.InfoDrawerActivity
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.vellevio.workplace.core.R

class NoFileAccessBlockingScreenActivity : InfoDrawerActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, NoFileAccessBlockingScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return intent
        }
    }

    private val tag = GenericUtils.getClassSimpleName(NoFileAccessBlockingScreenActivity::class.java)

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getColor with a theme argument exists only from API M, so below that the single-argument
        // call is used.
        val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ColorDrawable(resources.getColor(R.color.brw_ab, null))
        } else {
            ColorDrawable(resources.getColor(R.color.brw_ab))
        }

        supportActionBar?.setBackgroundDrawable(drawable)

        // Adds the fragment into fragment_container in a new transaction on each onCreate.
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, NoFileAccessBlockingScreenFragment())
                .commit()
    }
}

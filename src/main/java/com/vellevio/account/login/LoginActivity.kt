/*
 * Adds a LoginFragment to the fragment container, on top of the drawer screen that
 * InfoDrawerActivity's onCreate builds.
 */
package com.vellevio.account.login

import android.os.Bundle
import com.vellevio.account.R

class LoginActivity : InfoDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, LoginFragment())
                .commit()
    }

}

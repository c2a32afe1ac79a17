package com.vellevio.account.login

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.vellevio.account.R
import com.vellevio.android.utilslibrary.generic.CortadoUtils
import com.vellevio.android.utilslibrary.generic.GenericUtils
import com.google.android.material.navigation.NavigationView

open class InfoDrawerActivity:
        AppCompatActivity(),
        LoaderManager.LoaderCallbacks<Intent> {

    private lateinit var drawerToggle: ActionBarDrawerToggle

    private fun setupDrawerToggle() {
        supportActionBar?.setTitle("")
        // The two string resources serve as the accessibility descriptions for the open and close
        // states; the !! make a layout without drawer or toolbar fail here.
        drawerToggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawer)!!,
                findViewById<Toolbar>(R.id.toolbar)!!,
                R.string.app_ok,
                R.string.app_close)

        // Without this listener the toggle's icon would not follow the drawer as it slides.
        findViewById<DrawerLayout>(R.id.drawer)!!.addDrawerListener(drawerToggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupCopyrightText() {
        // Both texts sit in action views of drawer menu items, so each is reached through its menu
        // item.
        val copyrightTextView =
                findViewById<NavigationView>(R.id.navigation)!!
                        .menu
                        .findItem(R.id.navigation_copyright)
                        .actionView!!
                        .findViewById<TextView>(R.id.copyright_text)!!
        copyrightTextView.text = getString(R.string.copyright, getString(R.string.year))

        val versionTextView =
                findViewById<NavigationView>(R.id.navigation)!!
                        .menu
                        .findItem(R.id.navigation_copyright_version)
                        .actionView!!
                        .findViewById<TextView>(R.id.copyright_version)!!
        versionTextView.text = GenericUtils.getVersionInfo(this)
    }

    private fun setupNavigationListener() {
        findViewById<NavigationView>(R.id.navigation)!!.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.navigation_about -> CortadoUtils.openUrl(this@InfoDrawerActivity, getString(R.string.link_about))
                    // Because onLoadFinished destroys the loader with this same id, each tap
                    // builds a fresh loader instead of reusing an earlier result.
                    R.id.navigation_data_protection -> supportLoaderManager.initLoader(1114618, null, this@InfoDrawerActivity)
                    R.id.navigation_imprint -> CortadoUtils.openUrl(this@InfoDrawerActivity, getString(R.string.link_imprint))
                    R.id.navigation_help -> CortadoUtils.openUrl(this@InfoDrawerActivity, getString(R.string.link_help))
                }

                // The drawer closes after every tap, also for items not matched above.
                findViewById<DrawerLayout>(R.id.drawer)!!.closeDrawers()


                // Returning false keeps the tapped item from being shown as selected.
                return false
            }
        })

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_info_drawer)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The layout and action bar must be in place first, since these calls look up views and
        // use supportActionBar.
        setupDrawerToggle()
        setupNavigationListener()
        setupCopyrightText()
    }

    /**
     * The id and args are ignored, and the loader gets the application context rather than the
     * activity.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Intent> {
        val dataProtectionUrlString = getString(R.string.link_data_protection)
        return ResolveRedirectLoader(applicationContext, dataProtectionUrlString)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes taps on the home icon by opening or closing the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)


    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after state restore so the icon matches whether the drawer was left open.
        drawerToggle.syncState()
    }

    override fun onLoadFinished(loader: Loader<Intent?>, data: Intent?) {
        // Destroying the loader first lets a later tap start over; the URL is read under
        // LegacyResolveRedirectLoader's EXTRA_URL key, and a null result throws at data!!.
        if (loader is ResolveRedirectLoader) {
            supportLoaderManager.destroyLoader(1114618)
            CortadoUtils.openUrl(this, data!!.getStringExtra(LegacyResolveRedirectLoader.EXTRA_URL))
        }
    }

    override fun onLoaderReset(loader: Loader<Intent?>) {
    }


}

/*
 * Pairs a view that shows progress and file paths with a presenter that takes an incoming intent
 * to open.
 */
package com.vellevio.commons.openin

import android.content.Intent
import com.vellevio.commons.mvp.BasePresenter
import com.vellevio.commons.mvp.BaseView

interface OpenWithContract {

    interface View : BaseView {

        fun showFiles(list: List<String>)

        fun showProgress()
    }

    interface Presenter : BasePresenter<View> {

        fun openWith(intent: Intent)
    }
}

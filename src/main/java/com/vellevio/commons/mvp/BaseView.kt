package com.vellevio.commons.mvp

import android.content.Context

/**
 * Base view interface for presenter-view communication.
 */
interface BaseView {

    /**
     * Lets presenters reach a Context without holding an Android component type.
     */
    val context: Context

}

package com.vellevio.commons.mvp

interface BasePresenter<V : BaseView> {

    /**
     * Detaches the presenter from the corresponding view.
     */
    fun detachView()

    /**
     * Binds the view the presenter will call back into.
     */
    fun attachView(view: V)
}

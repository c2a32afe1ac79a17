package com.vellevio.commons.mvp

/**
 * A presenter that can also hand out and restore its view's state.
 */
interface BaseStatefulPresenter<V : BaseView, S : BaseState> : BasePresenter<V> {

    /**
     * Attaches view and current view state to the presenter.
     */
    fun attachViewWithState(view: V, state: S)

    /**
     * Returns current view state.
     */
    fun getState(): S
}

package com.vellevio.commons.mvp

/**
 * Marker interface for View state.
 * Extends this interface for particular view state.
 */
interface BaseState

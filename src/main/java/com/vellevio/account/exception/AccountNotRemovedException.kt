/*
 * An exception without message or cause, thrown when removing an account fails.
 */
package com.vellevio.account.exception

class AccountNotRemovedException : Exception()

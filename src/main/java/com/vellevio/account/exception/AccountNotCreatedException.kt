/*
 * An exception without message or cause, thrown when adding an account fails.
 */
package com.vellevio.account.exception

class AccountNotCreatedException : Exception()

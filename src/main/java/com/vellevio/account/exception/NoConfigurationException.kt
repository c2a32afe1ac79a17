/*
 * An exception type with no message or cause of its own.
 */
package com.vellevio.account.exception

class NoConfigurationException : Exception()

/*
 * Pairs an integer type, such as the TYPE_ constants, with a message.
 */
package com.vellevio.commons.errorhandling

class ErrorEvent(val type: Int, val message: String) {

    companion object {
        const val TYPE_1 = 1
        const val TYPE_2 = 2
        const val TYPE_3 = 3
        const val TYPE_4 = 4
    }
}

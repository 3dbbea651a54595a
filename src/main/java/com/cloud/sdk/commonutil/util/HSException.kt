/*
 * Exception that carries an integer error code alongside its message; only the two-argument
 * constructor copies the message into description.
 */
package com.cloud.sdk.commonutil.util

class HSException : Exception {
    var errorCode: Int
    var description: String

    constructor(errorCode: Int, desc: String) : super(desc) {
        this.errorCode = errorCode
        description = desc
    }

    // The cause-taking variant leaves the description empty.
    constructor(errorCode: Int, s: String?, e: Throwable?) : super(s) {
        description = ""
        this.errorCode = errorCode
        // The cause is attached after construction because super(s) takes no cause argument.
        initCause(e)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}

package com.garmevex.dictate.rules.domain.helper

object LoggerDelegate {
    /** Set by the application to log errors that the code catches. */
    var emitter: ((Throwable) -> Unit)? = null
}

package com.garmevex.dictate.rules.domain.model

/** An error as the server sends it; 600 to 602 are the app's own: unknown, no internet, time-out. */
data class ErrorMessage(val code: Int, val message: String)

package com.garmevex.dictate.rules.domain.request

import android.content.Context
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.model.User

/**
 * The signed-in session and its user, shared by every presenter. The token is the sign-in
 * stand-in's: sign-in is not part of this build. The server's base URL is a setting: the
 * "dictate.server" system property, else the server_url string.
 */
class Session(private val context: Context) {
    val token: String get() = context.getString(R.string.session_token)

    val baseUrl: String get() = System.getProperty("dictate.server") ?: context.getString(R.string.server_url)

    var user: User? = null
}

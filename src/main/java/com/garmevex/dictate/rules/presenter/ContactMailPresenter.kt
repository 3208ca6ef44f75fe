/*
 * Sends a new contact email address to the settings endpoint, stores the returned user in the
 * shared Session and tells the attached view whether it worked. The address is remembered before
 * sending so retry can resend it after an error.
 */
package com.garmevex.dictate.rules.presenter

import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.request.ApiCalls
import com.garmevex.dictate.rules.domain.request.Session
import com.garmevex.dictate.rules.domain.request.send
import javax.inject.Inject

class ContactMailPresenter @Inject constructor(private val api: ApiCalls, private val session: Session) {

    interface ContactMailView {
        fun onUserContactMailSaved()
        fun onUserContactMailUpdateError(errorMessage: ErrorMessage)
    }

    private var view: ContactMailView? = null
    private var lastContactMail: String? = null

    fun attachView(view: ContactMailView) {
        this.view = view
    }

    fun updateContactMail(contactMail: String) {
        lastContactMail = contactMail
        // The view is read when the answer arrives, so a view attached in the meantime gets the
        // result.
        api.updateSettings(mapOf("contactEmailAddress" to contactMail)).send({ view?.onUserContactMailUpdateError(it) }) { user ->
            session.user = user
            view?.onUserContactMailSaved()
        }
    }

    /** Sends the last address again. */
    fun retry() {
        lastContactMail?.let { updateContactMail(it) }
    }
}

/*
 * Wraps presenter.retry as a no-argument function, so it can be passed as a retry action.
 */
package com.garmevex.dictate.ui.fragment

import com.garmevex.dictate.rules.presenter.ContactMailPresenter

class ContactMailRetry(private val presenter: ContactMailPresenter) : () -> Unit {
    override fun invoke() = presenter.retry()
}

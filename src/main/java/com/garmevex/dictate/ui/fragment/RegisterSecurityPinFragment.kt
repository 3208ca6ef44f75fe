/*
 * Sets or removes the user's security PIN on the server. Both buttons go through send. On success
 * send stores the returned user in the session and posts the result under TAG: false after a save,
 * true after a removal. On failure it shows the server's message in a dialog.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.navigation.setResult
import com.garmevex.dictate.di.component.DaggerSettingsComponent
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.User
import com.garmevex.dictate.rules.domain.request.ApiCalls
import com.garmevex.dictate.rules.domain.request.Session
import com.garmevex.dictate.rules.domain.request.send
import javax.inject.Inject
import retrofit2.Call

/** Registers the security PIN on the server, or removes it; the result says whether it was removed. */
class RegisterSecurityPinFragment : BaseFragment() {

    @Inject
    lateinit var api: ApiCalls

    @Inject
    lateinit var session: Session

    override fun getLayoutResId(): Int = R.layout.fragment_register_security_pin

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so api and session are set before any later
        // callback uses them.
        DaggerSettingsComponent.builder().appComponent(dictateApplication().appComponent).build().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pinEditText = view.findViewById<EditText>(R.id.pinEditText)
        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            val pin = pinEditText.text.toString()
            // A blank PIN sends nothing. Otherwise the text goes as typed, under the "pin" key.
            if (pin.isNotBlank()) send(api.setSecurityPin(mapOf("pin" to pin)), false)
        }
        view.findViewById<Button>(R.id.removePinButton).setOnClickListener {
            send(api.removeSecurityPin(), true)
        }
    }

    private fun send(call: Call<User>, removed: Boolean) {
        // The reply may come after the screen is gone. session.user is updated either way, but the
        // screen is touched only while isAdded.
        call.send({ showError(it) }) { user ->
            session.user = user
            if (isAdded) setResult(TAG, removed)
        }
    }

    /**
     * The dialog is titled with the security_pin string and shows the error's message text.
     */
    private fun showError(errorMessage: ErrorMessage) {
        if (isAdded) navigator().showMessage(getString(R.string.security_pin), errorMessage.message)
    }

    companion object {
        val TAG: String = RegisterSecurityPinFragment::class.java.name
    }
}

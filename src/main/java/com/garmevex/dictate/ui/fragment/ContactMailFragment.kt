/*
 * Lets the user edit the contact e-mail and returns the typed text as this screen's result under
 * TAG.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.navigation.setResult

/** Edits the contact e-mail; saving hands the text to the settings screen. */
class ContactMailFragment : BaseFragment() {

    override fun getLayoutResId(): Int = R.layout.fragment_contact_mail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editText = view.findViewById<EditText>(R.id.contactMailEditText)
        // The argument is applied only on first creation. After recreation the EditText keeps the
        // text the user was typing.
        if (savedInstanceState == null) editText.setText(arguments?.getString("contactMail"))
        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            // The text is sent as typed, even when empty; the receiving screen reads it under the
            // same TAG.
            setResult(TAG, editText.text.toString())
        }
    }

    companion object {
        val TAG: String = ContactMailFragment::class.java.name
    }
}

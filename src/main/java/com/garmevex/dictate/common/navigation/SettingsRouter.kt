package com.garmevex.dictate.common.navigation

import android.graphics.Bitmap
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ui.fragment.ContactMailFragment
import com.garmevex.dictate.ui.fragment.RegisterSecurityPinFragment
import com.garmevex.dictate.ui.fragment.SignatureFragment

/**
 * Opens the settings sub-screens. Each one stores its result under its TAG on the settings
 * entry; the observer hears it while the sub-screen is shown, so it can close it.
 */
class SettingsRouter {

    private var fragment: Fragment? = null

    fun attach(fragment: Fragment) {
        this.fragment = fragment
    }

    fun showContactMail(contactMail: String?, fragment: Fragment, observer: Observer<String?>) =
        show(fragment, R.id.contactMailFragment, ContactMailFragment.TAG, observer, contactMail)

    fun showSignature(fragment: Fragment, observer: Observer<Bitmap?>) =
        show(fragment, R.id.signatureFragment, SignatureFragment.TAG, observer)

    fun showSecurityPin(fragment: Fragment, observer: Observer<Boolean>) =
        show(fragment, R.id.registerSecurityPinFragment, RegisterSecurityPinFragment.TAG, observer)

    private fun <T> show(fragment: Fragment, destinationId: Int, tag: String, observer: Observer<T>, contactMail: String? = null) {
        val navController = (this.fragment ?: fragment).findNavController()
        val results = navController.currentBackStackEntry?.savedStateHandle ?: return
        // An earlier result would be heard at once and close the new screen.
        results.remove<T>(tag)
        navController.navigate(destinationId, bundleOf("contactMail" to contactMail))
        val shown = navController.currentBackStackEntry ?: return
        results.getLiveData<T>(tag).observe(shown, observer)
    }
}

package com.garmevex.dictate.view.navigation

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.garmevex.beacon.dictate.R

/** Navigation from a screen of the nav graph. */
class FragmentNavigator(private val fragment: Fragment) {

    /** Leaves the screen; from the first screen this closes the app. */
    fun goBack() {
        if (!fragment.findNavController().navigateUp()) fragment.requireActivity().finish()
    }

    /** Opens the sign-in screen, optionally as the only screen left. */
    fun openLogin(clearBackStack: Boolean, animated: Boolean) {
        val navController = fragment.findNavController()
        val options = NavOptions.Builder()
        if (clearBackStack) options.setPopUpTo(navController.graph.id, true)
        if (animated) options.setEnterAnim(android.R.anim.fade_in)
        navController.navigate(R.id.authFragment, null, options.build())
    }

    fun showMessage(title: String, text: String) {
        AlertDialog.Builder(fragment.requireContext(), R.style.AppDialog)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    companion object {
        /** Dismisses the dialog that [fragment] shows under [tag]. */
        fun dismissDialog(fragment: Fragment, tag: String) {
            (fragment.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
        }
    }
}

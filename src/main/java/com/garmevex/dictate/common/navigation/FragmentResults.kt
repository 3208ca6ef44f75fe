package com.garmevex.dictate.common.navigation

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController

/** Closes the screen shown for [tag], the class name of its fragment, when it is the current one. */
fun Fragment.removeFragment(tag: String) {
    val navController = findNavController()
    val destination = navController.currentDestination
    val className = (destination as? FragmentNavigator.Destination)?.className
        ?: (destination as? DialogFragmentNavigator.Destination)?.className
    if (className == tag) navController.popBackStack()
}

/** Stores a screen's result under [tag] on the previous back stack entry, as the dialogs do. */
fun <T> Fragment.setResult(tag: String, value: T) {
    findNavController().previousBackStackEntry?.savedStateHandle?.set(tag, value)
}

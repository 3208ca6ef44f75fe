/*
 * Hosts the navigation graph and recolours the status bar on every destination change. The back
 * key goes first to the current screen of the nav host, when that screen listens for it.
 */
package com.garmevex.dictate.ui.activity

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.common.util.OnBackPressedListener
import com.garmevex.dictate.statusbar.updateStatusBarColorIfNeeded

/** The launcher: hosts the nav graph and colours the status bar for each destination. */
class MainActivity : ThemedActivity() {

    /**
     * Looked up on every access, so it only works after setContentView has added the host
     * fragment.
     */
    private val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navHostFragment.navController.addOnDestinationChangedListener { _, destination, _ ->
            updateStatusBarColorIfNeeded(destination)
        }
    }

    override fun onBackPressed() {
        val screen = navHostFragment.childFragmentManager.primaryNavigationFragment
        // A screen that is not a listener, or that returns true, gets the default back action.
        // Only a listener returning false keeps the key.
        if ((screen as? OnBackPressedListener)?.onBackPressed() != false) {
            super.onBackPressed()
        }
    }
}

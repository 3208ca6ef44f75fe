package com.garmevex.dictate.ui.fragment

import android.view.View
import com.garmevex.dictate.common.list.item.SettingsButtonItem
import com.garmevex.dictate.common.list.item.SettingsTextItem

/** Row clicks of the settings list; the adapter tags each clickable row with its item. */
class SettingsClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        when (val item = view.tag) {
            is SettingsButtonItem -> fragment.logOutUser()
            is SettingsTextItem -> when (item.id) {
                1 -> fragment.showContactMailFragment()
                2 -> fragment.showSignatureFragment()
                3 -> fragment.openSecurityPin()
            }
        }
    }
}

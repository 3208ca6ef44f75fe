/*
 * Gets the DictateApplication from the fragment's activity. requireActivity throws when the
 * fragment is not attached.
 */
package com.garmevex.dictate.ui.fragment

import androidx.fragment.app.Fragment
import com.garmevex.dictate.DictateApplication

object FragmentExtensions {
    fun getTproApplication(fragment: Fragment): DictateApplication =
        fragment.requireActivity().application as DictateApplication
}

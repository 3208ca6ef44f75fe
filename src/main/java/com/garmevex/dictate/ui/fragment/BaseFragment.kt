package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garmevex.dictate.DictateApplication
import com.garmevex.dictate.view.navigation.FragmentNavigator

abstract class BaseFragment : Fragment() {

    abstract fun getLayoutResId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutResId(), container, false)

    fun navigator(): FragmentNavigator = FragmentNavigator(this)

    fun dictateApplication(): DictateApplication = requireActivity().application as DictateApplication

    /** Removes a fragment that was added under [tag]; screens of the nav graph go with goBack. */
    fun closeFragment(tag: String) {
        parentFragmentManager.findFragmentByTag(tag)?.let {
            parentFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /** Stand-in for the push service, which is not part of this build: no token. */
    fun currentPushToken(): String = ""

    open fun clearViewCache() {}
}

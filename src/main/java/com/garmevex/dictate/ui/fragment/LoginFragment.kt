package com.garmevex.dictate.ui.fragment

import com.garmevex.beacon.dictate.R

/** Stand-in for the sign-in screen, which is not part of this build: it only says so. */
class LoginFragment : BaseFragment() {
    override fun getLayoutResId(): Int = R.layout.fragment_login
}

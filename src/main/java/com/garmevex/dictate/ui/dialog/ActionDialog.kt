package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ViewIds

/** A dialog with one action: its OK button tries the grant, sends the result and dismisses. */
abstract class ActionDialog : BaseDialog() {

    abstract fun dismissDialog()

    abstract fun submitResult()

    abstract fun onGrantAttempt()

    abstract fun findCachedView(id: Int): View?

    override fun getLayoutId(): Int = R.layout.dialog_permissions

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findCachedView(ViewIds.okButton)?.setOnClickListener {
            onGrantAttempt()
            submitResult()
            dismissDialog()
        }
    }

    /** Stores the result under [tag] on the previous back stack entry. */
    fun sendResult(tag: String, result: Boolean) {
        navController().previousBackStackEntry?.savedStateHandle?.set(tag, result)
    }
}

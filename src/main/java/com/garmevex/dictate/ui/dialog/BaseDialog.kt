package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.garmevex.beacon.dictate.R

/** A full-screen dialog destination of the nav graph that draws its own card. */
abstract class BaseDialog : DialogFragment() {

    abstract fun getLayoutId(): Int

    abstract fun isCancelableDialog(): Boolean

    abstract fun clearViewCache()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog)
        isCancelable = isCancelableDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    /** Pops this dialog after [delay] ms. */
    open fun dismissWithDelay(delay: Long) {
        view?.postDelayed({ if (isAdded) navController().popBackStack() }, delay)
    }

    fun navController(): NavController = findNavController()

    /** Whether the back key may close the dialog. */
    fun setDismissible(dismissible: Boolean) {
        isCancelable = dismissible
    }

    fun View.setActive(active: Boolean) {
        isEnabled = active
        isClickable = active
    }
}

/*
 * Shows a loading card that turns off dismissal when its view is created. It leaves the screen by
 * popping the navigation back stack at once when dismissWithDelay is called, with no fade. Views
 * are found through an id-to-view cache that fills lazily and is emptied when the view is
 * destroyed.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.cardview.widget.CardView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ViewIds

class LoadingDialog : BaseDialog() {

    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        private val TAG = LoadingDialog::class.java.name
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_loading
    }

    override fun dismissWithDelay(delay: Long) {
        navController().popBackStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after super.onViewCreated, so the base setup runs first and this setting is
        // applied after it.
        setDismissible(false)

        (findCachedView(ViewIds.cardView) as CardView).let { cardView ->
            if (isAdded) {
                cardView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Only needed for the first layout pass of the card
                        cardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    override fun isCancelableDialog(): Boolean {
        return true
    }

    override fun clearViewCache() {
        this.viewCache?.clear()
    }

    /**
     * A lookup that returns null, or that happens before the view exists, is tried again on every
     * call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }

        var v: View? = viewCache!![id]

        if (v == null) {
            view?.let { view ->
                v = view.findViewById(id)
                viewCache!![id] = v
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}

/*
 * Asks the user to grant permissions, with an OK button that reads Open settings when the
 * showOpenSettings argument is true. On submit it sends a boolean keyed by the class name: false
 * when showOpenSettings is set and true otherwise. Dismissing pops the back stack, and views come
 * from an id cache that is cleared with the view.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ViewIds

class PermissionsDefaultDialog : ActionDialog() {

    private var viewCache: HashMap<Int, View?>? = null

    companion object {
        private val TAG = PermissionsDefaultDialog::class.java.name

        fun getTag(): String { return TAG }
    }

    override fun dismissDialog() {
        navController().popBackStack()
    }

    override fun submitResult() {

        // A missing argument Bundle or a missing key gives false, so a dialog opened with no
        // arguments sends true.
        val showOpenSettings = arguments?.getBoolean("showOpenSettings") ?: false

        if (showOpenSettings) {
            sendResult(TAG, false)
        } else {
            sendResult(TAG, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.titleTextView) as TextView).setText(R.string.grant_permissions)
        (findCachedView(ViewIds.contentTextView) as TextView).setText(R.string.grant_permissions_items)

        val showOpenSettings = arguments?.getBoolean("showOpenSettings") ?: false

        (findCachedView(ViewIds.okButton) as Button).setText(if(showOpenSettings) R.string.open_settings else R.string.ok)
    }

    override fun onGrantAttempt() {
    }

    override fun isCancelableDialog(): Boolean {
        return true
    }

    override fun clearViewCache() {
        this.viewCache?.clear()
    }

    /**
     * Overrides the base lookup with the same lazy cache the other dialogs use; a null lookup is
     * not kept as a hit.
     */
    override fun findCachedView(id: Int): View? {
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

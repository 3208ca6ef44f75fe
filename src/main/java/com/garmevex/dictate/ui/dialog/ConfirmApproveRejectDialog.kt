/*
 * Shows a confirmation card whose title, description and main button read as approve or delete,
 * depending on the approve flag. The flag is read from saved state and then from the arguments,
 * both under the key "Approve". The container and the cancel button fade the inner content out and
 * then pop the back stack. The approve button instead stores the flag in the previous back stack
 * entry's saved state handle, under the class name. Views are found through a per-view cache that
 * is emptied when the view is destroyed.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.navigation.fragment.findNavController
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.view.addListener

class ConfirmApproveRejectDialog : BaseDialog() {

    /**
     * Maps view ids to found views. It is created on the first lookup and emptied in
     * onDestroyView, so views from a destroyed hierarchy are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * True selects the approve wording and false the delete wording; it is also the value the
     * approve button writes back.
     */
    private var approve = true

    companion object {
        private val TAG = ConfirmApproveRejectDialog::class.java.name

        /**
         * Returns the class name, which is also the saved state handle key the result is written
         * under.
         */
        fun getTag(): String { return TAG}
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_approve_reject_document
    }

    private fun setupButtons() {
        for (view in arrayOf(findCachedView(ViewIds.container) as FrameLayout,
                findCachedView(ViewIds.cancelButton) as Button)) {
            // Each click first disables all three controls, so a second tap during the 200 ms fade
            // cannot start another animation or send a result.
            view.setOnClickListener {
                (findCachedView(ViewIds.container) as FrameLayout).isEnabled = false
                (findCachedView(ViewIds.cancelButton) as Button).isEnabled = false
                (findCachedView(ViewIds.approveButton) as Button).isEnabled = false
                animateOut()
            }
        }

        (findCachedView(ViewIds.approveButton) as Button).setOnClickListener {
            (findCachedView(ViewIds.container) as FrameLayout).isEnabled = false
            (findCachedView(ViewIds.cancelButton) as Button).isEnabled = false
            (findCachedView(ViewIds.approveButton) as Button).isEnabled = false

            // Writes the flag for the previous screen to read; if there is no previous entry or
            // handle, the write is skipped.
            findNavController().previousBackStackEntry?.savedStateHandle?.set(TAG, approve)
        }
    }

    private fun animateOut() {
        (findCachedView(ViewIds.container) as FrameLayout).setActive(false)
        (findCachedView(ViewIds.innerContainer) as LinearLayout).alpha = 1f

        // Alpha is set to 1 just above, so the fade always starts from fully opaque and runs for
        // 200 ms on an accelerating curve.
        val animator = ViewCompat.animate(findCachedView(ViewIds.innerContainer) as LinearLayout)

        animator.alpha(0f)
        animator.setDuration(200)
        animator.setInterpolator(AccelerateInterpolator())

        // The listener can fire after the fragment is detached, and the isAdded check skips
        // popping the back stack in that case.
        animator.addListener({ _ ->
            if (isAdded) {
                navController().popBackStack()
            }
        })
        animator.start()
    }

    /**
     * Runs the same 200 ms fade as animateOut, but with the default interpolator and with the
     * opacity reset before the container call.
     */
    override fun dismissWithDelay(delay: Long) {
        (findCachedView(ViewIds.innerContainer) as LinearLayout).alpha = 1f
        (findCachedView(ViewIds.container) as FrameLayout).setActive(false)

        val animator = ViewCompat.animate(findCachedView(ViewIds.innerContainer) as LinearLayout)

        animator.alpha(0f)
        animator.setDuration(200)

        animator.addListener({ _ ->
            if (isAdded) {
                navController().popBackStack()
            }
        })
        animator.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Uses the same key that onViewCreated reads from both the saved state and the arguments.
        outState.putBoolean("Approve", approve)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        savedInstanceState?.let {
            approve = savedInstanceState.getBoolean("Approve")
        }

        // This runs after the saved state read, so an argument Bundle overrides the restored
        // value; a missing key gives false, so saved true plus arguments without "Approve" ends as
        // false.
        arguments?.let {
            approve = it.getBoolean("Approve")
        }

        (findCachedView(ViewIds.titleTextView) as TextView).setText(if(approve) R.string.action_confirm_approve else R.string.action_confirm_delete)
        (findCachedView(ViewIds.descriptionTextView) as TextView).setText(if(approve) R.string.confirm_approve else R.string.confirm_delete)
        (findCachedView(ViewIds.approveButton) as Button).setText(if(approve) R.string.approve else R.string.delete)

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

        setupButtons()
    }

    override fun isCancelableDialog(): Boolean {
        return true
    }

    override fun clearViewCache() {
        this.viewCache?.clear()
    }

    /**
     * Returns the cached view, or finds it in the current view. A null result is cached but looked
     * up again on the next call, and with no view yet the method returns null and caches nothing.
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

/*
 * Attaches a listener that calls onEnd with the animated view when the animation ends.
 */
package com.garmevex.dictate.util.view

import android.view.View
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter

/** Calls [onEnd] when the animation ends. */
fun ViewPropertyAnimatorCompat.addListener(onEnd: (View) -> Unit): ViewPropertyAnimatorCompat =
    setListener(object : ViewPropertyAnimatorListenerAdapter() {
        // setListener holds a single listener, so this replaces any listener set earlier on the
        // animator.
        override fun onAnimationEnd(view: View) {
            onEnd(view)
        }
    })

/*
 * Draws a divider drawable along the bottom edge of each visible row of a RecyclerView, indented
 * from the left by a fixed pixel distance.
 */
package com.garmevex.dictate.common.view.decoration

import android.content.Context
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** Draws [drawableId] under each row, starting [distance] px from the left. */
class SettingsDividerDecoration(context: Context, drawableId: Int, private val distance: Int) : RecyclerView.ItemDecoration() {

    /**
     * The !! throws at construction when the drawable id cannot be resolved.
     */
    private val divider = ContextCompat.getDrawable(context, drawableId)!!

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The divider sits inside the row's last intrinsicHeight pixels rather than adding
            // space; a 2 px drawable on a row ending at y=120 spans 118 to 120.
            val top = child.bottom - divider.intrinsicHeight
            divider.setBounds(parent.paddingLeft + distance, top, parent.width - parent.paddingRight, child.bottom)
            divider.draw(canvas)
        }
    }
}

/*
 * Records finger strokes into one Path and draws them with a black 6-pixel stroke. onDraw and
 * toBitmap paint the same path with the same paint, so the saved image matches the screen. Each
 * touch-down starts a new stroke in the path. The path is never reset, so all strokes add up.
 */
package com.garmevex.dictate.ui.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Draws the strokes of a finger; [toBitmap] gives them on white. */
class SignaturePadView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> path.lineTo(event.x, event.y)
        }
        invalidate()
        // Returning true claims the gesture, so the move and up events that extend the stroke keep
        // arriving.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    fun toBitmap(): Bitmap {
        // createBitmap throws on a zero width or height, so a pad that has not been laid out
        // yields a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawPath(path, paint)
        return bitmap
    }
}

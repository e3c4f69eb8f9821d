/*
 * A header view that calls its exit listener as soon as a finger goes down on it, then draws the
 * exit glyph through HeaderGlyphs in one colour while the press lasts and another at rest.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ExitButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnExitListener { fun onExit() }

    private var listener: OnExitListener? = null
    /**
     * Set on DOWN and cleared on UP or CANCEL; onDraw reads it to pick the glyph colour.
     */
    private var pressed = false

    fun setOnExitListener(l: OnExitListener?) { listener = l }

    init {
        isFocusable = false
        contentDescription = context.getString(R.string.exit_button)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Fires on press; the pressed flag stops a second DOWN before UP from firing again.
            MotionEvent.ACTION_DOWN -> if (!pressed) { pressed = true; listener?.onExit(); invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) { pressed = false; invalidate() }
        }
        // Returning true for every action keeps this view as the gesture's target, so it also
        // receives the UP or CANCEL that clears pressed.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn until layout has given the view a size.
        if (w <= 0f || h <= 0f) return
        HeaderGlyphs.drawExit(canvas, w, h, if (pressed) 0xFFC93A31.toInt() else 0xFF5F7C99.toInt())
    }
}

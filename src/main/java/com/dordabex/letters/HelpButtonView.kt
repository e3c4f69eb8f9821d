/*
 * Header help button that calls its listener as soon as a touch goes down, not on release, and
 * draws the shared help glyph in a pressed color until UP or CANCEL. It consumes every touch
 * event.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class HelpButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnHelpListener { fun onHelp() }

    private var listener: OnHelpListener? = null
    private var pressed = false

    fun setOnHelpListener(l: OnHelpListener?) { listener = l }

    init {
        isFocusable = false
        contentDescription = context.getString(R.string.help_button)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The pressed flag stops a second DOWN from firing the listener again before UP or
            // CANCEL.
            MotionEvent.ACTION_DOWN -> if (!pressed) { pressed = true; listener?.onHelp(); invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) { pressed = false; invalidate() }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Skips drawing until layout gives a nonzero size.
        if (w <= 0f || h <= 0f) return
        val color = if (pressed) 0xFFC93A31.toInt() else 0xFF5F7C99.toInt()
        HeaderGlyphs.drawHelp(canvas, w, h, color)
    }
}

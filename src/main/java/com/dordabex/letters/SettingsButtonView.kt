/*
 * Draws a settings glyph and reports a tap through OnSettingsListener as soon as the finger goes
 * down, not on release. The touch handler sets a pressed flag, and onDraw reads that flag to
 * choose the glyph color, so both pressing and releasing cause a redraw.
 */
package com.dordabex.letters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Botón de ajustes: la rueda dentada. Un toque avisa al listener. No tiene fondo,
 * solo se pinta el glifo.
 */
class SettingsButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnSettingsListener {
        fun onSettings()
    }

    private var listener: OnSettingsListener? = null
    /**
     * Stays true from ACTION_DOWN until the matching ACTION_UP or ACTION_CANCEL, so a second DOWN
     * in the same gesture does not call the listener again.
     */
    private var pressed = false

    init {
        isFocusable = false
        contentDescription = context.getString(R.string.settings_button)
    }

    fun setOnSettingsListener(l: OnSettingsListener?) {
        listener = l
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The method returns true for every event, so this view keeps getting the rest of the
        // gesture after DOWN, including the UP that clears pressed. Moves are ignored.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!pressed) {
                    pressed = true
                    listener?.onSettings()
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) {
                pressed = false
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Draws nothing until layout has given the view a nonzero size.
        if (w <= 0f || h <= 0f) return
        HeaderGlyphs.drawSettings(canvas, w, h, if (pressed) 0xFFC93A31.toInt() else 0xFF5F7C99.toInt())
    }
}

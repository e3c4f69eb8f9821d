/*
 * Draws a clear glyph that fires a clear request on the first touch-down rather than on release.
 * After that, pressed only selects the glyph color. Disabling the view fades the glyph and drops
 * any pressed state.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ClearButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnClearListener {
        fun onClear()
    }

    private var listener: OnClearListener? = null
    private var pressed = false

    init {
        isFocusable = false
        contentDescription = context.getString(R.string.clear_button)
    }

    fun setOnClearListener(l: OnClearListener?) {
        listener = l
    }

    /**
     * The old state is read before super changes it, so a redraw happens only on a real change.
     * Resetting pressed stops a button disabled mid-touch from staying in its pressed color.
     */
    override fun setEnabled(enabled: Boolean) {
        val changed = isEnabled != enabled
        super.setEnabled(enabled)
        if (changed) {
            if (!enabled) pressed = false
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets touches fall through while the button is disabled.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This guard fires onClear once per gesture, even if another down arrives before
                // an up or cancel.
                if (!pressed) {
                    pressed = true
                    listener?.onClear()
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressed) {
                    pressed = false
                    invalidate()
                }
            }
        }
        // Every event is consumed while enabled, so the same gesture's up or cancel reaches this
        // view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val color = if (pressed) 0xFFC93A31.toInt() else 0xFF5F7C99.toInt()
        // 128 of 255 draws the disabled glyph at about half opacity.
        val alpha = if (isEnabled) 255 else DISABLED_ALPHA
        HeaderGlyphs.drawClear(canvas, w, h, color, alpha)
    }

    companion object {
        private const val DISABLED_ALPHA = 128
    }
}

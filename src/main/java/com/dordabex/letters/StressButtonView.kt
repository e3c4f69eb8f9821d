/*
 * A toggle for stress mode. Touching down flips stressEnabled, updates the accessibility
 * description, tells OnStressModeToggledListener the new value and redraws. Release or cancel only
 * clears the pressed flag. setStressEnabled sets the state from code without calling the listener.
 * Unlike the sound toggle, the state is passed to HeaderToggleBackground as it is, not inverted.
 */
package com.dordabex.letters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Enciende y apaga el modo acento: cada toque alterna el estado y avisa al listener.
 */
class StressButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnStressModeToggledListener {
        /** Recibe el nuevo estado. */
        fun onStressModeToggled(enabled: Boolean)
    }

    private var listener: OnStressModeToggledListener? = null
    private var pressed = false
    /**
     * Off until setStressEnabled or a tap changes it.
     */
    private var stressEnabled = false

    init {
        isFocusable = false
        updateContentDescription()
    }

    fun setOnStressModeToggledListener(l: OnStressModeToggledListener?) {
        listener = l
    }

    fun isStressEnabled(): Boolean = stressEnabled

    fun setStressEnabled(enabled: Boolean) {
        // Does nothing when the value is unchanged, so restoring the same value neither redraws
        // nor updates the description.
        if (stressEnabled == enabled) return
        stressEnabled = enabled
        updateContentDescription()
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A repeated DOWN before UP or CANCEL is ignored, so one gesture toggles the mode
                // only once.
                if (!pressed) {
                    pressed = true
                    stressEnabled = !stressEnabled
                    updateContentDescription()
                    listener?.onStressModeToggled(stressEnabled)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) {
                pressed = false
                invalidate()
            }
        }
        // Every event is consumed, so the UP or CANCEL that clears pressed reaches this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        HeaderToggleBackground.draw(canvas, stressEnabled, pressed, w, h)
        HeaderGlyphs.drawStress(canvas, w, h, HeaderToggleBackground.glyphColor(stressEnabled))
    }

    private fun updateContentDescription() {
        val resId = if (stressEnabled) R.string.stress_button_on else R.string.stress_button_off
        contentDescription = context.getString(resId)
    }
}

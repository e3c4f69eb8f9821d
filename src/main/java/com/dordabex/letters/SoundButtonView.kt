/*
 * A toggle for sound. Touching down flips the muted flag, updates the accessibility description,
 * tells OnSoundToggledListener the new value and redraws. setMuted changes the state from code
 * without calling the listener, so restoring a saved value is not reported back. onDraw gives
 * HeaderToggleBackground the sounding state, which is the inverse of muted, for both the
 * background and the glyph color.
 */
package com.dordabex.letters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Commuta el sonido: cada toque alterna entre silencio y sonido y avisa al listener.
 * El glifo se pinta distinto según el estado.
 */
class SoundButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnSoundToggledListener {
        /** Recibe el nuevo estado. */
        fun onSoundToggled(muted: Boolean)
    }

    private var listener: OnSoundToggledListener? = null
    /**
     * Starts muted, so if code never sets the state the view shows sound off, and the first tap
     * turns sound on.
     */
    private var muted = true // empieza en silencio
    private var pressed = false

    init {
        isFocusable = false
        updateContentDescription()
    }

    fun setOnSoundToggledListener(l: OnSoundToggledListener?) {
        listener = l
    }

    fun isMuted(): Boolean = muted

    fun setMuted(muted: Boolean) {
        // Returns early when nothing changes, so there is no needless redraw. This method never
        // calls the listener.
        if (this.muted == muted) return
        this.muted = muted
        updateContentDescription()
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!pressed) {
                    pressed = true
                    // The state flips on DOWN, not on UP. Because of the pressed check above, a
                    // repeated DOWN before UP or CANCEL does not flip it a second time.
                    muted = !muted
                    updateContentDescription()
                    listener?.onSoundToggled(muted)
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
        if (w <= 0f || h <= 0f) return
        HeaderToggleBackground.draw(canvas, !muted, pressed, w, h)
        // drawSound gets muted itself as well as the color worked out from the inverted flag.
        HeaderGlyphs.drawSound(canvas, w, h, HeaderToggleBackground.glyphColor(!muted), muted)
    }

    private fun updateContentDescription() {
        val resId = if (muted) R.string.sound_button_off else R.string.sound_button_on
        contentDescription = context.getString(resId)
    }
}

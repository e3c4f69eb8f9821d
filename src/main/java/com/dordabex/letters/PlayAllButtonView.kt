/*
 * Two flags drive the view: playing, flipped by a press or set from outside, and pressed, which
 * lasts from DOWN until UP or CANCEL. Every label change goes through onLabelChanged, which
 * updates the accessibility text and requests a new layout because onMeasure sizes the width to
 * the current label. While disabled, the view draws the label at alpha 128 of 255 and lets touches
 * pass.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The header's text button: "play all" while idle, "stop" while playing. A press toggles the
 * state and tells the listener; while playing the label sits on the header's toggle background.
 */
class PlayAllButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnPlayAllToggledListener {
        /** Receives the new state. */
        fun onPlayAllToggled(playing: Boolean)
    }

    private var listener: OnPlayAllToggledListener? = null
    private var playing = false
    private var pressed = false

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = dp(15f)
    }

    init {
        isFocusable = false
        contentDescription = label()
    }

    fun setOnPlayAllToggledListener(l: OnPlayAllToggledListener?) {
        listener = l
    }

    fun isPlaying(): Boolean = playing

    /** Sets the state without calling the listener. */
    fun setPlaying(playing: Boolean) {
        // An unchanged state returns early and so skips a relayout.
        if (this.playing == playing) return
        this.playing = playing
        onLabelChanged()
    }

    override fun setEnabled(enabled: Boolean) {
        val changed = isEnabled != enabled
        super.setEnabled(enabled)
        if (changed) {
            // Once disabled, the view no longer sees the UP that would clear pressed, so the
            // pressed look is dropped here.
            if (!enabled) pressed = false
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the current label.
        val width = (labelPaint.measureText(label()) + 2 * dp(PADDING_DP)).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touches are not consumed and pass on to other views.
        if (!isEnabled) return false
        when (event.actionMasked) {
            // The toggle happens on DOWN, not UP; the pressed check stops a second DOWN before UP
            // from toggling again.
            MotionEvent.ACTION_DOWN -> if (!pressed) {
                pressed = true
                playing = !playing
                onLabelChanged()
                listener?.onPlayAllToggled(playing)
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
        HeaderToggleBackground.draw(canvas, playing, pressed, w, h)
        labelPaint.color = HeaderToggleBackground.glyphColor(playing)
        // Set after the colour, because setting the colour also replaces the paint's alpha.
        labelPaint.alpha = if (isEnabled) 255 else DISABLED_ALPHA
        val fm = labelPaint.fontMetrics
        // The ascent is negative, so subtracting half of ascent + descent centres the glyphs
        // vertically on the view.
        canvas.drawText(label(), w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, labelPaint)
    }

    private fun label(): String =
        context.getString(if (playing) R.string.stop_all_button else R.string.play_all_button)

    private fun onLabelChanged() {
        contentDescription = label()
        requestLayout()
        invalidate()
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val PADDING_DP = 12f
        private const val DISABLED_ALPHA = 128
    }
}

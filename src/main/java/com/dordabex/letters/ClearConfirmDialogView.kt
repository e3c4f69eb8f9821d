/*
 * Draws a full-view dimmed overlay with a centered card holding a title and two buttons, shrinking
 * the text until the card fits within fixed fractions of the view. Layout runs from onSizeChanged:
 * layoutCard picks a text scale and leaves it on both text paints. It also stores the card rect,
 * the button rects and the title origin, which onDraw and onTouchEvent then read. Touches act on
 * the down event: the clear button calls the clear listener, while the close button or any touch
 * outside the card calls the dismissed listener. The view never hides itself. Until the first
 * layout the rects are empty, so nothing draws and every touch counts as outside the card.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ClearConfirmDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnDismissedListener {
        fun onDismissed()
    }

    fun interface OnClearPressed {
        fun onClear()
    }

    /**
     * Selects which button is drawn in its pressed color; it only affects the look, as actions
     * already fire on touch-down.
     */
    private enum class Button { NONE, CLEAR, CLOSE }

    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val buttonFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF15497E.toInt()
    }
    private val buttonLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = Color.WHITE
    }

    /**
     * Filled in place by layoutCard with set; all three stay empty until the view has a positive
     * size.
     */
    private var cardRect = RectF()
    private var clearButtonRect = RectF()
    private var closeButtonRect = RectF()

    /**
     * Left edge of the content and baseline of the title, in view pixels, both set by layoutCard.
     */
    private var contentLeft = 0f
    private var titleBaseline = 0f

    private var pressedButton = Button.NONE
    private var listener: OnDismissedListener? = null
    private var clearListener: OnClearPressed? = null

    init {
        isFocusable = false
    }

    fun setOnDismissedListener(l: OnDismissedListener?) {
        listener = l
    }

    fun setOnClearPressed(l: OnClearPressed?) {
        clearListener = l
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With a zero size every card limit would be zero, so layout waits for real dimensions.
        // The strings are read inside layoutCard, so the layout reflects the text at the last size
        // change.
        if (w > 0 && h > 0) layoutCard()
    }

    /**
     * Sizes and centers the card from dp constants, then places the buttons beneath the title. For
     * example, at density 2 on a 1000 by 600 view, the card may be at most 680 px wide and 570 px
     * tall. With 64 px of padding on each side, the wider of the title and the button row must fit
     * in 552 px.
     */
    private fun layoutCard() {
        val viewW = width
        val viewH = height

        val title = context.getString(R.string.clear_confirm_title)
        val clearLabel = context.getString(R.string.clear_confirm_button)
        val closeLabel = context.getString(R.string.close_button)

        val titleSize = dp(TITLE_SIZE_DP)
        val buttonSize = dp(BUTTON_TEXT_SIZE_DP)
        val padH = dp(PADDING_H_DP)
        val padTop = dp(PADDING_TOP_DP)
        val padBottom = dp(PADDING_BOTTOM_DP)
        val titleMargin = dp(TITLE_MARGIN_DP)
        val buttonGap = dp(BUTTON_MARGIN_DP)
        val buttonHeight = dp(BUTTON_HEIGHT_DP)

        val maxCardWidth = viewW * CARD_MAX_WIDTH_RATIO
        val maxCardHeight = viewH * CARD_MAX_HEIGHT_RATIO

        // Binary search for the largest text scale at which the card still fits.
        var scale = 1f
        // Full-size text is kept whenever it fits; the search runs only otherwise.
        if (!fits(padH, maxCardWidth, this, padTop, titleMargin, buttonHeight, padBottom, maxCardHeight, titleSize, buttonSize, clearLabel, closeLabel, title, buttonGap, scale)) {
            // lo holds a scale that fit, or the floor, and hi one that did not. Twenty halvings of
            // the 0.65 range narrow it to under a millionth. If even the floor does not fit, lo
            // stays at MIN_TEXT_SCALE and the card exceeds the limits.
            var lo = MIN_TEXT_SCALE
            var hi = 1f
            repeat(20) {
                val mid = (lo + hi) / 2f
                if (fits(padH, maxCardWidth, this, padTop, titleMargin, buttonHeight, padBottom, maxCardHeight, titleSize, buttonSize, clearLabel, closeLabel, title, buttonGap, mid)) {
                    lo = mid
                } else hi = mid
            }
            scale = lo
        }

        // Applies the chosen scale to both the title and button label paints.
        fits(padH, maxCardWidth, this, padTop, titleMargin, buttonHeight, padBottom, maxCardHeight, titleSize, buttonSize, clearLabel, closeLabel, title, buttonGap, scale)
        // Everything below reads sizes from the paints just scaled, so it must come after that
        // call.
        val titleFm = titlePaint.fontMetrics
        // Ascent is negative, so this difference is the full line height from the top of the
        // tallest glyph to the lowest descender.
        val titleHeight = titleFm.descent - titleFm.ascent

        val clearTextW = buttonLabelPaint.measureText(clearLabel)
        val clearBtnW = clearTextW + dp(BUTTON_PADDING_H_DP) * 2f
        val closeBtnW = buttonLabelPaint.measureText(closeLabel) + dp(BUTTON_PADDING_H_DP) * 2f
        val totalButtonsW = clearBtnW + buttonGap + closeBtnW

        val titleW = titlePaint.measureText(title)
        // The wider of the title and the button row plus padding on both sides, the same width
        // that fits measured.
        val contentW = maxOf(titleW, totalButtonsW) + padH * 2f
        val contentH = padTop + titleHeight + titleMargin + buttonHeight + padBottom

        // Centers the card; for example, a 600 px card in a 1000 px view starts at x 200.
        val cardX = (viewW - contentW) / 2f
        val cardY = (viewH - contentH) / 2f
        cardRect.set(cardX, cardY, cardX + contentW, cardY + contentH)

        contentLeft = cardX + padH
        // Subtracting the negative ascent puts the glyph tops at the top padding. For example,
        // card top 100, padTop 56 and ascent -30 give a baseline of 186.
        titleBaseline = cardY + padTop - titleFm.ascent
        val buttonsTop = cardY + padTop + titleHeight + titleMargin
        val buttonsBottom = buttonsTop + buttonHeight

        // The buttons sit side by side from the content's left edge with the gap between them, so
        // they are left-aligned under a wider title.
        clearButtonRect.set(contentLeft, buttonsTop, contentLeft + clearBtnW, buttonsBottom)
        closeButtonRect.set(
            contentLeft + clearBtnW + buttonGap, buttonsTop,
            contentLeft + clearBtnW + buttonGap + closeBtnW, buttonsBottom,
        )
    }

    /**
     * Sets both paints' text sizes as a side effect, then returns the wider of the title and the
     * button row at that scale, without side padding.
     */
    private fun contentWidth(v: ClearConfirmDialogView, titleSize: Float, buttonSize: Float, clearLabel: String, closeLabel: String, title: String, buttonGap: Float, scale: Float): Float {
        v.titlePaint.textSize = titleSize * scale
        v.buttonLabelPaint.textSize = buttonSize * scale
        val clearBtnW = v.buttonLabelPaint.measureText(clearLabel) + v.dp(BUTTON_PADDING_H_DP) * 2f
        val closeBtnW = v.buttonLabelPaint.measureText(closeLabel) + v.dp(BUTTON_PADDING_H_DP) * 2f
        return maxOf(v.titlePaint.measureText(title), clearBtnW + buttonGap + closeBtnW)
    }

    /**
     * Checks a scale against both limits, width first and height only if width passes.
     * contentWidth runs first, so the paints are left at this scale either way.
     */
    private fun fits(padH: Float, maxCardWidth: Float, v: ClearConfirmDialogView, padTop: Float, titleMargin: Float, buttonHeight: Float, padBottom: Float, maxCardHeight: Float, titleSize: Float, buttonSize: Float, clearLabel: String, closeLabel: String, title: String, buttonGap: Float, scale: Float): Boolean {
        val contentW = contentWidth(v, titleSize, buttonSize, clearLabel, closeLabel, title, buttonGap, scale) + padH * 2f
        if (contentW > maxCardWidth) return false
        val fm = v.titlePaint.fontMetrics
        val contentH = padTop + (fm.descent - fm.ascent) + titleMargin + buttonHeight + padBottom
        return contentH <= maxCardHeight
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A down inside the card but off both buttons does nothing.
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                if (clearButtonRect.contains(x, y)) {
                    pressedButton = Button.CLEAR
                    invalidate()
                    clearListener?.onClear()
                } else if (closeButtonRect.contains(x, y)) {
                    pressedButton = Button.CLOSE
                    invalidate()
                    dismiss()
                } else if (!cardRect.contains(x, y)) {
                    dismiss()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressedButton != Button.NONE) {
                    pressedButton = Button.NONE
                    invalidate()
                }
            }
        }
        // Every event is consumed, so nothing beneath the overlay receives touches while it is
        // shown.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until layoutCard has run with a positive size.
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return
        // Dims the whole view first; the card, title and buttons are then drawn over it in that
        // order.
        canvas.drawColor(0x9926324A.toInt())
        drawCard(canvas)
        drawTitle(canvas)
        drawButtons(canvas)
    }

    private fun drawCard(canvas: Canvas) {
        val cornerRadius = dp(CORNER_RADIUS_DP)

        // Two translucent copies of the card, shifted down by different offsets, form a soft
        // shadow under the white fill.
        shadow.color = 0x0E31507A
        canvas.drawRoundRect(cardRect.left, cardRect.top + dp(CARD_SHADOW_OFFSET_Y1_DP), cardRect.right, cardRect.bottom + dp(CARD_SHADOW_OFFSET_Y1_DP), cornerRadius, cornerRadius, shadow)
        shadow.color = 0x1E31507A
        canvas.drawRoundRect(cardRect.left, cardRect.top + dp(CARD_SHADOW_OFFSET_Y2_DP), cardRect.right, cardRect.bottom + dp(CARD_SHADOW_OFFSET_Y2_DP), cornerRadius, cornerRadius, shadow)

        cardFill.color = Color.WHITE
        canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, cardFill)

        // drawCloseButton also changes this paint, so its color and width are set again on every
        // frame.
        cardBorder.color = 0xFFD9E5F1.toInt()
        cardBorder.strokeWidth = dp(BORDER_WIDTH_DP)
        // The inset is half the 1 dp stroke, and a stroke is centered on its path, so the border
        // lies just inside the card edge.
        val inset = dp(BORDER_INSET_DP)
        canvas.drawRoundRect(cardRect.left + inset, cardRect.top + inset, cardRect.right - inset, cardRect.bottom - inset, cornerRadius, cornerRadius, cardBorder)
    }

    private fun drawTitle(canvas: Canvas) {
        // Only the position and metrics were stored, so the title string is read again on each
        // frame.
        canvas.drawText(context.getString(R.string.clear_confirm_title), contentLeft, titleBaseline, titlePaint)
    }

    private fun drawButtons(canvas: Canvas) {
        drawButton(canvas, clearButtonRect, R.string.clear_confirm_button, pressedButton == Button.CLEAR)
        drawCloseButton(canvas)
    }

    /**
     * Draws a filled rounded button with its label centered at the paint's current scaled size.
     */
    private fun drawButton(canvas: Canvas, rect: RectF, labelRes: Int, pressed: Boolean) {
        val r = dp(CORNER_RADIUS_DP)
        buttonFill.color = if (pressed) 0xFF2E62AC.toInt() else 0xFF3D7BD3.toInt()
        canvas.drawRoundRect(rect, r, r, buttonFill)

        // Reset on each call because drawCloseButton leaves this shared paint in its own label
        // color.
        buttonLabelPaint.color = Color.WHITE
        val fm = buttonLabelPaint.fontMetrics
        // Centers the text vertically. For example, with ascent -30 and descent 8 in a rect
        // centered at 200, the baseline is 211.
        val textY = rect.centerY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(context.getString(labelRes), rect.centerX(), textY, buttonLabelPaint)
    }

    private fun drawCloseButton(canvas: Canvas) {
        val r = dp(CORNER_RADIUS_DP)
        val pressed = pressedButton == Button.CLOSE

        buttonFill.color = if (pressed) 0xFFD4D9DF.toInt() else 0xFFE4E7EB.toInt()
        canvas.drawRoundRect(closeButtonRect, r, r, buttonFill)

        // Reuses the card border paint to outline the close button, which is why drawCard sets
        // that paint again on every frame.
        cardBorder.color = 0xFF35507A.toInt()
        cardBorder.strokeWidth = dp(BUTTON_BORDER_WIDTH_DP)
        val inset = dp(BORDER_INSET_DP)
        canvas.drawRoundRect(closeButtonRect.left + inset, closeButtonRect.top + inset, closeButtonRect.right - inset, closeButtonRect.bottom - inset, r, r, cardBorder)

        buttonLabelPaint.color = 0xFF35507A.toInt()
        val fm = buttonLabelPaint.fontMetrics
        val textY = closeButtonRect.centerY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(context.getString(R.string.close_button), closeButtonRect.centerX(), textY, buttonLabelPaint)
    }

    /**
     * Only notifies; hiding or removing the overlay is left to the listener.
     */
    private fun dismiss() {
        listener?.onDismissed()
    }

    /**
     * Converts dp to pixels by display density; for example, 12 dp at density 2.5 is 30 px.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val CORNER_RADIUS_DP = 12f
        private const val PADDING_H_DP = 32f
        private const val PADDING_TOP_DP = 28f
        private const val PADDING_BOTTOM_DP = 28f
        private const val TITLE_MARGIN_DP = 26f
        private const val BUTTON_MARGIN_DP = 12f
        private const val BUTTON_HEIGHT_DP = 48f
        private const val BUTTON_PADDING_H_DP = 30f
        private const val TITLE_SIZE_DP = 16f
        private const val BUTTON_TEXT_SIZE_DP = 16f
        private const val BORDER_WIDTH_DP = 1f
        private const val BUTTON_BORDER_WIDTH_DP = 1f
        private const val BORDER_INSET_DP = 0.5f
        private const val CARD_SHADOW_OFFSET_Y1_DP = 6f
        private const val CARD_SHADOW_OFFSET_Y2_DP = 2.5f
        /**
         * The largest share of the view's width and height that the card may take.
         */
        private const val CARD_MAX_WIDTH_RATIO = 0.68f
        private const val CARD_MAX_HEIGHT_RATIO = 0.95f
        /**
         * The lowest text scale the search can settle on.
         */
        private const val MIN_TEXT_SCALE = 0.35f
    }
}

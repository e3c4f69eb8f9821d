/*
 * Draws a modal terms-of-use dialog entirely on a Canvas and turns touches into dismiss, accept or
 * scroll actions. onSizeChanged does all the layout work: it builds the text blocks, makes one
 * StaticLayout per block and works out the card, title, content window and button geometry. onDraw
 * and onTouchEvent then only read that cached state. The buttons are laid out only during
 * onSizeChanged, so setAcceptMode should be called before the view is first sized. Otherwise the
 * accept button keeps an empty rect.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Canvas-drawn terms of use dialog — no appcompat/material Dialog.
 *
 * Fills the whole view with a dimming overlay, then draws the centered dialog
 * card (shadow + white fill + gray border), the scrollable terms text and the
 * close button (plus an accept button in accept mode). All touches are
 * consumed by this view.
 *
 * Fires [OnDismissedListener] when the close button or the area outside the
 * card is tapped, and [OnAcceptPressed] when the accept button is tapped.
 */
class TermsDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Called through dismiss() on ACTION_DOWN, not on release, so the callback runs while the
     * close button's pressed look is still being shown.
     */
    fun interface OnDismissedListener {
        fun onDismissed()
    }

    /**
     * Fired on ACTION_DOWN inside acceptRect, and only while acceptMode is on.
     */
    fun interface OnAcceptPressed {
        fun onAccept()
    }

    private var listener: OnDismissedListener? = null
    private var acceptListener: OnAcceptPressed? = null
    /**
     * Read by onSizeChanged to lay out acceptRect and by touch and draw code. Changing it after
     * layout neither recomputes acceptRect nor redraws.
     */
    private var acceptMode = false

    fun setOnDismissedListener(l: OnDismissedListener?) { listener = l }
    fun setOnAcceptPressed(l: OnAcceptPressed?) { acceptListener = l }
    fun setAcceptMode(enabled: Boolean) { acceptMode = enabled }

    // Card geometry: cardRect in this View's coordinates, button rects in card-local coordinates.
    private val cardRect = RectF()
    /**
     * Like buttonRect, this is card-local, so touch code subtracts cardRect.left and top before
     * hit-testing.
     */
    private val buttonRect = RectF()
    private val acceptRect = RectF()

    // Scrollable content layout geometry (in card-local coordinates).
    private var contentLeft = 0f
    /**
     * contentTop and contentBottom are the card-local top and bottom of the clipped text window.
     */
    private var contentTop = 0f
    private var contentBottom = 0f
    private var titleBaseline = 0f
    private var scrollOffset = 0f
    /**
     * Equals total content height minus the visible window height, floored at 0. A value of 0
     * means the text fits and dragging never starts.
     */
    private var scrollMax = 0f

    // Block-based terms content.
    private sealed class Block {
        /**
         * A Heading uses headingPaint and gets blockGap before it. A Para uses bodyPaint and gets
         * paraGap.
         */
        data class Heading(val content: String) : Block()
        data class Para(val content: String) : Block()
    }

    /**
     * blocks, blockLayouts and blockTops are parallel lists indexed the same way, all rebuilt
     * together in onSizeChanged.
     */
    private var blocks: List<Block> = emptyList()

    // Pre-built StaticLayout per content block + cumulative Y offsets.
    private var blockLayouts: List<StaticLayout> = emptyList()
    /**
     * The y of each block relative to the top of the content, before the scroll offset is applied.
     */
    private var blockTops: List<Float> = emptyList()

    private var pressed = false
    private var acceptPressed = false
    /**
     * Set only on a down inside the card but off both buttons, and only when scrollMax > 0.
     */
    private var dragging = false
    private var dragStartY = 0f
    private var dragStartOffset = 0f

    // --- Paints (allocated once; never in onDraw). ---

    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val buttonFill = Paint(Paint.ANTI_ALIAS_FLAG)

    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF15497E.toInt()
    }

    // TextPaint, as required by StaticLayout for the multi-line blocks.
    private val headingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF35507A.toInt()
    }

    private val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = 0xFF35507A.toInt()
    }

    private val buttonLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF35507A.toInt()
    }

    init {
        isFocusable = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes skip layout, so cardRect stays empty and onDraw draws nothing.
        if (w <= 0 || h <= 0) return

        blocks = buildBlocks()
        val closeLabel = context.getString(R.string.close_button)
        titlePaint.textSize = dp(16f)
        headingPaint.textSize = dp(15f)
        bodyPaint.textSize = dp(15f)
        buttonLabelPaint.textSize = dp(16f)

        val padding = dp(32f)
        val gap = dp(26f)    // Extra spacing between content and the buttons.
        val topPad = dp(28f)   // Card top → title ascent.
        val bottomPad = dp(28f) // Buttons bottom → card bottom.
        val titleGap = dp(18f) // Title descender → content.
        val blockGap = dp(20f) // Spacing before a heading block.
        val paraGap = dp(8f)   // Spacing before a paragraph block.

        // Card sizing: 72 % of the View width, height capped at 95 % of the View height.
        val cardWidth = w * 0.72f
        // Example: w=1000 px at density 2 gives a cardWidth of 720 and padding of 64, so
        // 720-128=592. coerceAtLeast(1) keeps the StaticLayout width positive on tiny views.
        val contentWidth = (cardWidth - 2f * padding).toInt().coerceAtLeast(1)
        val maxCardHeight = h * 0.95f

        // Build one StaticLayout per block and sum the content height.
        val layouts = ArrayList<StaticLayout>(blocks.size)
        var totalContentHeight = 0f
        for ((i, block) in blocks.withIndex()) {
            val isHeading = block is Block.Heading
            val paint = if (isHeading) headingPaint else bodyPaint
            val content = blockText(block)
            val layout = StaticLayout.Builder
                .obtain(content, 0, content.length, paint, contentWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
            layouts.add(layout)
            // The gap goes before block i and depends on block i's own kind. No gap precedes the
            // first block.
            if (i > 0) totalContentHeight += if (isHeading) blockGap else paraGap
            totalContentHeight += layout.height.toFloat()
        }

        blockLayouts = layouts

        // Title region: title text height + gap to the content.
        val fm = titlePaint.fontMetrics
        val titleHeight = fm.descent - fm.ascent
        val titleRegion = topPad + titleHeight + titleGap

        val buttonH = dp(48f)

        // Full desired card height driven by content; capped to 95 % of view.
        val fullCardH =
            titleRegion + totalContentHeight + gap + buttonH + bottomPad
        // Example: a 2400 px desired height in a 2000 px view is capped to 1900. The excess then
        // scrolls.
        val cardHeight = fullCardH.coerceAtMost(maxCardHeight)

        val left = (w - cardWidth) / 2f
        val top = (h - cardHeight) / 2f
        cardRect.set(left, top, left + cardWidth, top + cardHeight)

        // Content rect.
        contentLeft = padding
        // fm.ascent is negative, so the baseline sits topPad plus the ascent's magnitude below the
        // card top.
        titleBaseline = topPad - fm.ascent
        contentTop = titleRegion
        val buttonTop = cardHeight - bottomPad - buttonH
        contentBottom = buttonTop - gap
        val visibleH = contentBottom - contentTop

        // Scroll initialisation.
        scrollMax = maxOf(totalContentHeight - visibleH, 0f)
        scrollOffset = 0f

        // Cumulative block tops.
        val tops = ArrayList<Float>(blocks.size)
        var y = 0f
        // This repeats the gap rule from the first loop, so the last block's bottom lands exactly
        // at totalContentHeight.
        for (i in blocks.indices) {
            tops.add(y)
            y += layouts[i].height
            if (i < blocks.size - 1) {
                y += if (blocks[i + 1] is Block.Heading) blockGap else paraGap
            }
        }
        blockTops = tops

        // Close button — extra-wide, left-aligned with the content.
        val labelW = buttonLabelPaint.measureText(closeLabel)
        // The button is the label width plus 30dp of padding on each side.
        val buttonW = labelW + 2f * dp(30f)
        val buttonLeft = contentLeft
        buttonRect.set(buttonLeft, buttonTop,
            buttonLeft + buttonW, cardHeight - bottomPad)

        // Accept button — right-aligned, inset like the close button.
        if (acceptMode) {
            val acceptLabel = context.getString(R.string.accept_button)
            val acceptW = buttonLabelPaint.measureText(acceptLabel) + 2f * dp(30f)
            // Insets the accept button from the card's right edge by the same amount the close
            // button is inset from the left.
            val acceptRight = cardWidth - contentLeft
            val acceptLeft = acceptRight - acceptW
            val acceptTop = cardHeight - bottomPad - buttonH
            acceptRect.set(acceptLeft, acceptTop,
                acceptRight, cardHeight - bottomPad)
        }
    }

    private fun blockText(block: Block): String = when (block) {
        is Block.Heading -> block.content
        is Block.Para -> block.content
    }

    private fun buildBlocks(): List<Block> {
        val terms = context.getString(R.string.terms_license)
        val extraTitle = context.getString(R.string.terms_extra_title)
        val extra = context.getString(R.string.terms_extra)
        val dataTitle = context.getString(R.string.terms_data_title)
        val data = context.getString(R.string.terms_data)
        val dev = context.getString(R.string.terms_dev)
        val accept = context.getString(R.string.terms_accept)
        return listOf(
            Block.Para(terms),
            Block.Heading(extraTitle),
            Block.Para(extra),
            Block.Heading(dataTitle),
            Block.Para(data),
            Block.Para(dev),
            Block.Para(accept),
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                // The checks run in a fixed order: close button, accept button, outside the card,
                // then scroll start. A down can trigger only one of them.
                if (buttonRect.contains(x - cardRect.left, y - cardRect.top)) {
                    pressed = true
                    invalidate()
                    // Pressed state is reset on UP or CANCEL, so the pressed fill shows only while
                    // the finger is down.
                    dismiss()
                } else if (acceptMode && acceptRect.contains(x - cardRect.left, y - cardRect.top)) {
                    acceptPressed = true
                    invalidate()
                    acceptListener?.onAccept()
                } else if (!cardRect.contains(x, y)) {
                    dismiss()
                } else if (scrollMax > 0f) {
                    dragging = true
                    dragStartY = y
                    dragStartOffset = scrollOffset
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Moving the finger up lowers event.y and raises the offset. Example: start y
                    // 800, now 700, start offset 50 gives 150, clamped to 0..scrollMax.
                    scrollOffset = (dragStartOffset + (dragStartY - event.y)).coerceIn(0f, scrollMax)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressed) {
                    pressed = false
                    invalidate()
                }
                if (acceptPressed) {
                    acceptPressed = false
                    invalidate()
                }
                dragging = false
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // Skips drawing until onSizeChanged has produced a non-empty card.
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return

        // Draw the semi-transparent overlay over the whole view, then draw the card.
        canvas.drawColor(0x9926324A.toInt())

        drawCard(canvas)
        // After this translate, the title, blocks and buttons all draw in card-local coordinates.
        // The card itself was drawn in view coordinates just before.
        canvas.save()
        canvas.translate(cardRect.left, cardRect.top)
        drawTitle(canvas)
        drawBlocks(canvas)
        drawButton(canvas)
        canvas.restore()
    }

    private fun drawCard(canvas: Canvas) {
        val cr = dp(CORNER_RADIUS_DP)
        val shadowOff = dp(6f)
        val shadowOff2 = dp(2.5f)

        // Two offset rounded rects form the shadow below the card. They are drawn before the fill
        // so the white card covers their overlap.
        shadow.color = 0x0E31507A
        canvas.drawRoundRect(cardRect.left, cardRect.top + shadowOff,
            cardRect.right, cardRect.bottom + shadowOff, cr, cr, shadow)

        shadow.color = 0x1E31507A
        canvas.drawRoundRect(cardRect.left, cardRect.top + shadowOff2,
            cardRect.right, cardRect.bottom + shadowOff2, cr, cr, shadow)

        cardFill.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(cardRect, cr, cr, cardFill)

        cardBorder.color = 0xFFD9E5F1.toInt()
        cardBorder.strokeWidth = dp(1f)
        // Insetting by half the 1dp stroke keeps the whole border inside the card outline.
        val half = dp(0.5f)
        canvas.drawRoundRect(cardRect.left + half, cardRect.top + half,
            cardRect.right - half, cardRect.bottom - half, cr, cr, cardBorder)
    }

    private fun drawTitle(canvas: Canvas) {
        // The title string is fetched from resources on every frame rather than cached.
        val title = context.getString(R.string.terms_title)
        canvas.drawText(title, contentLeft, titleBaseline, titlePaint)
    }

    private fun drawBlocks(canvas: Canvas) {
        canvas.save()
        // The clip is symmetric: contentLeft on the left and the same inset from the card's right
        // edge.
        canvas.clipRect(contentLeft, contentTop,
            cardRect.width() - contentLeft, contentBottom)
        // Example: with scrollOffset 500, a block whose top is 600 draws 100 below contentTop.
        // Anything above contentTop is clipped.
        canvas.translate(0f, contentTop - scrollOffset)
        for (i in blocks.indices) {
            val layout = blockLayouts[i]
            canvas.save()
            canvas.translate(contentLeft, blockTops[i])
            layout.draw(canvas)
            canvas.restore()
        }
        canvas.restore()
    }

    private fun drawButton(canvas: Canvas) {
        drawActionButton(canvas, buttonRect, R.string.close_button, pressed)
        if (acceptMode) {
            drawActionButton(canvas, acceptRect, R.string.accept_button, acceptPressed)
        }
    }

    private fun drawActionButton(canvas: Canvas, rect: RectF, labelRes: Int, pressed: Boolean) {
        val cr = dp(CORNER_RADIUS_DP)

        buttonFill.color = if (pressed) 0xFFD4D9DF.toInt() else 0xFFE4E7EB.toInt()
        canvas.drawRoundRect(rect, cr, cr, buttonFill)

        // cardBorder is shared with drawCard. Both set color and stroke width before drawing, so
        // neither depends on what the other left behind.
        cardBorder.color = 0xFF35507A.toInt()
        cardBorder.strokeWidth = dp(1f)
        val half = dp(0.5f)
        canvas.drawRoundRect(rect.left + half, rect.top + half,
            rect.right - half, rect.bottom - half, cr, cr, cardBorder)

        val label = context.getString(labelRes)
        val fm = buttonLabelPaint.fontMetrics
        // Shifting the baseline by minus half of ascent plus descent centres the glyph box on
        // rect.centerY().
        val labelY = rect.centerY() - (fm.ascent + fm.descent) / 2f
        canvas.drawText(label, rect.centerX(), labelY, buttonLabelPaint)
    }

    private fun dismiss() {
        listener?.onDismissed()
    }

    /**
     * Example: 16dp at density 2.5 gives 40 px. Density is read on every call, so no value is
     * cached.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val CORNER_RADIUS_DP = 12f
    }
}

/*
 * Shows a modal guide card over a dimmed backdrop and handles its touches. onSizeChanged builds
 * the content blocks, lays each one out as a StaticLayout sized to the card, and precomputes the
 * block tops, the card, the body viewport and the close-button rectangles. onDraw paints only from
 * those precomputed values, in card-local coordinates. onTouchEvent shares scrollOffset, dragging
 * and pressed with drawing: a touch on the button or outside the card notifies the listener, and a
 * touch elsewhere on a card whose body overflows starts a drag that moves scrollOffset within
 * 0..scrollMax.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * In-world «user guide» sheet: a paper card with a title, a scrollable list
 * of sections (the buttons with their glyphs, then reading, stress,
 * keyboard, settings and save) and a close button. Tap the close button or
 * anywhere outside the paper to dismiss.
 */
class GuideDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Called from dismiss(). The view never hides or removes itself; it only reports the dismissal
     * through this callback.
     */
    fun interface OnDismissedListener {
        fun onDismissed()
    }

    /** A body block: a section heading, a prose paragraph, or a
     * "name — body" row with a glyph in the icon column (the name in bold). */
    private sealed class Block {
        data class Heading(val content: String) : Block()
        data class Para(val content: String) : Block()
        /** [glyph] paints a vector mark in the icon column; null leaves the
         * column empty. */
        data class IconRow(val glyph: HeaderGlyphs.Glyph?, val name: String, val body: String) : Block() {
            /**
             * blockText bolds the first name.length characters, so the bold span covers exactly
             * the name and leaves the dash and body plain.
             */
            val text get() = "$name — $body"
        }
    }

    /**
     * When this is null, a dismissing tap changes nothing except the button's brief pressed
     * shading.
     */
    private var listener: OnDismissedListener? = null

    /**
     * cardRect is in view coordinates. buttonRect is relative to the card's top-left corner, which
     * is why onTouchEvent subtracts cardRect.left/top and drawButton runs after the canvas
     * translate.
     */
    private var cardRect = RectF()
    private var buttonRect = RectF()

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF15497E.toInt()
    }
    private val headingPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF35507A.toInt()
    }
    private val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = 0xFF35507A.toInt()
    }
    private val buttonTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF35507A.toInt()
    }

    /**
     * iconSize is both the glyph's width and height and the minimum height of an icon row's first
     * line. Both values are converted from dp once, at construction.
     */
    private val iconSize = dp(30f)
    private val iconGap = dp(12f)

    // Body layout, precomputed against the card's geometry.
    private var blocks: List<Block> = emptyList()
    /**
     * blocks, blockLayouts and blockTops are parallel by index. All three are replaced in the same
     * onSizeChanged pass, and drawBlocks reads them with one shared index.
     */
    private var blockLayouts: List<StaticLayout> = emptyList()
    private var blockTops: List<Float> = emptyList()
    /**
     * contentLeft, contentTop and contentBottom bound the body viewport in card-local pixels.
     * titleBaseline is also card-local.
     */
    private var contentLeft = 0f
    private var contentTop = 0f
    private var contentBottom = 0f
    private var titleBaseline = 0f
    /**
     * scrollOffset stays within 0..scrollMax. scrollMax is 0 when the body fits, and then a touch
     * on the card never starts a drag.
     */
    private var scrollOffset = 0f
    private var scrollMax = 0f
    private var dragging = false
    private var dragStartY = 0f
    private var dragStartOffset = 0f
    /**
     * Only shades the close button. Dismissal already happens on ACTION_DOWN.
     */
    private var pressed = false

    init {
        isFocusable = false
    }

    fun setOnDismissedListener(l: OnDismissedListener?) {
        listener = l
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size leaves cardRect as it was. Initially it is empty, so onDraw draws nothing
        // until a real size arrives.
        if (w <= 0 || h <= 0) return
        blocks = buildBlocks()
        val closeLabel = context.getString(R.string.close_button)
        titlePaint.textSize = dp(16f)
        headingPaint.textSize = dp(15f)
        bodyPaint.textSize = dp(15f)
        buttonTextPaint.textSize = dp(16f)

        val padH = dp(32f)
        val titleMarginTop = dp(28f)
        val padBottom = dp(28f)
        val afterTitle = dp(18f)
        val headingGap = dp(20f)
        val paragraphGap = dp(8f)
        val beforeButton = dp(26f)
        val buttonH = dp(48f)

        // Card is 72% of the width; its height is capped at 95% of the view.
        val cardWidth = w * 0.72f
        // The widths are clamped to at least 1 so a very narrow view still gives StaticLayout a
        // positive width. Example: w=1000px at density 2 gives cardWidth 720, padH 64, textWidth
        // 592, and iconTextWidth 592-60-24=508.
        val textWidth = max((cardWidth - padH * 2).toInt(), 1)
        val iconTextWidth = max(textWidth - iconSize.toInt() - iconGap.toInt(), 1)
        val maxCardHeight = h * 0.95f

        // Natural body height; the list scrolls when it doesn't fit. Icon
        // rows are at least as tall as the glyph.
        val layouts = ArrayList<StaticLayout>(blocks.size)
        var contentHeight = 0f
        blocks.forEachIndexed { i, block ->
            val paint = if (block is Block.Heading) headingPaint else bodyPaint
            val text: CharSequence = blockText(block)
            val width = if (block is Block.IconRow) iconTextWidth else textWidth
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
            layouts.add(layout)
            // A gap goes before every block except the first: 20dp before a heading and 8dp before
            // anything else.
            if (i > 0) {
                contentHeight += if (block is Block.Heading) headingGap else paragraphGap
            }
            contentHeight += blockHeight(block, layout)
        }
        blockLayouts = layouts

        val titleMetrics = titlePaint.fontMetrics
        val titleBlockHeight = titleMetrics.descent - titleMetrics.ascent
        val bodyTop = titleMarginTop + titleBlockHeight + afterTitle
        // The card is its natural height unless that exceeds 95% of the view. Example: h=1000 and
        // a natural height of 1400 give a card height of 950, and the body then scrolls.
        val cardHeight = min(
            bodyTop + contentHeight + beforeButton + buttonH + padBottom,
            maxCardHeight,
        )

        val cardLeft = (w - cardWidth) / 2f
        val cardTop = (h - cardHeight) / 2f
        cardRect.set(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight)

        // Content viewport in card-local coordinates.
        contentLeft = padH
        // ascent is negative, so subtracting it puts the top of the title's glyph box at
        // titleMarginTop.
        titleBaseline = titleMarginTop - titleMetrics.ascent
        contentTop = bodyTop
        // The viewport ends above the gap and the button, leaving the bottom strip for the close
        // button.
        contentBottom = cardHeight - padBottom - buttonH - beforeButton
        // Example: contentHeight 1500 with a 900px viewport gives scrollMax 600.
        scrollMax = max(contentHeight - (contentBottom - contentTop), 0f)
        // Every resize resets the scroll because the layouts and tops are rebuilt.
        scrollOffset = 0f

        val tops = ArrayList<Float>(blocks.size)
        var y = 0f
        // This applies the same gap rule as the height loop, but adds each gap after a block by
        // looking at the next one. The final y therefore equals contentHeight, and each top is
        // relative to the start of the body.
        blocks.forEachIndexed { i, block ->
            tops.add(y)
            y += blockHeight(block, layouts[i])
            if (i < blocks.size - 1) {
                y += if (blocks[i + 1] is Block.Heading) headingGap else paragraphGap
            }
        }
        blockTops = tops

        val buttonLeft = contentLeft
        val buttonTop = cardHeight - padBottom - buttonH
        // The button is left-aligned with the text and is as wide as the label plus 30dp on each
        // side. Its bottom sits padBottom above the card's bottom edge.
        buttonRect.set(buttonLeft, buttonTop, buttonLeft + buttonTextPaint.measureText(closeLabel) + 2 * dp(30f), cardHeight - padBottom)
    }

    /** Block height: the layout's own height, except that an icon row's
     * first line is at least as tall as the glyph. */
    private fun blockHeight(block: Block, layout: StaticLayout): Float {
        if (block !is Block.IconRow) return layout.height.toFloat()
        val lineMax = (layout.getLineBottom(0) - layout.getLineTop(0)).toFloat()
        // Only the first line is raised to iconSize, and the rest of the layout is added
        // unchanged. Example: a 3-line layout 60px tall with 20px lines and iconSize 60 gives
        // max(60,20)+(60-20)=100.
        return max(iconSize, lineMax) + (layout.height - lineMax)
    }

    /** Text for one block. For IconRows, builds a [SpannableString] whose name
     * prefix is bold (via [StyleSpan]). */
    private fun blockText(block: Block): CharSequence = when (block) {
        is Block.Heading -> block.content
        is Block.Para -> block.content
        is Block.IconRow -> {
            val ss = SpannableString(block.text)
            // EXCLUSIVE_EXCLUSIVE keeps the span fixed to the name's range. That matters little
            // here because the string is never edited.
            ss.setSpan(StyleSpan(Typeface.BOLD), 0, block.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss
        }
    }

    /**
     * Build a standard icon row block. The [glyph] (or null for none)
     * draws in the icon column; [nameRes] becomes the bold prefix; [bodyRes] is
     * the description text.
     */
    private fun buildIconRow(
        glyph: HeaderGlyphs.Glyph?,
        nameRes: Int,
        bodyRes: Int,
    ): Block.IconRow {
        val name = context.getString(nameRes)
        val body = context.getString(bodyRes)
        return Block.IconRow(glyph, name, body)
    }

    /** The sheet content: the buttons with their glyphs, then the reading,
     * stress, keyboard, settings and save sections. */
    private fun buildBlocks(): List<Block> = listOf(
        Block.Heading(context.getString(R.string.guide_section_buttons)),
        buildIconRow(HeaderGlyphs.Glyph.HELP, R.string.guide_btn_help_name, R.string.guide_btn_help_text),
        buildIconRow(HeaderGlyphs.Glyph.SETTINGS, R.string.guide_btn_settings_name, R.string.guide_btn_settings_text),
        // The play row has no glyph.
        buildIconRow(null, R.string.guide_btn_play_name, R.string.guide_btn_play_text),
        buildIconRow(HeaderGlyphs.Glyph.STRESS, R.string.guide_btn_stress_name, R.string.guide_btn_stress_text),
        buildIconRow(HeaderGlyphs.Glyph.CLEAR, R.string.guide_btn_clear_name, R.string.guide_btn_clear_text),
        buildIconRow(HeaderGlyphs.Glyph.SOUND, R.string.guide_btn_sound_name, R.string.guide_btn_sound_text),
        buildIconRow(HeaderGlyphs.Glyph.EXIT, R.string.guide_btn_exit_name, R.string.guide_btn_exit_text),

        Block.Heading(context.getString(R.string.guide_section_reading)),
        Block.Para(context.getString(R.string.guide_reading_text)),
        Block.Heading(context.getString(R.string.guide_section_stress)),
        Block.Para(context.getString(R.string.guide_stress_text)),
        Block.Heading(context.getString(R.string.guide_section_keyboard)),
        Block.Para(context.getString(R.string.guide_keyboard_text)),
        Block.Heading(context.getString(R.string.guide_section_settings)),
        Block.Para(context.getString(R.string.guide_settings_text)),
        Block.Heading(context.getString(R.string.guide_section_save)),
        Block.Para(context.getString(R.string.guide_save_text)),
    )

    /**
     * Always returns true, so every touch, including those outside the card, is consumed and none
     * reaches views beneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                when {
                    // The button is checked first, after converting to card-local coordinates. The
                    // outside test then uses view coordinates against cardRect.
                    buttonRect.contains(x - cardRect.left, y - cardRect.top) -> {
                        pressed = true
                        invalidate()
                        // The dismissal fires on ACTION_DOWN, not on release. pressed stays set
                        // until ACTION_UP or ACTION_CANCEL clears it.
                        dismiss()
                    }
                    !cardRect.contains(x, y) -> dismiss()
                    scrollMax > 0f -> {
                        dragging = true
                        dragStartY = y
                        dragStartOffset = scrollOffset
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Dragging the finger up increases the offset. Example: starting at offset 100 and
                // moving 40px up gives 140, clamped into 0..scrollMax.
                scrollOffset = (dragStartOffset + (dragStartY - event.y)).coerceIn(0f, scrollMax)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (pressed) { pressed = false; invalidate() }
                // Ends any drag. The next ACTION_DOWN must start a new one from the current
                // offset.
                dragging = false
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return
        // A translucent wash over the whole view dims everything behind the card.
        canvas.drawColor(0x9926324A.toInt())

        drawCard(canvas)
        canvas.save()
        // From here until restore, the title, blocks and button draw in card-local coordinates,
        // matching the values computed in onSizeChanged.
        canvas.translate(cardRect.left, cardRect.top)
        drawTitle(canvas)
        drawBlocks(canvas)
        drawButton(canvas)
        canvas.restore()
    }

    private fun drawCard(canvas: Canvas) {
        val radius = dp(CORNER_RADIUS_DP)
        // Two rounded rects drawn lower than the card, one farther and fainter and one nearer and
        // darker, form its shadow before the white fill covers their overlap.
        shadowPaint.color = 0x0E31507A
        canvas.drawRoundRect(
            cardRect.left, cardRect.top + dp(6f), cardRect.right, cardRect.bottom + dp(6f),
            radius, radius, shadowPaint,
        )
        shadowPaint.color = 0x1E31507A
        canvas.drawRoundRect(
            cardRect.left, cardRect.top + dp(2.5f), cardRect.right, cardRect.bottom + dp(2.5f),
            radius, radius, shadowPaint,
        )
        cardPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(cardRect, radius, radius, cardPaint)
        borderPaint.color = 0xFFD9E5F1.toInt()
        borderPaint.strokeWidth = dp(1f)
        // The border is inset by half its stroke width so the whole stroke stays inside the card's
        // edge.
        val inset = dp(0.5f)
        canvas.drawRoundRect(
            cardRect.left + inset, cardRect.top + inset,
            cardRect.right - inset, cardRect.bottom - inset,
            radius, radius, borderPaint,
        )
    }

    private fun drawTitle(canvas: Canvas) {
        canvas.drawText(context.getString(R.string.guide_title), contentLeft, titleBaseline, titlePaint)
    }

    private fun drawBlocks(canvas: Canvas) {
        canvas.save()
        // The clip limits the body to the viewport. Its right edge mirrors the left padding, and
        // scrolled text above or below is hidden.
        canvas.clipRect(contentLeft, contentTop, cardRect.width() - contentLeft, contentBottom)
        // Shifting by contentTop minus scrollOffset maps the body-relative blockTops into card
        // space at the current scroll position.
        canvas.translate(0f, contentTop - scrollOffset)
        blocks.forEachIndexed { i, block ->
            val layout = blockLayouts[i]
            var top = blockTops[i]
            val row = block as? Block.IconRow
            var iconTop = 0f

            // Glyph and the text's first line are vertically centered on each
            // other. The glyph fills the whole iconSize column.
            if (row != null) {
                val lineH = (layout.getLineBottom(0) - layout.getLineTop(0)).toFloat()
                val rowH = max(iconSize, lineH)
                iconTop = top + (rowH - iconSize) / 2f
                // Example: iconSize 60 and a 40px first line give rowH 60. The glyph starts at
                // top, and the text moves down 10px so the centres line up.
                top += (rowH - lineH) / 2f
            }

            canvas.save()
            // Icon rows push their text right past the icon column. The text width was already
            // reduced by the same amount in onSizeChanged.
            canvas.translate(contentLeft + if (row != null) iconSize + iconGap else 0f, top)
            layout.draw(canvas)
            canvas.restore()

            // Vector glyph in the icon column.
            if (row != null && row.glyph != null) {
                canvas.save()
                canvas.translate(contentLeft, iconTop)
                // The glyph is drawn into an iconSize square at the column's top-left. A null
                // glyph, as in the play row, leaves the column empty.
                HeaderGlyphs.draw(canvas, row.glyph, iconSize, iconSize, 0xFF5F7C99.toInt())
                canvas.restore()
            }
        }
        canvas.restore()
    }

    private fun drawButton(canvas: Canvas) {
        val radius = dp(CORNER_RADIUS_DP)
        // The darker fill shows while pressed is set, between the touch down and its release.
        buttonPaint.color = if (pressed) 0xFFD4D9DF.toInt() else 0xFFE4E7EB.toInt()
        canvas.drawRoundRect(buttonRect, radius, radius, buttonPaint)
        borderPaint.color = 0xFF35507A.toInt()
        borderPaint.strokeWidth = dp(1f)
        val inset = dp(0.5f)
        canvas.drawRoundRect(
            buttonRect.left + inset, buttonRect.top + inset,
            buttonRect.right - inset, buttonRect.bottom - inset,
            radius, radius, borderPaint,
        )
        val m = buttonTextPaint.fontMetrics
        // Offsetting by half of ascent plus descent centres the text's glyph box vertically on the
        // button.
        val baseline = buttonRect.centerY() - (m.ascent + m.descent) / 2f
        canvas.drawText(context.getString(R.string.close_button), buttonRect.centerX(), baseline, buttonTextPaint)
    }

    private fun dismiss() {
        listener?.onDismissed()
    }

    /**
     * Converts dp to pixels using the current display density, so every size scales with the
     * screen.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val CORNER_RADIUS_DP = 12f
    }
}

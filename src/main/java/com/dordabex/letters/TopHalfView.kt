package com.dordabex.letters

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * The top half: a white card under a title header, showing exactly two lines at a
 * constant line height. Text wraps inside the card, with a small gap between
 * adjacent letters. With more than two lines the card scrolls to bring the last
 * line into view and can be dragged.
 *
 * Character taps are reported via [OnSpeechListener.onWordTap], long presses via
 * [OnSpeechListener.onSentenceHold], and vowel taps in stress mode via
 * [OnStressListener.onStressTap].
 */
class TopHalfView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface OnSpeechListener {
        /** The word containing [charIndex] was tapped. */
        fun onWordTap(charIndex: Int)
        /** The character at [charIndex] was held long enough for a sentence hold. */
        fun onSentenceHold(charIndex: Int)
    }

    private var speechListener: OnSpeechListener? = null
    fun setOnSpeechListener(listener: OnSpeechListener?) { speechListener = listener }

    fun interface OnStressListener {
        /** A vowel at [charIndex] was tapped in stress mode. */
        fun onStressTap(charIndex: Int)
    }

    private var stressListener: OnStressListener? = null
    fun setOnStressListener(listener: OnStressListener?) { stressListener = listener }

    private var stressMode = false
    fun setStressMode(enabled: Boolean) {
        // An unchanged value returns early, so there is no redundant redraw.
        if (stressMode == enabled) return
        stressMode = enabled
        invalidate()
    }

    /** The network globe at the title's right end is drawn only while the network is active. */
    private var networkActive = false
    fun setNetworkActive(active: Boolean) {
        if (networkActive == active) return
        networkActive = active
        invalidate()
    }

    private var text = ""
    private var stressed: Set<Int> = emptySet()

    private val cardRect = RectF()

    // Index of the pending space whose underline blinks, or -1
    private var pendingSpaceIndex = -1
    private var spaceBlinkAnchorMs: Long? = null

    private class Line(val start: Int, val xOffsets: FloatArray)

    private val lines = ArrayList<Line>()

    /** Y of the first line's top; lines scroll as a block. */
    private var blockTop = 0f
    private var scrollAnimator: ValueAnimator? = null

    /** Drag to scroll the card manually when 3+ lines overflow. */
    private var dragPointerId = -1
    private var dragStartY = 0f
    private var dragStartBlockTop = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /** A press on a letter that stays within the touch slop counts as a tap. */
    private var tapPointerId = -1
    private var tapCharIndex = -1
    private var tapDownX = 0f
    private var tapDownY = 0f
    private var tapValid = false

    /** Fires after [SENTENCE_HOLD_MS] of a still press on a letter and reports a sentence hold. */
    private val sentenceHoldRunnable = Runnable {
        // tapValid is cleared before reporting, so the ACTION_UP that ends this press finds no
        // valid tap, and a hold never also reports a word tap.
        if (tapValid && tapCharIndex >= 0) {
            val charIndex = tapCharIndex
            tapValid = false
            speechListener?.onSentenceHold(charIndex)
        }
    }

    /** True while a press that started a tap or a drag is down. */
    private var touching = false

    // region Paints

    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6E8FB3.toInt()
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.12f
    }

    /** Accent bar left of the header title. */
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The card's offset drop shadow, drawn before the white fill. */
    private val cardShadow = Paint(Paint.ANTI_ALIAS_FLAG)

    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)

    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val charPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF15497E.toInt()
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        isFakeBoldText = true
    }

    private val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC2D2E4.toInt()
        style = Paint.Style.STROKE
    }

    /** Underline drawn under the pending space; blinks. */
    private val spaceUnderlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF7E8B98.toInt()
    }

    /** Fill of the slanted stress mark above a stressed letter. */
    private val stressMarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC93A31.toInt()
        style = Paint.Style.FILL
    }
    private val stressMarkPath = Path()

    // endregion

    // region Public

    fun update(text: String, stressed: Set<Int>) {
        this.text = text
        this.stressed = stressed
        // Character indices of a pending tap or hold may not match the new text, so the press is
        // dropped and the hold callback removed.
        cancelTap()
        recomputeLayout(animateScroll = true)
        invalidate()
    }

    // endregion

    // region Layout

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val padTop = dp(16f)
        val headerH = dp(20f)
        val headerGap = dp(18f)
        // Example: 16 + 20 + 18 = 54dp of header above the card.
        val top = padTop + headerH + headerGap
        val left = dp(20f)
        val right = w - left
        val bottom = h - dp(20f)
        cardRect.set(left, top, right, bottom)

        recomputeLayout(animateScroll = false)
    }

    private fun recomputeLayout(animateScroll: Boolean) {
        // Until the view has a size there is nothing to lay out. update() still stores the text,
        // and onSizeChanged lays it out later.
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return
        val m = gridMetrics()

        // Size glyphs so NOMINAL_COLS fit across the card and a glyph fits its line
        charPaint.textSize = kotlin.math.min(
            (cardRect.width() - 2f * m.innerH) / NOMINAL_COLS,
            m.lineH,
        ) * 0.72f
        // Example: inner width 320px and lineH 60 give textSize min(16, 60) * 0.72 = 11.52, and a
        // letter gap of 1.152px.
        val space = charPaint.textSize * LETTER_SPACING_EM
        val wrapWidth = cardRect.width() - 2f * m.innerH

        lines.clear()
        var i = 0
        while (i < text.length) {
            val start = i
            val xs = ArrayList<Float>(16)
            var x = 0f
            while (i < text.length) {
                val c = text[i]
                // The newline is consumed but gets no x-slot, so xOffsets[k] always belongs to
                // text[start + k].
                if (c == '\n') { i++; break }
                val advance = measureChar(c)
                // The gap goes only between two adjacent letters and is added before the second
                // one. Spaces, digits and punctuation get none.
                val gap = if (i > start && c.isLetter() && text[i - 1].isLetter()) space else 0f
                // The first character of a line is always placed, even if it is wider than
                // wrapWidth, so every line holds at least one character.
                if (i > start && x + gap + advance > wrapWidth) break
                xs.add(x + gap)
                x += gap + advance
                i++
            }
            if (i == start) i++ // always advance so the loop ends
            lines.add(Line(start, xs.toFloatArray()))
        }
        // A trailing newline leaves an empty line below it
        if (text.isNotEmpty() && text[text.length - 1] == '\n') {
            // Example: for "ab\n" the loop ends with i == 3 after the first line. This adds
            // Line(3, empty) so the new empty line exists and scrolls into view.
            lines.add(Line(text.length, FloatArray(0)))
        }
        pendingSpaceIndex = PendingSpace.indexOf(text)
        if (pendingSpaceIndex != -1) {
            // An existing anchor is kept, so the blink phase does not restart on each update while
            // a space stays pending.
            spaceBlinkAnchorMs = spaceBlinkAnchorMs ?: SystemClock.elapsedRealtime()
        } else {
            spaceBlinkAnchorMs = null
        }

        retargetBlockTop(m, animateScroll)
    }

    /** The blockTop that shows the last two lines in the grid. */
    private fun minBlockTop(m: GridMetrics): Float {
        // Example: with 5 lines and lineH 50, this returns gridTop - 150, which puts row 3 at
        // gridTop. With two or fewer lines it returns gridTop, so the range is a single point.
        val buffer = (lines.size - ROWS).coerceAtLeast(0)
        return m.gridTop - buffer * m.lineH
    }

    /** Allowed blockTop values, from showing the last two lines to showing the first. */
    private fun blockTopRange(m: GridMetrics): ClosedFloatingPointRange<Float> =
        minBlockTop(m)..m.gridTop

    private fun retargetBlockTop(m: GridMetrics, animate: Boolean) {
        // The line count may have changed under the finger, so blockTop is only clamped into the
        // new range and not moved.
        if (dragPointerId != -1) {
            // Mid-drag: follow the finger instead of gliding to the anchor
            scrollAnimator?.cancel()
            blockTop = blockTop.coerceIn(blockTopRange(m))
            return
        }
        val target = minBlockTop(m)
        // A target within 1px is snapped to directly rather than animated.
        if (!animate || kotlin.math.abs(target - blockTop) <= 1f) {
            scrollAnimator?.cancel()
            blockTop = target
            return
        }
        scrollAnimator?.cancel()
        scrollAnimator = ValueAnimator.ofFloat(blockTop, target).apply {
            duration = SCROLL_MS
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                blockTop = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private class GridMetrics(val gridTop: Float, val lineH: Float, val innerH: Float) {
        val gridH: Float get() = ROWS * lineH      // fixed two-line window
        val gridBottom: Float get() = gridTop + gridH
    }

    private fun gridMetrics(): GridMetrics {
        val innerH = dp(16f)
        val cardPad = dp(14f)
        val gridTop = cardRect.top + cardPad
        // Two rows share the card height left after padding above and below.
        val lineH = (cardRect.bottom - cardPad - gridTop) / ROWS
        return GridMetrics(gridTop, lineH, innerH)
    }

    /** A space is drawn [SPACE_WIDTH_FACTOR] times its glyph width. */
    private fun measureChar(c: Char): Float {
        val w = charPaint.measureText(c.toString())
        return if (c == ' ') w * SPACE_WIDTH_FACTOR else w
    }

    // endregion

    // region Scrolling & char hit test

    /**
     * A press on a letter starts a tap; with 3+ lines the finger also drags the block,
     * stopping any scroll glide.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val idx = charAt(event.getX(0), event.getY(0))
                var handled = false
                if (idx >= 0) {
                    beginTap(idx, event.getPointerId(0), event.getX(0), event.getY(0))
                    handled = true
                }
                // A press can start both a tap and a drag, so a drag does not block a tap until
                // the finger passes the touch slop.
                if (lines.size > ROWS) {
                    dragPointerId = event.getPointerId(0)
                    dragStartY = event.getY(0)
                    dragStartBlockTop = blockTop
                    scrollAnimator?.cancel()
                    handled = true
                }
                // Returning false on DOWN means this view receives no further events for the
                // gesture.
                touching = handled
                return handled
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val upId = event.getPointerId(event.actionIndex)
                // If the dragging finger lifts while another stays down, scrolling stops for the
                // rest of the gesture.
                if (upId == dragPointerId) dragPointerId = -1
                if (upId == tapPointerId) finishTap()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val upId = event.getPointerId(event.actionIndex)
                if (upId == dragPointerId) dragPointerId = -1
                if (upId == tapPointerId) finishTap()
                touching = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touching) return false
                // With no drag, dragPointerId is -1, which matches no pointer, so only the tap
                // check runs.
                val i = event.findPointerIndex(dragPointerId)
                if (i >= 0) {
                    val m = gridMetrics()
                    val delta = event.getY(i) - dragStartY
                    // The offset is taken from the down position, not added up per move. Past
                    // either end the block stays clamped until the finger comes back.
                    blockTop = (dragStartBlockTop + delta).coerceIn(blockTopRange(m))
                    invalidate()
                }
                // Moving beyond the touch slop cancels the tap
                if (tapValid) {
                    val tapIndex = event.findPointerIndex(tapPointerId)
                    // The tap pointer is gone from this event, so the tap cannot complete.
                    if (tapIndex < 0) {
                        cancelTap()
                    } else {
                        val dx = event.getX(tapIndex) - tapDownX
                        val dy = event.getY(tapIndex) - tapDownY
                        // Squared distances are compared to avoid a square root.
                        if (dx * dx + dy * dy > touchSlop * touchSlop) cancelTap()
                    }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                dragPointerId = -1
                cancelTap()
                touching = false
                return true
            }
            else -> return false
        }
    }

    private fun beginTap(charIndex: Int, pointerId: Int, x: Float, y: Float) {
        tapPointerId = pointerId
        tapCharIndex = charIndex
        tapDownX = x
        tapDownY = y
        tapValid = true
        // Any earlier hold is removed first, so at most one hold is pending.
        removeCallbacks(sentenceHoldRunnable)
        postDelayed(sentenceHoldRunnable, SENTENCE_HOLD_MS)
    }

    private fun cancelTap() {
        tapPointerId = -1
        tapCharIndex = -1
        tapValid = false
        removeCallbacks(sentenceHoldRunnable)
    }

    private fun finishTap() {
        // The index is checked against the current text before text[tapIdx] is read.
        if (tapValid && tapCharIndex in text.indices) {
            val tapIdx = tapCharIndex
            // In stress mode, vowels report a stress tap instead of a word tap. Other characters
            // still report word taps.
            if (stressMode && Letters.isVowel(text[tapIdx])) {
                stressListener?.onStressTap(tapIdx)
            } else {
                speechListener?.onWordTap(tapIdx)
            }
        }
        tapPointerId = -1
        tapCharIndex = -1
        tapValid = false
    }

    /** The text index whose x-slot a touch lands in, or -1 outside the populated text. */
    private fun charAt(x: Float, y: Float): Int {
        if (lines.isEmpty()) return -1
        val m = gridMetrics()
        // Rows scrolled outside the two-line window are clipped when drawn, so touches there are
        // not hit-tested.
        if (y < m.gridTop || y >= m.gridBottom) return -1
        // blockTop <= gridTop <= y, so the quotient is non-negative and toInt floors it. Example:
        // blockTop = gridTop - 100, lineH 50, y = gridTop + 10 gives row 2.
        val row = ((y - blockTop) / m.lineH).toInt()
        if (row !in lines.indices) return -1
        val line = lines[row]
        if (line.xOffsets.isEmpty()) return -1

        // Drawing positions glyphs from the card's left inset, mirroring drawTyped
        val rel = x - (cardRect.left + m.innerH)
        for (k in line.xOffsets.indices) {
            val left = line.xOffsets[k]
            // A slot runs to the next character's offset, so the letter gap counts toward the
            // preceding character. The last character ends at its own advance.
            val right = if (k + 1 < line.xOffsets.size) {
                line.xOffsets[k + 1]
            } else {
                left + measureChar(text[line.start + k])
            }
            if (rel >= left && rel < right) return line.start + k
        }
        return -1
    }

    // endregion

    // region Drawing

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.elapsedRealtime()
        drawHeader(canvas, dp(HEADER_LEFT_DP), dp(16f), dp(20f), now)
        drawCard(canvas)
        // Clip rules and text to the two-line grid
        val m = gridMetrics()
        canvas.save()
        canvas.clipRect(
            cardRect.left, m.gridTop, cardRect.right,
            m.gridTop + m.gridH,
        )
        drawRules(canvas)
        drawTyped(canvas, now)
        canvas.restore()
        // Keep animating the blinking space underline and the spinning globe
        if (pendingSpaceIndex != -1 || networkActive) postInvalidateOnAnimation()
    }

    private fun drawHeader(canvas: Canvas, headerLeft: Float, padTop: Float, headerH: Float, now: Long) {
        titlePaint.textSize = dp(13f)
        val fm = titlePaint.fontMetrics
        val textCenterY = padTop + headerH / 2
        // ascent is negative. Example: ascent -12, descent 3 puts the baseline 4.5 below the
        // centre, which centres the glyph box vertically.
        val baseline = textCenterY - (fm.ascent + fm.descent) / 2

        val barH = dp(14f)
        val barW = dp(4f)
        accentPaint.color = 0xFF3D7BD3.toInt()
        canvas.drawRoundRect(
            headerLeft, textCenterY - barH / 2, headerLeft + barW,
            textCenterY + barH / 2, barW / 2, barW / 2, accentPaint,
        )

        val titleX = headerLeft + barW + dp(10f)
        val title = context.getString(R.string.app_name).uppercase()
        canvas.drawText(title, titleX, baseline, titlePaint)

        if (networkActive) {
            val iconX = titleX + titlePaint.measureText(title) + dp(12f)
            val size = dp(20f)
            // Example: now % 2000 = 500 gives 90 degrees.
            val degrees = (now % SPIN_PERIOD_MS) / SPIN_PERIOD_MS.toFloat() * 360f
            canvas.save()
            canvas.translate(iconX, textCenterY - size / 2)
            HeaderGlyphs.drawGlobe(canvas, size, size, 0xFF6E8FB3.toInt(), degrees)
            canvas.restore()
        }
    }

    private fun drawCard(canvas: Canvas) {
        // Two offset translucent rects form the drop shadow
        cardShadow.color = 0x0E31507A
        canvas.drawRect(cardRect.left, cardRect.top + dp(6f), cardRect.right, cardRect.bottom + dp(6f), cardShadow)
        cardShadow.color = 0x1E31507A
        canvas.drawRect(cardRect.left, cardRect.top + dp(2.5f), cardRect.right, cardRect.bottom + dp(2.5f), cardShadow)

        cardFill.color = 0xFFFFFFFF.toInt()
        canvas.drawRect(cardRect, cardFill)
        cardBorder.color = 0xFFD9E5F1.toInt()
        cardBorder.strokeWidth = dp(1f)
        // The stroke is centred on the path, so insetting by half the 1dp width keeps the border
        // inside cardRect.
        val inset = dp(0.5f)
        canvas.drawRect(cardRect.left + inset, cardRect.top + inset, cardRect.right - inset, cardRect.bottom - inset, cardBorder)
    }

    private fun drawTyped(canvas: Canvas, now: Long) {
        if (lines.isEmpty()) return
        val m = gridMetrics()
        val fm = charPaint.fontMetrics
        val textCenterToBaseline = -(fm.ascent + fm.descent) / 2
        val leftX = cardRect.left + m.innerH

        for ((row, line) in lines.withIndex()) {
            // Each glyph's box is centred vertically within its row.
            val baseline = blockTop + (row + 0.5f) * m.lineH + textCenterToBaseline
            val rowTop = blockTop + row * m.lineH
            for (k in line.xOffsets.indices) {
                val charIndex = line.start + k
                val c = text[charIndex]
                charPaint.color = typedColor(c)
                canvas.drawText(c.toString(), leftX + line.xOffsets[k], baseline, charPaint)
                if (stressMode && charIndex in stressed) {
                    drawStressMark(canvas, leftX + line.xOffsets[k], rowTop, m.lineH, c)
                }
                if (charIndex == pendingSpaceIndex) {
                    drawSpaceUnderline(canvas, leftX + line.xOffsets[k], baseline, now)
                }
            }
        }
    }

    /** In stress mode vowels and consonants get their own colours. */
    private fun typedColor(c: Char): Int {
        if (!stressMode) return 0xFF15497E.toInt()
        if (Letters.isVowel(c)) return 0xFFC93A31.toInt()
        if (Letters.isConsonant(c)) return 0xFF1C3E64.toInt()
        return 0xFF15497E.toInt()
    }

    /** A slanted tapered bar above the stressed letter, like an acute accent. */
    private fun drawStressMark(canvas: Canvas, x: Float, rowTop: Float, lineH: Float, c: Char) {
        val gw = charPaint.measureText(c.toString())
        // Reference stroke from lower left to upper right over the glyph
        val x1 = x + gw * 0.3f; val y1 = rowTop + lineH * 0.22f
        val x2 = x + gw * 0.7f; val y2 = rowTop + lineH * 0.06f
        val mx = (x1 + x2) / 2; val my = (y1 + y2) / 2

        // Shorten around the midpoint and shift right
        val sx1 = mx + (x1 - mx) * STRESS_MARK_LENGTH_FRACTION + STRESS_MARK_RIGHT_SHIFT_PX
        val sy1 = my + (y1 - my) * STRESS_MARK_LENGTH_FRACTION
        val sx2 = mx + (x2 - mx) * STRESS_MARK_LENGTH_FRACTION + STRESS_MARK_RIGHT_SHIFT_PX
        val sy2 = my + (y2 - my) * STRESS_MARK_LENGTH_FRACTION

        // Stretch around the new midpoint and shift down
        val cx = (sx1 + sx2) / 2; val cy = (sy1 + sy2) / 2
        val ax = cx + (sx1 - cx) * STRESS_MARK_LENGTH_SCALE
        val ay = cy + (sy1 - cy) * STRESS_MARK_LENGTH_SCALE + STRESS_MARK_DOWN_SHIFT_PX
        val bx = cx + (sx2 - cx) * STRESS_MARK_LENGTH_SCALE
        val by = cy + (sy2 - cy) * STRESS_MARK_LENGTH_SCALE + STRESS_MARK_DOWN_SHIFT_PX

        // Normal for width offsets
        val dx = bx - ax; val dy = by - ay
        val len = kotlin.math.sqrt(dx * dx + dy * dy)
        // The two ends always differ in y while lineH is positive, so len is never zero.
        val nx = -dy / len; val ny = dx / len
        val baseWidth = charPaint.textSize * STRESS_MARK_BASE_WIDTH_EM
        // The top end (b) gets 1.2 of the base width and the bottom end (a) gets 0.8, so the top
        // is 1.5 times as wide.
        val topHalf = STRESS_MARK_TOP_WIDTH_SCALE * baseWidth / 2
        val bottomHalf = baseWidth * STRESS_MARK_BOTTOM_WIDTH_SCALE / 2

        stressMarkPath.reset()
        stressMarkPath.moveTo(ax + nx * bottomHalf, ay + ny * bottomHalf)
        stressMarkPath.lineTo(bx + nx * topHalf, by + ny * topHalf)
        stressMarkPath.lineTo(bx - nx * topHalf, by - ny * topHalf)
        stressMarkPath.lineTo(ax - nx * bottomHalf, ay - ny * bottomHalf)
        stressMarkPath.close()
        canvas.drawPath(stressMarkPath, stressMarkPaint)
    }

    /** Blinking underline marking the pending space. */
    private fun drawSpaceUnderline(canvas: Canvas, x: Float, baseline: Float, now: Long) {
        // Without an anchor the blink phase starts from zero.
        val anchor = spaceBlinkAnchorMs ?: now
        if (!SpaceBlink.isVisible(now - anchor)) return
        val advance = measureChar(' ')
        val inset = advance * SPACE_UNDERLINE_INSET_FRACTION
        spaceUnderlinePaint.strokeWidth = dp(3f)
        canvas.drawLine(x + inset, baseline, x + advance - inset, baseline, spaceUnderlinePaint)
    }

    /** Rules at every line boundary visible in the grid, spanning the text area width. */
    private fun drawRules(canvas: Canvas) {
        val m = gridMetrics()
        rulePaint.strokeWidth = dp(1f)
        val leftX = cardRect.left + m.innerH
        val rightX = cardRect.right - m.innerH
        // The 0.001 margins keep a rule that lies exactly on a grid edge despite float error.
        // Example: blockTop = gridTop - 50 and lineH 50 give rows 1..3, i.e. rules at gridTop, the
        // middle and gridBottom.
        val firstRow = kotlin.math.ceil((m.gridTop - blockTop) / m.lineH - 0.001f).toInt()
        val lastRow = kotlin.math.floor((m.gridBottom - blockTop) / m.lineH + 0.001f).toInt()
        for (row in firstRow..lastRow) {
            val y = blockTop + row * m.lineH
            canvas.drawLine(leftX, y, rightX, y, rulePaint)
        }
    }

    // endregion

    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        /** Left edge of the header's accent bar. */
        private const val HEADER_LEFT_DP = 108f
        /** Gap between adjacent letters, in ems. */
        private const val LETTER_SPACING_EM = 0.1f
        /** Glyph columns the text size is fitted to across the card. */
        private const val NOMINAL_COLS = 20
        /** Lines visible in the card at once. */
        private const val ROWS = 2
        private const val SCROLL_MS = 200L
        /** How long a still press on a letter must last to count as a sentence hold. */
        private const val SENTENCE_HOLD_MS = 1500L
        /** The underline stops this fraction of the space advance in from each end. */
        private const val SPACE_UNDERLINE_INSET_FRACTION = 0.125f
        /** A space is this many times its glyph width. */
        private const val SPACE_WIDTH_FACTOR = 4f
        /** One full turn of the network globe. */
        private const val SPIN_PERIOD_MS = 2000L
        /** Base width of the stress mark, in ems. */
        private const val STRESS_MARK_BASE_WIDTH_EM = 0.07f
        /** Mark width at its top and bottom ends, relative to the base width. */
        private const val STRESS_MARK_TOP_WIDTH_SCALE = 1.2f
        private const val STRESS_MARK_BOTTOM_WIDTH_SCALE = 0.8f
        /** The reference stroke is first shortened to this fraction around its midpoint. */
        private const val STRESS_MARK_LENGTH_FRACTION = 0.25f
        /** The shortened stroke is then stretched this many times around its midpoint. */
        private const val STRESS_MARK_LENGTH_SCALE = 2.5f
        private const val STRESS_MARK_DOWN_SHIFT_PX = 10f
        private const val STRESS_MARK_RIGHT_SHIFT_PX = 10f
    }
}

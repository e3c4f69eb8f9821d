package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * Draws and hit-tests a Russian keyboard layout:
 *
 * - Row 0: a backspace key, two keys wide, at the right edge.
 * - Row 1: Ё and Й Ц У К Е Н Г Ш Щ З Х Ъ.
 * - Row 2: Ф Ы В А П Р О Л Д Ж Э, half a key in, followed by a wider enter key.
 * - Row 3: ! Я Ч С М И Т Ь Б Ю , . ?
 * - Row 4: a space bar seven keys wide, centered under the letters.
 * - Vowels (per [Letters.isVowel]) are drawn in red, other letters in dark blue.
 * - Keys are sent on ACTION_DOWN. Releasing a pointer on the key it pressed
 *   makes the key glow red for [GLOW_MS], after which it fades back to rest.
 * - Several pointers can hold keys at once; the pressed key follows its pointer.
 * - Holding backspace sends [Key.BackspaceWord], timed by [WordEraseHold].
 */
class KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** Receives presses ([Key.Letter], [Key.Space], [Key.Backspace], [Key.Enter],
     *  [Key.Period], [Key.Comma], [Key.Question], [Key.Exclamation]) and [Key.BackspaceWord]
     *  while backspace is held. */
    fun interface OnKeyListener {
        fun onKey(key: Key)
    }

    private var backspaceEnabled = true

    fun setBackspaceEnabled(enabled: Boolean) {
        // Repeating the current state does nothing; re-enabling restores drawing and hit-testing
        // only, not any held press.
        if (backspaceEnabled == enabled) return
        backspaceEnabled = enabled
        if (!enabled) {
            // Dropping the backspace pointer stops it drawing red. Later moves and the release of
            // that pointer find no entry, so it neither glows nor rejoins a key.
            downKeys.entries.removeAll { it.value == Key.Backspace }
            wordEraseHold.disable()
            removeCallbacks(backspaceWordRunnable)
        }
        invalidate()
    }

    private fun scheduleWordErase() {
        val nextAt = wordEraseHold.nextEraseAt() ?: return
        // A due time already past gives a delay of 0 rather than a negative one.
        val delay = (nextAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        postDelayed(backspaceWordRunnable, delay)
    }

    private fun endWordEraseHold(pointerId: Int) {
        // Pending erases are cancelled only when end returns true for this pointer.
        if (wordEraseHold.end(pointerId)) {
            removeCallbacks(backspaceWordRunnable)
        }
    }

    private var listener: OnKeyListener? = null

    fun setOnKeyListener(l: OnKeyListener?) {
        listener = l
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the erase chain and glow state so no posted runnable sends keys after the view
        // leaves the window.
        wordEraseHold.disable()
        removeCallbacks(backspaceWordRunnable)
        glowFade.reset()
    }

    // --- geometry -----------------------------------------------------------

    // Key size, set in [layout].
    private var keyH = 0f
    private var keyW = 0f
    private val rects = HashMap<Key, RectF>()
    // Row index of each key (0 for backspace, 4 for the space bar), used to pick
    // the row's cached gradients in [onDraw].
    private val rows = HashMap<Key, Int>()
    // Gradients per row and fade step, rebuilt in [layout] so drawing doesn't
    // allocate them.
    private val keyShaders = Array(ROWS) { arrayOfNulls<LinearGradient>(FADE_STEPS + 1) }

    private val keyShadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val keyBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val keyBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        isFakeBoldText = true
    }
    private val backspaceLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val spaceLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val enterLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density

    // Soft press glow: key red -> glow interval at full intensity -> fade to rest.
    private val glowFade = GlowFade(GLOW_FADE_MS)
    /**
     * Keyed by pointer id, which stays fixed for a pointer while its index in the event can
     * change.
     */
    private val downKeys = HashMap<Int, Key>() // pointerId -> key, for multi-touch
    private val glowUntil = HashMap<Key, Long>() // key -> elapsedRealtime when its glow elapses

    private fun glow(key: Key) {
        // Releasing a key again while it glows restarts its full interval.
        glowUntil[key] = SystemClock.elapsedRealtime() + GLOW_MS
        postInvalidateOnAnimation()
    }

    // Timing of the repeated word erase while backspace is held.
    private val wordEraseHold =
        WordEraseHold(BACKSPACE_FIRST_WORD_DELAY_MS, BACKSPACE_WORD_REPEAT_MS)
    private val backspaceWordRunnable = Runnable {
        // When elapse returns false, nothing is sent or rescheduled, so the chain of posts stops
        // here.
        if (wordEraseHold.elapse(SystemClock.elapsedRealtime())) {
            listener?.onKey(Key.BackspaceWord)
            scheduleWordErase()
        }
    }

    // A key stays red while a pressing finger rests on it, and until its glow
    // interval has played out.
    private fun isRed(key: Key, now: Long) =
        key in downKeys.values || (glowUntil[key] ?: 0L) > now

    // --- layout -------------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layout(w, h)

    private fun layout(w: Int, h: Int) {
        val pad = dp(KEY_GAP_DP)         // outer inset
        val gap = dp(KEY_GAP_DP)         // horizontal space between keys
        val rowGap = dp(ROW_GAP_DP)      // vertical space between rows, for sizing the keys
        val leftX = pad
        // The width holds Ё, the top row and the backspace key.
        val blocks = BLOCK_KEYS + BACKSPACE_KEYS
        // Width is split into 15 columns (13 letter columns plus 2 for backspace). Example: w =
        // 1080, pad = gap = 24px gives (1080 - 48 - 14 * 24) / 15 = 46.4px.
        keyW = (w - 2 * pad - (blocks - 1) * gap) / blocks
        keyH = (h - 2 * pad - (ROWS - 1) * rowGap) / ROWS + KEY_HEIGHT_BUMP_PX
        val backspaceW = BACKSPACE_KEYS * keyW + (BACKSPACE_KEYS - 1) * gap

        fun colX(col: Float) = leftX + col * (keyW + gap)

        // The top inset is the padding less 75px, never negative; the height left
        // under the five rows, above the bottom padding, is spread over the four
        // gaps between them.
        val topY = (pad - 75f).coerceAtLeast(0f)
        // Real row spacing is refit from the leftover height. Example with h = 600, pad = 24px and
        // topY = 0: keyH = (600 - 48 - 4 * 48) / 5 + 15 = 87, so the gap is (600 - 24 - 5 * 87) /
        // 4 = 35.25. When the rows do not fit, the gap is clamped to 0 and the bottom row runs
        // past the padding.
        val fitRowGap = ((h - pad - topY - ROWS * keyH) / (ROWS - 1)).coerceAtLeast(0f)

        fun rowY(row: Int) = topY + row * (keyH + fitRowGap)
        fun slotRect(col: Float, row: Int) =
            RectF(colX(col), rowY(row), colX(col) + keyW, rowY(row) + keyH)

        rects.clear()
        rows.clear()
        for (row in 0 until ROWS) {
            val top = rowY(row)
            repeat(FADE_STEPS + 1) { step ->
                val red = step / FADE_STEPS.toFloat()
                // Gradient coordinates are view-absolute, so each row needs its own set. Step 0 is
                // rest and step FADE_STEPS is full red, hence FADE_STEPS + 1 entries.
                keyShaders[row][step] = LinearGradient(
                    0f, top, 0f, top + keyH,
                    blendArgb(0xFFFFFFFF.toInt(), 0xFFF3685E.toInt(), red),
                    blendArgb(0xFFF4F8FC.toInt(), 0xFFDC483E.toInt(), red),
                    Shader.TileMode.CLAMP,
                )
            }
        }

        // Backspace, alone in row 0, at the right edge
        val bSlot = blocks - BACKSPACE_KEYS
        run {   // A scoped block keeps bx local to the backspace key.
            val bx = colX(bSlot.toFloat())
            rects[Key.Backspace] =
                RectF(bx, rowY(0), bx + backspaceW, rowY(0) + keyH)
            rows[Key.Backspace] = 0
        }

        // Row 1: Ё, then the top row.
        val homeCount = HOME_ROW.length
        // This is 1 with 15 columns: Ё at column 0, the top row at 1..12, backspace at 13..14.
        val blockPad = (blocks - BLOCK_KEYS) / 2f  // column of the top row's first letter

        rects[Key.Letter(FIRST_TOP_LETTER)] = slotRect(blockPad - 1f, 1)
        rows[Key.Letter(FIRST_TOP_LETTER)] = 1
        for ((index, letter) in TOP_ROW.withIndex()) {
            rects[Key.Letter(letter)] = slotRect(blockPad + index, 1)
            rows[Key.Letter(letter)] = 1
        }

        // Row 2: the home row, half a key in, followed by enter
        val homeX = 0.5f + blockPad
        for ((col, letter) in HOME_ROW.withIndex()) {
            rects[Key.Letter(letter)] = slotRect(col + homeX, 2)
            rows[Key.Letter(letter)] = 2
        }
        // The home row covers columns 1.5..11.5, so enter starts at 12.5 and is 1.75 keys wide.
        val enterX = colX(homeX + homeCount)
        rects[Key.Enter] =
            RectF(enterX, rowY(2), enterX + ENTER_UNITS * keyW + (ENTER_UNITS - 1) * gap, rowY(2) + keyH)
        rows[Key.Enter] = 2

        // Row 3: !, the bottom-row letters, then , . ? — centered in the letter block.
        val bottomWidth = BOTTOM_ROW.length + 4
        val bottomPad = (BLOCK_KEYS - bottomWidth) / 2f + blockPad
        rects[Key.Exclamation] = slotRect(bottomPad, 3)
        rows[Key.Exclamation] = 3
        for ((col, letter) in BOTTOM_ROW.withIndex()) {
            rects[Key.Letter(letter)] = slotRect(bottomPad + 1 + col, 3)
            rows[Key.Letter(letter)] = 3
        }
        rects[Key.Comma] = slotRect(bottomPad + 1 + BOTTOM_ROW.length, 3)
        rows[Key.Comma] = 3
        rects[Key.Period] = slotRect(bottomPad + 2 + BOTTOM_ROW.length, 3)
        rows[Key.Period] = 3
        rects[Key.Question] = slotRect(bottomPad + 3 + BOTTOM_ROW.length, 3)
        rows[Key.Question] = 3

        // Row 4: space, centered under the letter block
        val spanFrom = blockPad
        val spanTo = blockPad + BLOCK_KEYS
        val spaceW = SPACE_KEYS * keyW + (SPACE_KEYS - 1) * gap
        // With blockPad 1 the bar starts at column 1 + (13 - 7) / 2 = 4 and covers columns 4..10.
        val spaceX = colX(spanFrom + (spanTo - spanFrom - SPACE_KEYS) / 2f)
        rects[Key.Space] = RectF(spaceX, rowY(4), spaceX + spaceW, rowY(4) + keyH)
        rows[Key.Space] = 4
    }

    // --- drawing ------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.elapsedRealtime()
        // Expired glows are pruned before isRed reads them. filterValues builds a new map, so
        // removing from glowUntil inside the loop is allowed.
        if (glowUntil.isNotEmpty()) {
            val expired = glowUntil.filterValues { it <= now }.keys
            for (key in expired) glowUntil.remove(key)
        }

        val letterSize = keyH * 0.42f
        letterPaint.textSize = letterSize
        // Ascent is negative, so this offset moves the baseline down until the glyphs sit centered
        // on cy.
        val textY = -(letterPaint.fontMetrics.ascent + letterPaint.fontMetrics.descent) / 2f
        val spaceLabel = context.getString(R.string.key_space)
        // The !! relies on layout having filled rects, through onSizeChanged, before the first
        // draw.
        val spaceY = fitWordLabel(spaceLabelPaint, spaceLabel, rects[Key.Space]!!, letterSize)
        val backspaceLabel = context.getString(R.string.key_backspace)
        val backspaceY =
            fitWordLabel(backspaceLabelPaint, backspaceLabel, rects[Key.Backspace]!!, letterSize)
        val enterLabel = context.getString(R.string.key_enter)
        val enterY = fitWordLabel(enterLabelPaint, enterLabel, rects[Key.Enter]!!, letterSize)

        keyBorder.strokeWidth = dp(1f)
        val radius = dp(12f)

        for ((key, r) in rects) {
            // Disabled backspace is drawn at 127 of 255, about half opacity.
            val alpha = if (key == Key.Backspace && !backspaceEnabled) 127 else 255
            val fade = glowFade.redness(key, isRed(key, now), now)
            val row = rows[key] ?: 0

            drawKeyShadow(canvas, r, radius, fade, alpha)

            // Fill: the row's cached gradient for this fade step.
            keyBg.shader = keyShaders[row][(FADE_STEPS * fade).roundToInt().coerceIn(0, FADE_STEPS)]
            keyBg.alpha = alpha
            canvas.drawRoundRect(r, radius, radius, keyBg)

            // Border blends from pale blue to red along with the fill.
            keyBorder.color = dimmedColor(blendArgb(0xFFD6E3F0.toInt(), 0xFFC93A31.toInt(), fade), alpha)
            // A stroke straddles its path, so the half-width inset keeps the whole border inside
            // the key's rect.
            val half = keyBorder.strokeWidth / 2f
            canvas.drawRoundRect(
                r.left + half, r.top + half, r.right - half, r.bottom - half,
                radius, radius, keyBorder,
            )

            // Letters (red vowels, dark blue consonants) and word labels (gray)
            // turn white as the key reddens.
            val cx = r.centerX()
            val cy = r.centerY()
            when (key) {
                is Key.Letter -> {
                    val ink = if (Letters.isVowel(key.c)) 0xFFC93A31.toInt() else 0xFF1C3E64.toInt()
                    val color = blendArgb(ink, 0xFFFFFFFF.toInt(), fade)
                    drawBoldText(canvas, key.c.toString(), cx, cy + textY, dimmedColor(color, alpha), letterPaint)
                }
                Key.Backspace -> {
                    backspaceLabelPaint.color =
                        dimmedColor(blendArgb(0xFF5F7C99.toInt(), 0xFFFFFFFF.toInt(), fade), alpha)
                    canvas.drawText(backspaceLabel, cx, cy + backspaceY, backspaceLabelPaint)
                }
                Key.Space -> {
                    spaceLabelPaint.color =
                        dimmedColor(blendArgb(0xFF5F7C99.toInt(), 0xFFFFFFFF.toInt(), fade), alpha)
                    canvas.drawText(spaceLabel, cx, cy + spaceY, spaceLabelPaint)
                }
                Key.Enter -> {
                    enterLabelPaint.color =
                        dimmedColor(blendArgb(0xFF5F7C99.toInt(), 0xFFFFFFFF.toInt(), fade), alpha)
                    canvas.drawText(enterLabel, cx, cy + enterY, enterLabelPaint)
                }
                Key.Period, Key.Comma, Key.Question, Key.Exclamation -> {
                    // Punctuation keeps its dark ink while glowing.
                    drawBoldText(
                        canvas, key.typedChar.toString(), cx, cy + textY,
                        dimmedColor(0xFF1C3E64.toInt(), alpha), letterPaint,
                    )
                }
                Key.BackspaceWord -> {
                    // Never laid out; only sent while backspace is held.
                }
            }
        }
        // Keep ticking while any glow interval is still running or the fade is
        // gliding back to rest.
        if (glowUntil.isNotEmpty() || glowFade.hasActiveFade()) postInvalidateOnAnimation()
    }

    /**
     * Sizes [paint] to [labelSize], shrunk to fit [label] within [rect] less 6dp on
     * each side, and returns the offset from the center to the text baseline.
     */
    private fun fitWordLabel(paint: Paint, label: String, rect: RectF, labelSize: Float): Float {
        paint.textSize = labelSize
        val available = rect.width() - dp(12f)
        val measured = paint.measureText(label)
        if (measured > available) {
            // Text width grows with size, so scaling by available / measured shrinks the label to
            // about the space left, e.g. 100 / 125 gives 0.8 times the size.
            paint.textSize = paint.textSize * (available / measured)
        }
        val fm = paint.fontMetrics
        return -(fm.ascent + fm.descent) / 2f
    }

    /** Draws [text] centered at [cx] on [baseline] in [color]. */
    private fun drawBoldText(canvas: Canvas, text: String, cx: Float, baseline: Float, color: Int, paint: Paint) {
        paint.color = color
        canvas.drawText(text, cx, baseline, paint)
    }

    // Two offset layers below the key give it depth; both redden with the key.
    private fun drawKeyShadow(canvas: Canvas, rect: RectF, radius: Float, red: Float, alpha: Int) {
        keyShadow.color = dimmedColor(blendArgb(0x0E31507A, 0x147A3028, red), alpha)
        canvas.drawRoundRect(
            rect.left, rect.top + dp(5f),
            rect.right, rect.bottom + dp(5f),
            radius, radius, keyShadow,
        )

        keyShadow.color = dimmedColor(blendArgb(0x1E31507A, 0x2A7A3028, red), alpha)
        canvas.drawRoundRect(
            rect.left, rect.top + dp(2f),
            rect.right, rect.bottom + dp(2f),
            radius, radius, keyShadow,
        )
    }

    /**
     * Scales the color's own alpha by alpha / 255. Example: shadow alpha 0x1E (30) at 127 gives 30
     * * 127 / 255 = 14; RGB is unchanged.
     */
    private fun dimmedColor(color: Int, alpha: Int): Int =
        if (alpha >= 255) color else (((color ushr 24) and 0xFF) * alpha / 255 shl 24) or (color and 0x00FFFFFF)

    // --- touch --------------------------------------------------------------

    // Each pointer holds at most one key in [downKeys]. Keys are sent when a
    // pointer goes down; the pressed key then follows the pointer as it moves,
    // and lifting on the pressed key starts its glow.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = event.actionIndex
                val key = hit(event.getX(i), event.getY(i))
                if (key != null) {
                    val id = event.getPointerId(i)
                    downKeys[id] = key
                    // Backspace is still sent once right away; the word-erase chain starts only
                    // when begin accepts this pointer.
                    if (key == Key.Backspace && wordEraseHold.begin(id, SystemClock.elapsedRealtime())) {
                        scheduleWordErase()
                    }
                    listener?.onKey(key)
                }
                invalidate()
            }

            // The pressed key follows the pointer; sliding off all keys drops it,
            // and leaving backspace ends its word-erase hold.
            MotionEvent.ACTION_MOVE -> {
                var changed = false
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    // Pointers that went down off every key, or were dropped by sliding off or by
                    // disabling backspace, have no entry and are skipped; sliding back onto a key
                    // does not pick it up again.
                    val active = downKeys[id] ?: continue
                    val key = hit(event.getX(i), event.getY(i))
                    if (key == active) continue
                    if (key == null) downKeys.remove(id) else downKeys[id] = key
                    // The hold ends on any change away from backspace, including onto another key,
                    // so returning to backspace does not restart it.
                    if (active == Key.Backspace) endWordEraseHold(id)
                    changed = true
                }
                if (changed) invalidate()
            }

            // Release the pointer's key; it glows if the pointer lifts on it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = event.actionIndex
                val id = event.getPointerId(i)
                val active = downKeys.remove(id)
                if (active == Key.Backspace) endWordEraseHold(id)
                // The glow goes to whatever key the pointer holds at release, which can be a key
                // it slid onto after going down; that key was never sent, since only ACTION_DOWN
                // and ACTION_POINTER_DOWN call the listener.
                if (active != null && hit(event.getX(i), event.getY(i)) == active) glow(active)
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel releases every pointer at once, without any glow.
                downKeys.clear()
                wordEraseHold.disable()
                removeCallbacks(backspaceWordRunnable)
                invalidate()
            }
        }
        // Returning true even for misses keeps the rest of the gesture coming, so later pointers
        // and moves are still seen.
        return true
    }

    private fun hit(x: Float, y: Float): Key? {
        val key = rects.entries.firstOrNull { (_, r) -> r.contains(x, y) }?.key ?: return null
        // A disabled backspace counts as no key, so pressing it neither sends, highlights nor
        // starts a hold.
        return if (key == Key.Backspace && !backspaceEnabled) null else key
    }

    // --- colors -------------------------------------------------------------

    // Blends each ARGB channel from [from] towards [to] by [t], clamped to 0..1.
    private fun blendArgb(from: Int, to: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val start = from ushr shift and 0xFF
            // toInt truncates toward zero, so blending 0 to 255 at t = 0.5 gives 127; the result
            // always stays within 0..255.
            return (start + (((to ushr shift and 0xFF) - start) * f).toInt()) and 0xFF
        }
        return (channel(24) shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    companion object {
        private const val ROWS = 5
        private val BLOCK_KEYS = TOP_ROW.length + 1  // Ё plus the top row
        private const val SPACE_KEYS = 7            // space bar width, in key units
        private const val ENTER_UNITS = 1.75f       // enter key width, in key units
        private const val BACKSPACE_KEYS = 2        // backspace key width, in key units
        private const val BACKSPACE_DISABLED_ALPHA = 0.50f

        // Spacing between keys and around the grid.
        private const val KEY_GAP_DP = 12f
        // Spacing between rows assumed when sizing the keys.
        private const val ROW_GAP_DP = 24f
        // Extra height added to every key, in pixels.
        private const val KEY_HEIGHT_BUMP_PX = 15f
        // Cached gradient steps between rest and full red.
        private const val FADE_STEPS = 40
        private const val TOP_ROW = "\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a"   // Й Ц У К Е Н Г Ш Щ З Х Ъ
        private const val HOME_ROW = "\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d"         // Ф Ы В А П Р О Л Д Ж Э
        private const val BOTTOM_ROW = "\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e"                   // Я Ч С М И Т Ь Б Ю
        private const val FIRST_TOP_LETTER = '\u0401'   // Ё
        private const val GLOW_MS = 1250L           // glow at full intensity after a release, before fading
        private const val GLOW_FADE_MS = 200L             // fade between red and rest
        private const val BACKSPACE_FIRST_WORD_DELAY_MS = 1000L
        private const val BACKSPACE_WORD_REPEAT_MS = 1000L
    }
}

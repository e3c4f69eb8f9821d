/*
 * All layout happens in onSizeChanged: it rebuilds the body from the raw resources, wraps it in a
 * StaticLayout, and stores the card, its card-local rects and baselines, and the scroll range,
 * resetting the scroll to the top. onTouchEvent tests touches against those rects to dismiss or to
 * start a drag. onDraw paints the dimmed backdrop, the card, the clipped and scrolled body and the
 * close button from the same values. Nothing draws until the first non-zero size has built the
 * layout.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Canvas-drawn licences overlay, like [TermsDialogView]: the parties from [Licenses.PARTIES] and
 * the licence texts of [Licenses.TEXTS], read from their raw resources, in a card whose body
 * scrolls when longer than the card. The close button and a tap outside the card fire
 * [OnDismissedListener].
 */
class LicensesDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    fun interface OnDismissedListener {
        fun onDismissed()
    }

    private var listener: OnDismissedListener? = null

    fun setOnDismissedListener(l: OnDismissedListener?) { listener = l }

    /**
     * Kept in view coordinates, unlike the rects after it; touch tests subtract its corner before
     * checking buttonRect, and onDraw translates the canvas by that corner.
     */
    private val cardRect = RectF()
    /** Card-local, like every rect and baseline below. */
    private val buttonRect = RectF()
    private var contentLeft = 0f
    private var contentTop = 0f
    private var contentBottom = 0f
    private var titleBaseline = 0f
    private var bodyLayout: StaticLayout? = null
    /**
     * Pixels of body scrolled above the clip's top, held in 0..scrollMax; scrollMax is 0 when the
     * whole body fits.
     */
    private var scrollOffset = 0f
    private var scrollMax = 0f
    private var pressed = false
    /**
     * A drag remembers where it began and the offset at that moment, so each MOVE sets the offset
     * from the total finger travel instead of adding up small steps.
     */
    private var dragging = false
    private var dragStartY = 0f
    private var dragStartOffset = 0f

    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Strokes both the card and the button, so onDraw sets its colour again before each of the
     * two.
     */
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val buttonFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF15497E.toInt()
    }
    private val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF35507A.toInt() }
    private val buttonLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF35507A.toInt()
    }

    init {
        isFocusable = false
    }

    /** The body: a heading and a line per party, then a heading and each licence's name and text. */
    private fun buildBody(): CharSequence {
        val body = SpannableStringBuilder()
        fun heading(text: String) {
            val start = body.length
            body.append(text)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the blank lines appended next, and all later text,
            // out of the bold span.
            body.setSpan(StyleSpan(Typeface.BOLD), start, body.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            body.append("\n\n")
        }
        heading(context.getString(R.string.licenses_parties))
        for (party in Licenses.PARTIES) {
            body.append("${party.name} — ${party.license}")
            // A party without a website gets only its name and licence.
            party.website?.let { body.append(", $it") }
            body.append("\n")
        }
        body.append("\n")
        heading(context.getString(R.string.licenses_texts))
        for (party in Licenses.TEXTS) {
            heading(party.license)
            // Each text is read whole as UTF-8 on every size change; trim drops its surrounding
            // blank lines, so the gaps come only from the separators appended here.
            val text = resources.openRawResource(party.text).use { it.readBytes().toString(Charsets.UTF_8) }
            body.append(text.trim()).append("\n\n")
        }
        return body
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size keeps the previous layout; until a real size arrives bodyLayout stays null
        // and onDraw draws nothing.
        if (w <= 0 || h <= 0) return
        titlePaint.textSize = dp(16f)
        bodyPaint.textSize = dp(14f)
        buttonLabelPaint.textSize = dp(16f)
        val padding = dp(32f)
        val buttonH = dp(48f)

        // 72 % of the view's width, at most 95 % of its height, like the terms card.
        val cardWidth = w * 0.72f
        // Held at one pixel or more, so the StaticLayout width stays positive even when the
        // padding is wider than the card.
        val contentWidth = (cardWidth - 2f * padding).toInt().coerceAtLeast(1)
        val body = buildBody()
        val layout = StaticLayout.Builder.obtain(body, 0, body.length, bodyPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
        bodyLayout = layout

        val fm = titlePaint.fontMetrics
        val titleRegion = dp(28f) + fm.descent - fm.ascent + dp(18f)
        // Example at density 1 with a 19 px title line: titleRegion = 28 + 19 + 18 = 65, chrome =
        // 65 + 26 + 48 + 28 = 167. A 500 px body on a 600 px view wants 667 and is capped at 570.
        val chrome = titleRegion + dp(26f) + buttonH + dp(28f)
        val cardHeight = (chrome + layout.height).coerceAtMost(h * 0.95f)
        val left = (w - cardWidth) / 2f
        val top = (h - cardHeight) / 2f
        cardRect.set(left, top, left + cardWidth, top + cardHeight)

        contentLeft = padding
        // The ascent is negative, so the title's top sits exactly 28dp below the card's top.
        titleBaseline = dp(28f) - fm.ascent
        contentTop = titleRegion
        val buttonTop = cardHeight - dp(28f) - buttonH
        contentBottom = buttonTop - dp(26f)
        // Continuing the example: contentBottom = 570 − 28 − 48 − 26 = 468, the visible band is
        // 468 − 65 = 403, and scrollMax = 500 − 403 = 97.
        scrollMax = maxOf(layout.height - (contentBottom - contentTop), 0f)
        // Any resize returns to the top, since an old offset could exceed the new range.
        scrollOffset = 0f
        // The close button is the label plus 30dp on each side, aligned to the content's left
        // edge.
        val buttonW = buttonLabelPaint.measureText(context.getString(R.string.close_button)) + 2f * dp(30f)
        buttonRect.set(contentLeft, buttonTop, contentLeft + buttonW, buttonTop + buttonH)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The button is tested first, in card-local terms; since it lies inside the card,
                // the card test after it would otherwise treat it as plain card area.
                if (buttonRect.contains(event.x - cardRect.left, event.y - cardRect.top)) {
                    pressed = true
                    invalidate()
                    listener?.onDismissed()
                } else if (!cardRect.contains(event.x, event.y)) {
                    listener?.onDismissed()
                } else if (scrollMax > 0f) {
                    dragging = true
                    dragStartY = event.y
                    dragStartOffset = scrollOffset
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Moving the finger up scrolls the body down.
                scrollOffset = (dragStartOffset + dragStartY - event.y).coerceIn(0f, scrollMax)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Both the button highlight and any drag end here.
                pressed = false
                dragging = false
                invalidate()
            }
        }
        // Every event is consumed, so nothing beneath the overlay receives touches.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // No layout yet means no size has arrived, so there is nothing to place.
        val layout = bodyLayout ?: return
        canvas.drawColor(0x9926324A.toInt())
        val cr = dp(12f)
        shadow.color = 0x1E31507A
        // The same rounded rect shifted down by 2.5dp, drawn before the card, so only its lower
        // edge shows below it.
        canvas.drawRoundRect(cardRect.left, cardRect.top + dp(2.5f), cardRect.right, cardRect.bottom + dp(2.5f), cr, cr, shadow)
        cardFill.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(cardRect, cr, cr, cardFill)
        cardBorder.strokeWidth = dp(1f)
        cardBorder.color = 0xFFD9E5F1.toInt()
        canvas.drawRoundRect(cardRect, cr, cr, cardBorder)

        canvas.save()
        // From here on drawing is card-local, matching the values computed in onSizeChanged.
        canvas.translate(cardRect.left, cardRect.top)
        canvas.drawText(context.getString(R.string.licenses_title), contentLeft, titleBaseline, titlePaint)
        canvas.save()
        // The clip's right edge mirrors contentLeft, and the translation by −scrollOffset moves
        // the body up, so lines outside contentTop..contentBottom are hidden.
        canvas.clipRect(contentLeft, contentTop, cardRect.width() - contentLeft, contentBottom)
        canvas.translate(contentLeft, contentTop - scrollOffset)
        layout.draw(canvas)
        // Drops the clip and the scroll shift but keeps the card translation for the button.
        canvas.restore()

        buttonFill.color = if (pressed) 0xFFD4D9DF.toInt() else 0xFFE4E7EB.toInt()
        canvas.drawRoundRect(buttonRect, cr, cr, buttonFill)
        cardBorder.color = 0xFF35507A.toInt()
        canvas.drawRoundRect(buttonRect, cr, cr, cardBorder)
        val fm = buttonLabelPaint.fontMetrics
        canvas.drawText(context.getString(R.string.close_button), buttonRect.centerX(),
            buttonRect.centerY() - (fm.ascent + fm.descent) / 2f, buttonLabelPaint)
        canvas.restore()
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density
}

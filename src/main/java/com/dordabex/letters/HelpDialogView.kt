/*
 * Draws a full-view overlay with a centered card that holds a title, a wrapped description, three
 * single-line text rows and a row of four buttons, and turns touches into listener callbacks.
 * Layout runs in onSizeChanged, which picks a text scale through the companion's fits helper. That
 * helper sets the shared paints and the description layout as a side effect, and onSizeChanged
 * then stores baselines and button rectangles in fields. onDraw and onTouchEvent only read those
 * fields, so nothing is drawn or hit before the view first gets a positive size. The view never
 * removes or hides itself; dismissal only notifies the OnDismissedListener.
 */
package com.dordabex.letters

import android.annotation.SuppressLint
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
 * Modal "about / help" overlay drawn on the canvas.
 *
 * Tapping the close button or anywhere outside the card dismisses it.
 * It also closes by itself 30 s after being attached to the window.
 *
 * Text sizes are scaled down when needed so that the card fits the view.
 */
class HelpDialogView @JvmOverloads constructor(
    context: Context,
    private val version: String,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Called for each dismissal request: the close button, a tap outside the card, or the
     * auto-close timer. Nothing here stops a second call, for example a tap outside after the
     * timer has already fired.
     */
    fun interface OnDismissedListener {
        fun onDismissed()
    }

    /**
     * Fired on ACTION_DOWN inside the terms button, before the finger lifts; the guide and
     * licenses interfaces below work the same way.
     */
    fun interface OnTermsPressed {
        fun onTerms()
    }

    fun interface OnGuidePressed {
        fun onGuide()
    }

    fun interface OnLicensesPressed {
        fun onLicenses()
    }

    /**
     * Every listener is optional; with a null one, a tap on its button still shows the pressed
     * color but calls nothing.
     */
    private var listener: OnDismissedListener? = null
    private var termsListener: OnTermsPressed? = null
    private var guideListener: OnGuidePressed? = null
    private var licensesListener: OnLicensesPressed? = null

    /**
     * Layout results written by onSizeChanged and read by the draw and touch code. They stay zero,
     * and cardRect stays empty, until the view has a positive size.
     */
    private val cardRect = RectF()
    private var contentLeft = 0f
    /**
     * Baselines are absolute y values in view coordinates, already offset by the font ascent.
     */
    private var titleBaseline = 0f
    private var descriptionTop = 0f
    /**
     * Built by fits at the chosen scale; drawLines translates to (contentLeft, descriptionTop)
     * before drawing it.
     */
    private var descriptionLayout: StaticLayout? = null
    private var siteBaseline = 0f
    private var versionBaseline = 0f
    private var licenseBaseline = 0f

    private val termsButtonRect = RectF()
    private val guideButtonRect = RectF()
    private val licensesButtonRect = RectF()
    /**
     * Rectangle of the close button; the other three buttons are laid out left to right from
     * contentLeft.
     */
    private val buttonRect = RectF()

    private enum class Button { NONE, TERMS, GUIDE, LICENSES, CLOSE }
    /**
     * Only selects which fill color a button is drawn with; it is reset on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var pressedButton = Button.NONE

    /**
     * Posted on attach and removed on detach, so a detached view never fires a late dismissal, and
     * each reattach starts a fresh wait.
     */
    private val autoCloseRunnable = Runnable { dismiss() }

    /**
     * These paints are shared by the draw helpers, and each helper sets their color before use, so
     * a color set in one helper does not leak into the next.
     */
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val buttonFill = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Text sizes for this paint and the next three are not set here; fits assigns them on every
     * layout pass.
     */
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFF15497E.toInt()
    }
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = 0xFF35507A.toInt()
    }
    private val descriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = 0xFF35507A.toInt()
    }
    private val buttonLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = 0xFFFFFFFF.toInt()
    }

    /**
     * Keeps the overlay out of key focus; this does not affect touch delivery to onTouchEvent.
     */
    init {
        isFocusable = false
    }

    /**
     * Passing null clears the listener.
     */
    fun setOnDismissedListener(l: OnDismissedListener?) { listener = l }
    fun setOnTermsPressed(l: OnTermsPressed?) { termsListener = l }
    fun setOnGuidePressed(l: OnGuidePressed?) { guideListener = l }
    fun setOnLicensesPressed(l: OnLicensesPressed?) { licensesListener = l }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // AUTO_CLOSE_MS is 30_000, so dismiss() runs 30 s after attach unless the view is detached
        // first.
        postDelayed(autoCloseRunnable, AUTO_CLOSE_MS)
    }

    override fun onDetachedFromWindow() {
        // The callback is removed before super so that a pending dismissal cannot run after the
        // view leaves the window.
        removeCallbacks(autoCloseRunnable)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero or negative size skips layout and keeps the previous rectangles. onDraw then
        // draws the last layout, or nothing if there has never been one.
        if (w <= 0 || h <= 0) return

        val aboutText = context.getString(R.string.help_about)
        val descriptionText = context.getString(R.string.help_description)
        val siteText = context.getString(R.string.help_site)
        val versionText = context.getString(R.string.help_version, version)
        val licenseText = context.getString(R.string.help_license)
        // Only text sizes are scaled later; paddings, gaps and the button height stay fixed in dp
        // at every scale.
        val titleTextSize = dp(16f)
        val bodyTextSize = dp(15f)
        val buttonTextSize = dp(16f)
        val sidePadding = dp(32f)
        val topPadding = dp(28f)
        val bottomPadding = dp(28f)
        val titleDescriptionGap = dp(18f)
        val descriptionSiteGap = dp(10f)
        val siteVersionGap = dp(10f)
        val licenseButtonGap = dp(26f)
        val buttonHeight = dp(48f)

        // The card always takes 68% of the width, and only its height varies. Example at density 2
        // with w = 1080: the card is 734.4 px wide, side padding is 64 px, and the content width
        // is 606 px.
        val maxCardWidth = w * 0.68f
        // coerceAtLeast(1) keeps the StaticLayout width positive on very narrow views.
        val maxContentWidth = ((maxCardWidth - sidePadding * 2f).toInt()).coerceAtLeast(1)
        val maxCardHeight = h * 0.95f
        // Binary search for the largest text scale at which the card still fits.
        val scale = if (fits(
                this,
                titleTextSize,
                bodyTextSize,
                buttonTextSize,
                descriptionText,
                maxContentWidth,
                aboutText,
                siteText,
                versionText,
                licenseText,
                topPadding,
                titleDescriptionGap,
                descriptionSiteGap,
                siteVersionGap,
                licenseButtonGap,
                buttonHeight,
                bottomPadding,
                maxCardHeight,
                1f,
            )) {
            // If the card fits at full size, no search is run.
            1f
        } else {
            // Bisection between 0.35 and 1. After 20 halvings the 0.65 range is under 1e-6. low
            // ends at the largest tested scale that fit, or at 0.35 if none did. So text is never
            // shrunk below 35%, and in that case the card can exceed maxCardHeight.
            var low = 0.35f
            var high = 1f
            repeat(20) {
                val middle = (low + high) / 2f
                if (fits(
                        this,
                        titleTextSize,
                        bodyTextSize,
                        buttonTextSize,
                        descriptionText,
                        maxContentWidth,
                        aboutText,
                        siteText,
                        versionText,
                        licenseText,
                        topPadding,
                        titleDescriptionGap,
                        descriptionSiteGap,
                        siteVersionGap,
                        licenseButtonGap,
                        buttonHeight,
                        bottomPadding,
                        maxCardHeight,
                        middle,
                    )
                ) {
                    low = middle
                } else {
                    high = middle
                }
            }
            low
        }

        // The last call inside the loop may have used a rejected scale and left the paints and
        // descriptionLayout at that size. This call resets them to the chosen scale before the
        // measuring below; its Boolean result is ignored.
        fits(
            this,
            titleTextSize,
            bodyTextSize,
            buttonTextSize,
            descriptionText,
            maxContentWidth,
            aboutText,
            siteText,
            versionText,
            licenseText,
            topPadding,
            titleDescriptionGap,
            descriptionSiteGap,
            siteVersionGap,
            licenseButtonGap,
            buttonHeight,
            bottomPadding,
            maxCardHeight,
            scale,
        )

        // fits assigns descriptionLayout before it can return, so the value is non-null here.
        val descriptionHeight = descriptionLayout!!.height
        val titleMetrics = titlePaint.fontMetrics
        val bodyMetrics = bodyPaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        val bodyHeight = bodyMetrics.descent - bodyMetrics.ascent
        // This is the same sum that fits compares against maxCardHeight, so at any fitting scale
        // the card is at most 95% of the view height.
        val cardHeight = topPadding +
            titleHeight +
            titleDescriptionGap +
            descriptionHeight +
            descriptionSiteGap +
            bodyHeight +
            siteVersionGap +
            bodyHeight +
            siteVersionGap +
            bodyHeight +
            licenseButtonGap +
            buttonHeight +
            bottomPadding

        val left = (w - maxCardWidth) / 2f
        // Vertical centering; if the card is taller than h, top becomes negative.
        val top = (h - cardHeight) / 2f
        cardRect.set(left, top, left + maxCardWidth, top + cardHeight)

        contentLeft = left + sidePadding
        // Ascent is negative, so subtracting it puts the top of the title's glyph box at top +
        // topPadding. Example: top 100, padding 56 and ascent -40 give a baseline of 196.
        titleBaseline = top + topPadding - titleMetrics.ascent
        descriptionTop = top + topPadding + titleHeight + titleDescriptionGap
        // Each body row starts one bodyHeight plus siteVersionGap below the top of the previous
        // row; the lines below repeat the card-height sum up to that row.
        siteBaseline = descriptionTop + descriptionHeight + descriptionSiteGap - bodyMetrics.ascent
        versionBaseline = descriptionTop + descriptionHeight + descriptionSiteGap + bodyHeight +
            siteVersionGap - bodyMetrics.ascent
        licenseBaseline = descriptionTop + descriptionHeight + descriptionSiteGap + bodyHeight +
            siteVersionGap + bodyHeight + siteVersionGap - bodyMetrics.ascent

        val termsButtonText = context.getString(R.string.help_terms)
        val guideButtonText = context.getString(R.string.help_guide)
        val licensesButtonText = context.getString(R.string.help_licenses)
        val closeText = context.getString(R.string.close_button)
        // Each button is its label width plus 30 dp on each side, measured with buttonLabelPaint
        // at the size fits left it at.
        val termsButtonWidth = buttonLabelPaint.measureText(termsButtonText) + dp(30f) * 2f
        val guideButtonWidth = buttonLabelPaint.measureText(guideButtonText) + dp(30f) * 2f
        val licensesButtonWidth = buttonLabelPaint.measureText(licensesButtonText) + dp(30f) * 2f
        val closeButtonWidth = buttonLabelPaint.measureText(closeText) + dp(30f) * 2f
        // buttonTop is the card top plus the card-height sum up to the button row, so
        // bottomPadding remains below the buttons.
        val buttonTop = top + topPadding + titleHeight + titleDescriptionGap + descriptionHeight +
            descriptionSiteGap + bodyHeight + siteVersionGap + bodyHeight +
            siteVersionGap + bodyHeight + licenseButtonGap
        termsButtonRect.set(
            contentLeft,
            buttonTop,
            contentLeft + termsButtonWidth,
            buttonTop + buttonHeight,
        )
        // Buttons are separated by 12 dp, the same gap fits adds when it checks the width of the
        // row.
        val guideButtonLeft = contentLeft + termsButtonWidth + dp(12f)
        guideButtonRect.set(
            guideButtonLeft,
            buttonTop,
            guideButtonLeft + guideButtonWidth,
            buttonTop + buttonHeight,
        )
        val licensesButtonLeft = guideButtonLeft + guideButtonWidth + dp(12f)
        licensesButtonRect.set(
            licensesButtonLeft,
            buttonTop,
            licensesButtonLeft + licensesButtonWidth,
            buttonTop + buttonHeight,
        )
        // The close button is right-aligned to the content edge. fits counts a 12 dp gap before
        // it, so at any fitting scale it sits at least 12 dp right of the licenses button.
        val contentRight = cardRect.right - sidePadding
        buttonRect.set(
            contentRight - closeButtonWidth,
            buttonTop,
            contentRight,
            buttonTop + buttonHeight,
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Callbacks fire on ACTION_DOWN, not on lift, so a press that then slides off a button
        // still counts.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                when {
                    // Button rectangles are checked before the outside-card test. A touch inside
                    // the card that hits no button matches no branch and is ignored.
                    termsButtonRect.contains(x, y) -> {
                        pressedButton = Button.TERMS
                        invalidate()
                        termsListener?.onTerms()
                    }
                    guideButtonRect.contains(x, y) -> {
                        pressedButton = Button.GUIDE
                        invalidate()
                        guideListener?.onGuide()
                    }
                    licensesButtonRect.contains(x, y) -> {
                        pressedButton = Button.LICENSES
                        invalidate()
                        licensesListener?.onLicenses()
                    }
                    buttonRect.contains(x, y) -> {
                        pressedButton = Button.CLOSE
                        invalidate()
                        dismiss()
                    }
                    !cardRect.contains(x, y) -> {
                        dismiss()
                    }
                }
            }
            // Clearing the pressed state on UP and CANCEL shows the press color only while the
            // finger is down; invalidate runs only when the state actually changes.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                if (pressedButton != Button.NONE) {
                    pressedButton = Button.NONE
                    invalidate()
                }
            }
        }
        // Returning true for every event keeps all touches, inside or outside the card, away from
        // views beneath the overlay. It also lets this view receive the UP and CANCEL that follow
        // its DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // cardRect stays empty until onSizeChanged has laid out a positive size.
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return
        // The fill covers the whole view behind the card.
        canvas.drawColor(0x9926324A.toInt())
        // Draw order matters: the card goes first so the text and buttons paint on top of it.
        drawCard(canvas)
        drawLines(canvas)
        drawButtons(canvas)
    }

    private fun drawCard(canvas: Canvas) {
        // Two copies of the card, offset 6 dp and 2.5 dp lower, are drawn first as a layered
        // shadow. Then comes the fill, then a 1 dp border inset by half its width so the stroke
        // stays inside cardRect.
        val r = dp(CORNER_RADIUS_DP)
        shadow.color = 0x0E35107A
        canvas.drawRoundRect(
            cardRect.left, cardRect.top + dp(6f), cardRect.right, cardRect.bottom + dp(6f),
            r, r, shadow,
        )
        shadow.color = 0x1E35107A
        canvas.drawRoundRect(
            cardRect.left, cardRect.top + dp(2.5f), cardRect.right, cardRect.bottom + dp(2.5f),
            r, r, shadow,
        )
        cardFill.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(cardRect, r, r, cardFill)
        cardBorder.color = 0xFFD9E5F1.toInt()
        cardBorder.strokeWidth = dp(1f)
        canvas.drawRoundRect(
            cardRect.left + dp(0.5f), cardRect.top + dp(0.5f),
            cardRect.right - dp(0.5f), cardRect.bottom - dp(0.5f),
            r, r, cardBorder,
        )
    }

    private fun drawLines(canvas: Canvas) {
        // Strings are fetched again on every draw. They come from the same resources that
        // onSizeChanged measured, so the stored positions still match.
        canvas.drawText(context.getString(R.string.help_about), contentLeft, titleBaseline, titlePaint)
        descriptionLayout?.let { layout ->
            canvas.save()
            canvas.translate(contentLeft, descriptionTop)
            layout.draw(canvas)
            canvas.restore()
        }
        canvas.drawText(context.getString(R.string.help_site), contentLeft, siteBaseline, bodyPaint)
        canvas.drawText(context.getString(R.string.help_version, version), contentLeft, versionBaseline, bodyPaint)
        canvas.drawText(context.getString(R.string.help_license), contentLeft, licenseBaseline, bodyPaint)
    }

    private fun drawButtons(canvas: Canvas) {
        drawButton(canvas, termsButtonRect, R.string.help_terms, pressedButton == Button.TERMS)
        drawButton(canvas, guideButtonRect, R.string.help_guide, pressedButton == Button.GUIDE)
        drawButton(canvas, licensesButtonRect, R.string.help_licenses, pressedButton == Button.LICENSES)
        drawCloseButton(canvas)
    }

    /**
     * Draws a filled button with a centered label. The baseline centerY - (ascent + descent) / 2
     * centers the glyph box: with ascent -30, descent 8 and centerY 200, the baseline is 211.
     */
    private fun drawButton(canvas: Canvas, rect: RectF, labelRes: Int, pressed: Boolean) {
        val r = dp(CORNER_RADIUS_DP)
        buttonFill.color = if (pressed) 0xFF2E62AC.toInt() else 0xFF3D7BD3.toInt()
        canvas.drawRoundRect(rect, r, r, buttonFill)
        // drawCloseButton leaves buttonLabelPaint in its own color, so the color is reset here on
        // each call.
        buttonLabelPaint.color = 0xFFFFFFFF.toInt()
        val metrics = buttonLabelPaint.fontMetrics
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(context.getString(labelRes), rect.centerX(), baseline, buttonLabelPaint)
    }

    private fun drawCloseButton(canvas: Canvas) {
        val r = dp(CORNER_RADIUS_DP)
        buttonFill.color = if (pressedButton == Button.CLOSE) 0xFFD4D9DF.toInt() else 0xFFE4E7EB.toInt()
        canvas.drawRoundRect(buttonRect, r, r, buttonFill)
        // Reuses cardBorder with another color; drawCard sets its own color and width each time,
        // so the change does not carry over.
        cardBorder.color = 0xFF35507A.toInt()
        cardBorder.strokeWidth = dp(1f)
        canvas.drawRoundRect(
            buttonRect.left + dp(0.5f), buttonRect.top + dp(0.5f),
            buttonRect.right - dp(0.5f), buttonRect.bottom - dp(0.5f),
            r, r, cardBorder,
        )
        buttonLabelPaint.color = 0xFF35507A.toInt()
        val metrics = buttonLabelPaint.fontMetrics
        val baseline = buttonRect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(context.getString(R.string.close_button), buttonRect.centerX(), baseline, buttonLabelPaint)
    }

    /**
     * Only notifies the listener. The view stays attached, and only detaching it cancels the
     * auto-close timer.
     */
    private fun dismiss() {
        listener?.onDismissed()
    }

    /**
     * Converts dp to pixels with the display density: at density 2.75, dp(16f) is 44 px.
     */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    companion object {
        private const val CORNER_RADIUS_DP = 12f
        private const val AUTO_CLOSE_MS = 30_000L

        /**
         * Applies [scale] to all text sizes, rebuilds the description layout and
         * reports whether the content fits both the width and [maxCardHeight].
         */
        private fun fits(
            view: HelpDialogView,
            titleTextSize: Float,
            bodyTextSize: Float,
            buttonTextSize: Float,
            description: String,
            maxContentWidth: Int,
            aboutText: String,
            siteText: String,
            versionText: String,
            licenseText: String,
            topPadding: Float,
            titleDescriptionGap: Float,
            descriptionSiteGap: Float,
            siteVersionGap: Float,
            licenseButtonGap: Float,
            buttonHeight: Float,
            bottomPadding: Float,
            maxCardHeight: Float,
            scale: Float,
        ): Boolean {
            // Title and button labels use their own base sizes, while the description and the
            // three body rows share bodyTextSize.
            view.titlePaint.textSize = titleTextSize * scale
            view.bodyPaint.textSize = bodyTextSize * scale
            view.descriptionPaint.textSize = bodyTextSize * scale
            view.buttonLabelPaint.textSize = buttonTextSize * scale

            // The description wraps to maxContentWidth, so it only adds height; the width test
            // below covers the single-line texts and the button row.
            val descriptionLayout = StaticLayout.Builder
                .obtain(description, 0, description.length, view.descriptionPaint, maxContentWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
            view.descriptionLayout = descriptionLayout

            val termsButtonText = view.context.getString(R.string.help_terms)
            val guideButtonText = view.context.getString(R.string.help_guide)
            val licensesButtonText = view.context.getString(R.string.help_licenses)
            val closeText = view.context.getString(R.string.close_button)
            // Button-row width: four labels, 30 dp of padding on each side of each, and three 12
            // dp gaps, matching the positions set in onSizeChanged.
            val buttonsWidth = view.buttonLabelPaint.measureText(termsButtonText) + view.dp(30f) * 2f + view.dp(12f) +
                view.buttonLabelPaint.measureText(guideButtonText) + view.dp(30f) * 2f + view.dp(12f) +
                view.buttonLabelPaint.measureText(licensesButtonText) + view.dp(30f) * 2f + view.dp(12f) +
                view.buttonLabelPaint.measureText(closeText) + view.dp(30f) * 2f
            val maxWidth = maxOf(
                view.titlePaint.measureText(aboutText),
                view.bodyPaint.measureText(siteText),
                view.bodyPaint.measureText(versionText),
                view.bodyPaint.measureText(licenseText),
                buttonsWidth,
            )
            // A width failure skips the height sum, but descriptionLayout and the paints have
            // already been changed.
            if (maxWidth > maxContentWidth) return false

            val titleMetrics = view.titlePaint.fontMetrics
            val bodyMetrics = view.bodyPaint.fontMetrics
            val titleHeight = titleMetrics.descent - titleMetrics.ascent
            val bodyHeight = bodyMetrics.descent - bodyMetrics.ascent
            val totalHeight = topPadding +
                titleHeight +
                titleDescriptionGap +
                descriptionLayout.height +
                descriptionSiteGap +
                bodyHeight +
                siteVersionGap +
                bodyHeight +
                siteVersionGap +
                bodyHeight +
                licenseButtonGap +
                buttonHeight +
                bottomPadding
            // The height check uses the same sum that onSizeChanged uses for cardHeight.
            return totalHeight <= maxCardHeight
        }
    }
}

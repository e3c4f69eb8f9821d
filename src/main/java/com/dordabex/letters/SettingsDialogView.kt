/*
 * Draws a modal settings card over a translucent scrim and turns taps into listener callbacks for
 * speaker choice, word volume, auto-space, clearing the cache and dismissal. Whenever the view
 * gets a size, or text that changes the layout is set, layoutCard searches for a text scale at
 * which every row fits. It then stores the row rectangles and baselines in fields. onDraw paints
 * from those fields, and onTouchEvent hit-tests against the same rectangles, so both depend on
 * layoutCard having run first. Setters called from outside change state quietly, while user
 * gestures change the same state and also notify the matching listener.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class SettingsDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    fun interface OnDismissedListener {
        fun onDismissed()
    }

    fun interface OnClearCachePressed {
        fun onClearCache()
    }

    fun interface OnSpeakerSelected {
        fun onSpeakerSelected(speaker: TtsSpeaker)
    }

    fun interface OnAutoSpaceToggled {
        fun onAutoSpaceToggled(enabled: Boolean)
    }

    fun interface OnWordVolumeChanged {
        fun onWordVolumeChanged(percent: Int)
    }

    /**
     * Records which control is held down so that drawing can show its pressed colour; it is set on
     * ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private enum class Button {
        NONE,
        XENIA,
        EUGENE,
        AUTO_SPACE,
        CLEAR,
        CLOSE,
    }

    /**
     * Each listener may be null, in which case the matching gesture still updates and redraws the
     * view but notifies no one.
     */
    private var listener: OnDismissedListener? = null
    private var clearListener: OnClearCachePressed? = null
    private var speakerListener: OnSpeakerSelected? = null
    private var autoSpaceListener: OnAutoSpaceToggled? = null
    private var wordVolumeListener: OnWordVolumeChanged? = null

    /**
     * State shown by the card. Setters change it without firing listeners; only touch handlers
     * fire them.
     */
    private var autoSpaceEnabled = true
    private var selectedSpeaker = TtsSpeaker.DEFAULT
    /**
     * Percentage kept in 0..100 by both setWordVolume and onVolumeMove.
     */
    private var wordVolume = 20
    private var cacheSize = SizeFormat.format(0L)
    /**
     * True from an ACTION_DOWN inside volumeHitRect until the next ACTION_UP or ACTION_CANCEL;
     * while true, ACTION_MOVE drags the knob.
     */
    private var sliding = false

    /**
     * Layout results written only by layoutCard. Until the first layout they are empty, and
     * RectF.contains returns false for an empty rect, so an early ACTION_DOWN reaches the
     * outside-card branch and dismisses.
     */
    private var cardRect = RectF()
    private var xeniaButtonRect = RectF()
    private var eugeneButtonRect = RectF()
    private var volumeTrackRect = RectF()
    private var volumeHitRect = RectF()
    private var checkBoxRect = RectF()
    private var checkBoxRowRect = RectF()
    private var clearButtonRect = RectF()
    private var buttonRect = RectF()
    private var contentLeft = 0f
    private var contentRight = 0f
    private var titleBaseline = 0f
    private var voiceLabelBaseline = 0f
    private var volumeLabelBaseline = 0f
    private var checkBoxLabelX = 0f
    private var checkBoxLabelBaseline = 0f
    private var sizeBaseline = 0f
    private var pressedButton = Button.NONE

    /**
     * Several paints are shared between drawing steps, so each draw method sets colour and stroke
     * width itself before use instead of relying on earlier values.
     */
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val buttonFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.DEFAULT_BOLD
        color = Color.rgb(21, 73, 126)
    }
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = Color.rgb(53, 80, 122)
    }
    private val buttonLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = Color.WHITE
    }
    private val voiceLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = Color.rgb(53, 80, 122)
    }
    private val checkBoxLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        color = Color.rgb(53, 80, 122)
    }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        isFocusable = false
    }

    fun setOnDismissedListener(l: OnDismissedListener?) {
        listener = l
    }

    fun setOnClearCachePressed(l: OnClearCachePressed?) {
        clearListener = l
    }

    fun setOnSpeakerSelected(l: OnSpeakerSelected?) {
        speakerListener = l
    }

    fun setOnAutoSpaceToggled(l: OnAutoSpaceToggled?) {
        autoSpaceListener = l
    }

    fun setOnWordVolumeChanged(l: OnWordVolumeChanged?) {
        wordVolumeListener = l
    }

    /**
     * No relayout is needed here because the checkbox label text does not change, only its drawn
     * state.
     */
    fun setAutoSpace(enabled: Boolean) {
        if (autoSpaceEnabled == enabled) return
        autoSpaceEnabled = enabled
        invalidate()
    }

    /**
     * Relayout runs only when the view already has a size; otherwise onSizeChanged will lay out
     * later.
     */
    fun setSpeaker(speaker: TtsSpeaker) {
        if (selectedSpeaker == speaker) return
        selectedSpeaker = speaker
        if (width > 0 && height > 0) layoutCard()
        invalidate()
    }

    /**
     * Out-of-range input is clamped, for example 130 becomes 100, and an unchanged value skips the
     * redraw.
     */
    fun setWordVolume(percent: Int) {
        val next = percent.coerceIn(0, 100)
        if (wordVolume == next) return
        wordVolume = next
        invalidate()
    }

    /**
     * The size string is part of a measured line, so a change can alter the fitting scale and
     * requires a full relayout when sized.
     */
    fun setCacheSize(size: String) {
        if (cacheSize == size) return
        cacheSize = size
        if (width > 0 && height > 0) layoutCard()
        invalidate()
    }

    /**
     * A zero width or height would give a meaningless card, so layout waits for a real size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) layoutCard()
    }

    /**
     * Shrinks the text scale until the widest row fits the card's content width and the total
     * height fits the available height, then places every row top to bottom and records rectangles
     * and baselines for drawing and hit-testing.
     */
    private fun layoutCard() {
        val viewWidth = width
        val viewHeight = height
        val title = context.getString(R.string.settings_title)
        val speakerTitle = context.getString(R.string.tts_speaker_title)
        val volumeTitle = context.getString(R.string.settings_word_volume)
        val xeniaLabel = context.getString(R.string.tts_speaker_xenia)
        val eugeneLabel = context.getString(R.string.tts_speaker_eugene)
        val clearLabel = context.getString(R.string.settings_clear_cache)
        val closeLabel = context.getString(R.string.close_button)
        val autoSpaceLabel = context.getString(R.string.settings_auto_space)
        val sizeLabel = context.getString(R.string.settings_cache_size, cacheSize)
        val baseTitleSize = dp(16f)
        val baseBodySize = dp(15f)
        val baseButtonSize = dp(16f)
        val horizontalPadding = dp(32f)
        val topPadding = dp(28f)
        val bottomPadding = dp(28f)
        val titleGap = dp(18f)
        val rowGap = dp(16f)
        val buttonHeight = dp(48f)
        val checkBoxSize = dp(32f)
        val checkBoxGap = dp(12f)
        val voiceGap = dp(16f)
        // The card takes 68% of the view width. For example, a 1000 px wide view at density 2
        // gives a 680 px card, and after 64 px padding on each side maxContentWidth is 552.
        val cardWidth = viewWidth * 0.68f
        // Clamped to at least 1 so that a very narrow view still yields a positive width limit.
        val maxContentWidth = Math.max((cardWidth - 2f * horizontalPadding).toInt(), 1)
        // The card may use up to 95% of the view height.
        val availableHeight = viewHeight * 0.95f
        // The search range is [0.35, 1.0]. Full size is tried first, and the search runs only if
        // it does not fit.
        var lo = 0.35f
        var hi = 1.0f
        var scale = 1.0f
        // Binary search for the largest text scale at which the card still fits.
        if (!layoutCardFits(
                maxContentWidth,
                availableHeight,
                title,
                speakerTitle,
                volumeTitle,
                xeniaLabel,
                eugeneLabel,
                closeLabel,
                clearLabel,
                autoSpaceLabel,
                sizeLabel,
                baseTitleSize,
                baseBodySize,
                baseButtonSize,
                topPadding,
                bottomPadding,
                titleGap,
                rowGap,
                buttonHeight,
                checkBoxSize,
                checkBoxGap,
                voiceGap,
                scale,
            )
        ) {
            // Twenty halvings shrink the 0.65-wide range to under a millionth, so lo ends at the
            // largest tested scale that fit.
            repeat(20) {
                val candidate = (lo + hi) / 2.0f
                if (layoutCardFits(
                        maxContentWidth,
                        availableHeight,
                        title,
                        speakerTitle,
                        volumeTitle,
                        xeniaLabel,
                        eugeneLabel,
                        closeLabel,
                        clearLabel,
                        autoSpaceLabel,
                        sizeLabel,
                        baseTitleSize,
                        baseBodySize,
                        baseButtonSize,
                        topPadding,
                        bottomPadding,
                        titleGap,
                        rowGap,
                        buttonHeight,
                        checkBoxSize,
                        checkBoxGap,
                        voiceGap,
                        candidate,
                    )
                ) {
                    lo = candidate
                } else {
                    hi = candidate
                }
            }
            // lo is never tested at its starting value, so if even the smallest candidate fails,
            // the scale stays at 0.35 and the card may overflow.
            scale = lo
        }
        // Applies the chosen text sizes to the paints.
        layoutCardFits(
            maxContentWidth,
            availableHeight,
            title,
            speakerTitle,
            volumeTitle,
            xeniaLabel,
            eugeneLabel,
            closeLabel,
            clearLabel,
            autoSpaceLabel,
            sizeLabel,
            baseTitleSize,
            baseBodySize,
            baseButtonSize,
            topPadding,
            bottomPadding,
            titleGap,
            rowGap,
            buttonHeight,
            checkBoxSize,
            checkBoxGap,
            voiceGap,
            scale,
        )

        // The last layoutCardFits call inside the loop may have been a failing candidate, so the
        // preceding call re-applies the chosen scale before these metrics are read.
        val titleMetrics = titlePaint.fontMetrics
        val bodyMetrics = bodyPaint.fontMetrics
        val labelMetrics = voiceLabelPaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        val bodyHeight = bodyMetrics.descent - bodyMetrics.ascent
        // Six stacked rows: title, voice buttons, volume slider, checkbox, cache-size text and
        // bottom buttons. This must match the height sum in layoutCardFits, or the fit test and
        // the placed card disagree.
        val cardHeight = topPadding +
            titleHeight +
            titleGap +
            buttonHeight +
            rowGap +
            buttonHeight +
            rowGap +
            checkBoxSize +
            rowGap +
            bodyHeight +
            rowGap +
            buttonHeight +
            bottomPadding
        // The card is centred in both directions; it can extend past the view if the minimum scale
        // still did not fit.
        val cardLeft = (viewWidth - cardWidth) / 2f
        val cardTop = (viewHeight - cardHeight) / 2f
        cardRect.set(cardLeft, cardTop, cardLeft + cardWidth, cardTop + cardHeight)
        contentLeft = cardLeft + horizontalPadding
        contentRight = cardLeft + cardWidth - horizontalPadding

        val contentTop = cardTop + topPadding
        // ascent is negative, so subtracting it moves the baseline down from the row top by the
        // glyph height above the baseline.
        titleBaseline = contentTop - titleMetrics.ascent
        val voiceRowTop = contentTop + titleHeight + titleGap
        // Vertically centres the text on the button row. For example, ascent -30 and descent 8 put
        // the baseline 11 px below the row's middle.
        voiceLabelBaseline = voiceRowTop + buttonHeight / 2f - (labelMetrics.ascent + labelMetrics.descent) / 2f
        val speakerLabelWidth = voiceLabelPaint.measureText(speakerTitle)
        // Each pill button is its label width plus 30 dp of padding on each side; layoutCardFits
        // uses the same formula.
        val xeniaWidth = buttonLabelPaint.measureText(xeniaLabel) + 2f * dp(30f)
        val eugeneWidth = buttonLabelPaint.measureText(eugeneLabel) + 2f * dp(30f)
        // Voice buttons follow the label after voiceGap, with 12 dp between the two buttons.
        val xeniaLeft = contentLeft + speakerLabelWidth + voiceGap
        xeniaButtonRect.set(xeniaLeft, voiceRowTop, xeniaLeft + xeniaWidth, voiceRowTop + buttonHeight)
        val eugeneLeft = xeniaLeft + xeniaWidth + dp(12f)
        eugeneButtonRect.set(eugeneLeft, voiceRowTop, eugeneLeft + eugeneWidth, voiceRowTop + buttonHeight)

        val volumeRowTop = voiceRowTop + buttonHeight + rowGap
        // The slider track is centred vertically in a row as tall as a button.
        val volumeTop = volumeRowTop + buttonHeight / 2f
        volumeLabelBaseline = volumeTop - (labelMetrics.ascent + labelMetrics.descent) / 2f
        val trackHeight = dp(VOLUME_TRACK_DP)
        val volumeTitleWidth = voiceLabelPaint.measureText(volumeTitle)
        val trackLeft = contentLeft + volumeTitleWidth + voiceGap
        // The track takes all remaining width to contentRight after its label, which
        // layoutCardFits guarantees is at least VOLUME_TRACK_MIN_DP.
        volumeTrackRect.set(trackLeft, volumeTop - trackHeight / 2f, contentRight, volumeTop + trackHeight / 2f)
        // The touch area is wider than the thin track by 12 dp on each side and spans the full row
        // height, so the knob is easy to grab at either end.
        volumeHitRect.set(
            volumeTrackRect.left - dp(12f),
            volumeRowTop,
            volumeTrackRect.right + dp(12f),
            volumeRowTop + buttonHeight,
        )

        val checkBoxTop = volumeRowTop + buttonHeight + rowGap
        checkBoxRect.set(contentLeft, checkBoxTop, contentLeft + checkBoxSize, checkBoxTop + checkBoxSize)
        checkBoxLabelX = contentLeft + checkBoxSize + checkBoxGap
        checkBoxLabelBaseline =
            checkBoxTop + checkBoxSize / 2f - (checkBoxLabelPaint.fontMetrics.ascent + checkBoxLabelPaint.fontMetrics.descent) / 2f
        // The hit area covers the box and its label, so tapping the text also toggles auto-space.
        checkBoxRowRect.set(
            contentLeft,
            checkBoxTop,
            contentLeft + checkBoxSize + checkBoxGap + checkBoxLabelPaint.measureText(autoSpaceLabel),
            checkBoxTop + checkBoxSize,
        )

        val sizeTop = checkBoxTop + checkBoxSize + rowGap
        // The cache-size text starts its glyph top at sizeTop.
        sizeBaseline = sizeTop - bodyMetrics.ascent

        val buttonTop = sizeTop + bodyHeight + rowGap
        val clearWidth = buttonLabelPaint.measureText(clearLabel) + 2f * dp(30f)
        val closeWidth = buttonLabelPaint.measureText(closeLabel) + 2f * dp(30f)
        clearButtonRect.set(contentLeft, buttonTop, contentLeft + clearWidth, buttonTop + buttonHeight)
        // Clear is left-aligned and close is right-aligned on the same row.
        buttonRect.set(contentRight - closeWidth, buttonTop, contentRight, buttonTop + buttonHeight)
    }

    // Sets the text sizes for the given scale and reports whether the card content fits.
    private fun layoutCardFits(
        maxContentWidth: Int,
        availableHeight: Float,
        title: String,
        speakerTitle: String,
        volumeTitle: String,
        xeniaLabel: String,
        eugeneLabel: String,
        closeLabel: String,
        clearLabel: String,
        autoSpaceLabel: String,
        sizeLabel: String,
        baseTitleSize: Float,
        baseBodySize: Float,
        baseButtonSize: Float,
        topPadding: Float,
        bottomPadding: Float,
        titleGap: Float,
        rowGap: Float,
        buttonHeight: Float,
        checkBoxSize: Float,
        checkBoxGap: Float,
        voiceGap: Float,
        scale: Float,
    ): Boolean {
        // Side effect relied on by layoutCard: the paints keep these sizes after the call returns,
        // whether or not the layout fits.
        titlePaint.textSize = baseTitleSize * scale
        bodyPaint.textSize = baseBodySize * scale
        voiceLabelPaint.textSize = baseBodySize * scale
        checkBoxLabelPaint.textSize = baseBodySize * scale
        buttonLabelPaint.textSize = baseButtonSize * scale

        // Mirrors the voice row layout in layoutCard: label, gap, two padded buttons and a 12 dp
        // space.
        val voiceWidth =
            voiceLabelPaint.measureText(speakerTitle) +
                voiceGap +
                buttonLabelPaint.measureText(xeniaLabel) +
                2f * dp(30f) +
                dp(12f) +
                buttonLabelPaint.measureText(eugeneLabel) +
                2f * dp(30f)
        // The slider row only needs room for its label plus a minimum track length, because the
        // track stretches to fill the rest.
        val volumeWidth = voiceLabelPaint.measureText(volumeTitle) + voiceGap + dp(VOLUME_TRACK_MIN_DP)
        val checkBoxWidth = checkBoxSize + checkBoxGap + checkBoxLabelPaint.measureText(autoSpaceLabel)
        val buttonWidth =
            buttonLabelPaint.measureText(clearLabel) +
                2f * dp(30f) +
                dp(12f) +
                buttonLabelPaint.measureText(closeLabel) +
                2f * dp(30f)
        val contentWidth = maxOf(
            titlePaint.measureText(title),
            voiceWidth,
            volumeWidth,
            checkBoxWidth,
            bodyPaint.measureText(sizeLabel),
            buttonWidth,
        )
        // The width test runs first; a too-wide layout fails without measuring heights.
        if (contentWidth > maxContentWidth) return false

        val titleHeight = titlePaint.fontMetrics.descent - titlePaint.fontMetrics.ascent
        val bodyHeight = bodyPaint.fontMetrics.descent - bodyPaint.fontMetrics.ascent
        // Same row sum as layoutCard; only the text rows scale, while paddings, gaps, button and
        // checkbox heights stay fixed.
        val cardHeight = topPadding + titleHeight + titleGap + buttonHeight + rowGap + buttonHeight + rowGap + checkBoxSize + rowGap + bodyHeight + rowGap + buttonHeight + bottomPadding
        return cardHeight <= availableHeight
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event returns true, so the view consumes all touches, including those on empty
        // parts of the card, and nothing beneath it receives them.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                // The first matching rectangle wins. Taps inside the card that miss every control
                // match no branch and do nothing.
                when {
                    xeniaButtonRect.contains(x, y) -> {
                        onSpeakerTap(TtsSpeaker.XENIA)
                    }
                    eugeneButtonRect.contains(x, y) -> {
                        onSpeakerTap(TtsSpeaker.EUGENE)
                    }
                    // Pressing on the track jumps the knob to the finger at once, before any drag.
                    volumeHitRect.contains(x, y) -> {
                        sliding = true
                        onVolumeMove(x)
                    }
                    checkBoxRowRect.contains(x, y) -> {
                        onAutoSpaceTap()
                    }
                    // Clear and close act on ACTION_DOWN rather than on release; the pressed
                    // colour lasts until the matching up or cancel.
                    clearButtonRect.contains(x, y) -> {
                        pressedButton = Button.CLEAR
                        invalidate()
                        clearListener?.onClearCache()
                    }
                    buttonRect.contains(x, y) -> {
                        pressedButton = Button.CLOSE
                        invalidate()
                        dismiss()
                    }
                    // Any tap outside the card dismisses.
                    !cardRect.contains(x, y) -> {
                        dismiss()
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (sliding) onVolumeMove(event.x)
            }
            // Both release and cancel end a press or drag and redraw so the normal colours return.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (pressedButton != Button.NONE) {
                    pressedButton = Button.NONE
                    invalidate()
                }
                if (sliding) {
                    sliding = false
                    invalidate()
                }
            }
        }
        return true
    }

    /**
     * Maps the finger's x to a percentage across the knob's travel, which is the track width minus
     * one knob diameter, so the knob centre stays inside the track.
     */
    private fun onVolumeMove(x: Float) {
        val knobRadius = dp(VOLUME_KNOB_DP) / 2f
        // With no room for travel, for example before layout, the gesture is ignored rather than
        // dividing by zero or a negative number.
        val travel = volumeTrackRect.width() - 2f * knobRadius
        if (travel <= 0f) return
        // Worked example at density 2: knobRadius is 24 px. On a 300 px track, travel is 252. A
        // touch at left + 24 + 126 gives fraction 0.5, so the volume becomes 50. Touches beyond
        // either end clamp to 0 or 100.
        val fraction = ((x - volumeTrackRect.left - knobRadius) / travel).coerceIn(0f, 1f)
        val next = (fraction * 100f).roundToInt()
        // The listener fires only when the rounded percentage actually changes, not on every move
        // event.
        if (next == wordVolume) return
        wordVolume = next
        wordVolumeListener?.onWordVolumeChanged(wordVolume)
        invalidate()
    }

    /**
     * Tapping the already selected speaker still shows the press, but it does not call the
     * listener.
     */
    private fun onSpeakerTap(speaker: TtsSpeaker) {
        pressedButton = if (speaker == TtsSpeaker.XENIA) Button.XENIA else Button.EUGENE
        if (selectedSpeaker != speaker) {
            selectedSpeaker = speaker
            speakerListener?.onSpeakerSelected(speaker)
        }
        invalidate()
    }

    /**
     * Each tap flips the setting and always reports the new value.
     */
    private fun onAutoSpaceTap() {
        pressedButton = Button.AUTO_SPACE
        autoSpaceEnabled = !autoSpaceEnabled
        autoSpaceListener?.onAutoSpaceToggled(autoSpaceEnabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until layoutCard has produced a non-empty card.
        if (cardRect.width() <= 0f || cardRect.height() <= 0f) return

        // A translucent scrim covers the whole view behind the card.
        canvas.drawColor(Color.argb(153, 38, 50, 74))
        drawCard(canvas)
        drawLines(canvas)
        drawVolumeSlider(canvas)
        drawCheckBox(canvas)
        drawButtons(canvas)
    }

    /**
     * Two semi-transparent rounded rects offset downward by 6 dp and 2.5 dp form the shadow
     * beneath the white card. The border is inset by half its 1 dp stroke so that the stroke lies
     * inside the card edge.
     */
    private fun drawCard(canvas: Canvas) {
        val cornerRadius = dp(CORNER_RADIUS_DP)
        shadow.color = Color.argb(14, 49, 80, 122)
        canvas.drawRoundRect(
            cardRect.left,
            cardRect.top + dp(6f),
            cardRect.right,
            cardRect.bottom + dp(6f),
            cornerRadius,
            cornerRadius,
            shadow,
        )
        shadow.color = Color.argb(30, 49, 80, 122)
        canvas.drawRoundRect(
            cardRect.left,
            cardRect.top + dp(2.5f),
            cardRect.right,
            cardRect.bottom + dp(2.5f),
            cornerRadius,
            cornerRadius,
            shadow,
        )
        cardFill.color = Color.WHITE
        canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, cardFill)
        cardBorder.color = Color.rgb(217, 229, 241)
        cardBorder.strokeWidth = dp(1f)
        val inset = dp(0.5f)
        canvas.drawRoundRect(
            cardRect.left + inset,
            cardRect.top + inset,
            cardRect.right - inset,
            cardRect.bottom - inset,
            cornerRadius,
            cornerRadius,
            cardBorder,
        )
    }

    /**
     * Strings are fetched again on each draw; they must be the same ones layoutCard measured, or
     * text can overflow the placed rows.
     */
    private fun drawLines(canvas: Canvas) {
        canvas.drawText(context.getString(R.string.settings_title), contentLeft, titleBaseline, titlePaint)
        canvas.drawText(context.getString(R.string.tts_speaker_title), contentLeft, voiceLabelBaseline, voiceLabelPaint)
        canvas.drawText(context.getString(R.string.settings_word_volume), contentLeft, volumeLabelBaseline, voiceLabelPaint)
        canvas.drawText(context.getString(R.string.settings_auto_space), checkBoxLabelX, checkBoxLabelBaseline, checkBoxLabelPaint)
        canvas.drawText(context.getString(R.string.settings_cache_size, cacheSize), contentLeft, sizeBaseline, bodyPaint)
    }

    /**
     * When enabled, the box is filled with a white check mark; when disabled, it is a light box
     * with an outline. Each state has a darker variant while pressed.
     */
    private fun drawCheckBox(canvas: Canvas) {
        val cornerRadius = dp(CHECK_BOX_CORNER_RADIUS_DP)
        val pressed = pressedButton == Button.AUTO_SPACE
        buttonFill.color = if (autoSpaceEnabled) {
            if (pressed) Color.rgb(46, 98, 172) else Color.rgb(61, 123, 211)
        } else {
            if (pressed) Color.rgb(212, 217, 223) else Color.WHITE
        }
        canvas.drawRoundRect(checkBoxRect, cornerRadius, cornerRadius, buttonFill)

        if (autoSpaceEnabled) {
            val left = checkBoxRect.left
            val top = checkBoxRect.top
            val width = checkBoxRect.width()
            val height = checkBoxRect.height()
            val path = Path()
            // Check mark points are fractions of the box size, so the mark scales with
            // checkBoxSize.
            path.moveTo(left + 0.25f * width, top + 0.55f * height)
            path.lineTo(left + 0.43f * width, top + 0.72f * height)
            path.lineTo(left + 0.75f * width, top + 0.30f * height)
            checkPaint.color = Color.WHITE
            checkPaint.strokeWidth = dp(2.5f)
            canvas.drawPath(path, checkPaint)
        } else {
            cardBorder.color = Color.rgb(53, 80, 122)
            cardBorder.strokeWidth = dp(1f)
            val inset = dp(0.5f)
            canvas.drawRoundRect(
                checkBoxRect.left + inset,
                checkBoxRect.top + inset,
                checkBoxRect.right - inset,
                checkBoxRect.bottom - inset,
                cornerRadius,
                cornerRadius,
                cardBorder,
            )
        }
    }

    /**
     * The track is drawn in full, then a filled part from its left end to the knob centre, then
     * the knob. The knob's fill and ring colours swap while dragging.
     */
    private fun drawVolumeSlider(canvas: Canvas) {
        val trackRadius = dp(VOLUME_TRACK_DP) / 2f
        val knobRadius = dp(VOLUME_KNOB_DP) / 2f
        val travel = volumeTrackRect.width() - 2f * knobRadius
        // Uses the same travel mapping as onVolumeMove. With travel 252 and knobRadius 24, a
        // volume of 50 puts the centre at left + 150.
        val knobCenterX = volumeTrackRect.left + knobRadius + wordVolume / 100f * travel

        buttonFill.color = Color.rgb(194, 210, 228)
        canvas.drawRoundRect(
            volumeTrackRect.left,
            volumeTrackRect.top,
            volumeTrackRect.right,
            volumeTrackRect.bottom,
            trackRadius,
            trackRadius,
            buttonFill,
        )

        buttonFill.color = Color.rgb(61, 123, 211)
        canvas.drawRoundRect(
            volumeTrackRect.left,
            volumeTrackRect.top,
            knobCenterX,
            volumeTrackRect.bottom,
            trackRadius,
            trackRadius,
            buttonFill,
        )

        buttonFill.color = if (sliding) Color.rgb(61, 123, 211) else Color.WHITE
        canvas.drawCircle(knobCenterX, volumeTrackRect.centerY(), knobRadius, buttonFill)
        cardBorder.color = if (sliding) Color.WHITE else Color.rgb(61, 123, 211)
        cardBorder.strokeWidth = dp(2f)
        canvas.drawCircle(knobCenterX, volumeTrackRect.centerY(), knobRadius - dp(1f), cardBorder)
    }

    /**
     * Draw order only matters for the shared paints, which each helper sets before use.
     */
    private fun drawButtons(canvas: Canvas) {
        drawVoiceButton(canvas, xeniaButtonRect, TtsSpeaker.XENIA)
        drawVoiceButton(canvas, eugeneButtonRect, TtsSpeaker.EUGENE)
        drawButton(canvas, clearButtonRect, R.string.settings_clear_cache, pressedButton == Button.CLEAR)
        drawCloseButton(canvas)
    }

    /**
     * The selected speaker gets a solid fill and white label; the other gets a light fill, an
     * outline and a dark label. pressedButton darkens whichever one is held.
     */
    private fun drawVoiceButton(canvas: Canvas, rect: RectF, speaker: TtsSpeaker) {
        val cornerRadius = dp(CORNER_RADIUS_DP)
        val selected = selectedSpeaker == speaker
        val pressed = pressedButton == if (speaker == TtsSpeaker.XENIA) Button.XENIA else Button.EUGENE
        buttonFill.color = if (selected) {
            if (pressed) Color.rgb(46, 98, 172) else Color.rgb(61, 123, 211)
        } else {
            if (pressed) Color.rgb(212, 217, 223) else Color.rgb(228, 231, 235)
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, buttonFill)

        if (!selected) {
            cardBorder.color = Color.rgb(53, 80, 122)
            cardBorder.strokeWidth = dp(1f)
            val inset = dp(0.5f)
            canvas.drawRoundRect(
                rect.left + inset,
                rect.top + inset,
                rect.right - inset,
                rect.bottom - inset,
                cornerRadius,
                cornerRadius,
                cardBorder,
            )
        }

        buttonLabelPaint.color = if (selected) Color.WHITE else Color.rgb(53, 80, 122)
        val metrics = buttonLabelPaint.fontMetrics
        // Centres the label vertically on the button, using the same ascent and descent centring
        // as the row labels.
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(context.getString(speaker.labelRes), rect.centerX(), baseline, buttonLabelPaint)
    }

    /**
     * Filled style used here for the clear button; it is darker while pressed.
     */
    private fun drawButton(canvas: Canvas, rect: RectF, labelRes: Int, pressed: Boolean) {
        val cornerRadius = dp(CORNER_RADIUS_DP)
        buttonFill.color = if (pressed) Color.rgb(46, 98, 172) else Color.rgb(61, 123, 211)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, buttonFill)
        buttonLabelPaint.color = Color.WHITE
        val metrics = buttonLabelPaint.fontMetrics
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(context.getString(labelRes), rect.centerX(), baseline, buttonLabelPaint)
    }

    /**
     * Outlined light style used for the close button, with the same shape as the other buttons.
     */
    private fun drawCloseButton(canvas: Canvas) {
        val cornerRadius = dp(CORNER_RADIUS_DP)
        buttonFill.color = if (pressedButton == Button.CLOSE) Color.rgb(212, 217, 223) else Color.rgb(228, 231, 235)
        canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, buttonFill)
        cardBorder.color = Color.rgb(53, 80, 122)
        cardBorder.strokeWidth = dp(1f)
        val inset = dp(0.5f)
        canvas.drawRoundRect(
            buttonRect.left + inset,
            buttonRect.top + inset,
            buttonRect.right - inset,
            buttonRect.bottom - inset,
            cornerRadius,
            cornerRadius,
            cardBorder,
        )
        buttonLabelPaint.color = Color.rgb(53, 80, 122)
        val metrics = buttonLabelPaint.fontMetrics
        val baseline = buttonRect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(context.getString(R.string.close_button), buttonRect.centerX(), baseline, buttonLabelPaint)
    }

    /**
     * Only notifies the listener; the view does not hide or remove itself.
     */
    private fun dismiss() {
        listener?.onDismissed()
    }

    /**
     * Converts density-independent units to pixels, for example dp(16) at density 2.75 gives 44
     * px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density

    companion object {
        private const val CHECK_BOX_CORNER_RADIUS_DP = 6.0f
        private const val CORNER_RADIUS_DP = 12.0f
        private const val VOLUME_KNOB_DP = 24.0f
        private const val VOLUME_TRACK_DP = 4.0f
        /**
         * Minimum slider track length reserved during the fit test.
         */
        private const val VOLUME_TRACK_MIN_DP = 80.0f
    }
}

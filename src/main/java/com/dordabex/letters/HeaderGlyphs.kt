package com.dordabex.letters

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Векторный рендерер header-кнопок: отрисовка через чистый Canvas+Paint.
 *
 * Цвета передаются снаружи (active / pressed / muted состояния).
 * Glyphы принимают размер canvas как [w] / [h] — обычно это width/height
 * View, в которой glyph отрисовывается.
 */
object HeaderGlyphs {

    // ── Shared paints — переиспользуются между вызовами ──────────────
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Paints, paths and rects are single shared instances, so each draw method sets the color,
        // alpha, width or size it uses and resets its paths before drawing.
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // strokeWidth + color — set at draw time per glyph
    }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        // color/textSize set per glyph
    }
    /** Паинт для ударения над «а» в glyph'е stress. */
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val markText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    // ── Shared paths / rects — переиспользуются между вызовами ───────
    private val gearPath = Path()
    private val rootOval = RectF()
    private val markPath = Path()
    private val eraserPath = Path()
    private val eraserDividerPath = Path()
    private val surfacePath = Path()
    private val speakerPath = Path()
    private val slashPath = Path()
    private val waveInnerPath = Path()
    private val waveOuterPath = Path()
    private val waveRect = RectF()
    private val framePath = Path()
    private val arrowPath = Path()
    private val meridianOvalA = RectF()
    private val meridianOvalB = RectF()

    // ── Geometry -> 24-unit lattice ──────────────────────────────────
    // Each method takes width/height in pixels and scales coords to a 24x24 lattice.

    /** Рисует [glyph] в (0,0,w,h). */
    fun draw(canvas: Canvas, glyph: Glyph, w: Float, h: Float, color: Int) {
        when (glyph) {
            Glyph.HELP -> drawHelp(canvas, w, h, color)
            Glyph.SETTINGS -> drawSettings(canvas, w, h, color)
            Glyph.STRESS -> drawStress(canvas, w, h, color)
            Glyph.CLEAR -> drawClear(canvas, w, h, color)
            // The enum has no mute entry, so this branch always draws the unmuted speaker; the
            // slashed form needs a direct drawSound call.
            Glyph.SOUND -> drawSound(canvas, w, h, color, false)
            Glyph.EXIT -> drawExit(canvas, w, h, color)
        }
    }

    /** Help — окружность + «?» */
    fun drawHelp(canvas: Canvas, w: Float, h: Float, color: Int) {
        // The glyph box is 85% of the shorter side, centred. For 48x40 px that gives a 34 px box
        // and a 34/12 ≈ 2.83 px stroke.
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        stroke.color = color
        // Setting alpha after color replaces the alpha byte of the passed color, so this glyph is
        // always opaque.
        stroke.alpha = 255
        stroke.strokeWidth = boxSize / 12f
        val half = boxSize / 2f
        val r = half - stroke.strokeWidth / 2f
        val cx = (w - boxSize) / 2f + half
        val cy = (h - boxSize) / 2f + half
        // Circle radius shrunk by half the stroke (so stroke stays inside)
        canvas.drawCircle(cx, cy, r, stroke)
        // Question mark, vertically centered via font metrics
        markText.color = color
        markText.alpha = 255
        markText.textSize = boxSize * 0.62f
        val fm = markText.fontMetrics
        // ascent is negative and descent positive, so their half-sum is the offset from the
        // baseline to the text box centre. Subtracting it puts that centre on cy.
        val baseline = cy - (fm.ascent + fm.descent) / 2f
        canvas.drawText("?", cx, baseline, markText)
    }

    /** Settings — gear с 8 зубцами и центральным отверстием. */
    fun drawSettings(canvas: Canvas, w: Float, h: Float, color: Int) {
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        val unit = boxSize / 24f
        val cx = (w - boxSize) / 2f + 12f * unit
        val cy = (h - boxSize) / 2f + 12f * unit
        stroke.color = color
        stroke.alpha = 255
        stroke.strokeWidth = 2f * unit
        val rt = Math.PI / 180.0 // deg -> rad
        val rRoot = 7.5f * unit
        val rTip = 11f * unit
        // Per tooth: root point -> two tip points -> root point, teeth joined by arcs of the root circle.
        gearPath.reset()
        rootOval.set(cx - rRoot, cy - rRoot, cx + rRoot, cy + rRoot)
        val n = 8
        // There are 8 teeth, 45° apart. Each tooth spans ±12.5° at the root and ±8° at the tip,
        // which leaves 20° of root arc between teeth.
        val dAng = 360f / n
        val xRoot = 12.5f // half-root angle (deg)
        val xTip = 8f    // half-tip angle (deg)
        // Angles grow clockwise on screen because y points down. This matches the angle convention
        // arcTo uses below.
        fun pAt(deg: Float, rad: Float): Pair<Float, Float> {
            val a = rt * deg
            return (cx + rad * Math.cos(a)).toFloat() to (cy + rad * Math.sin(a)).toFloat()
        }
        for (i in 0 until n) {
            val mid = i * dAng
            if (i == 0) {
                val (rx, ry) = pAt(mid - xRoot, rRoot)
                gearPath.moveTo(rx, ry)
            } else {
                // Arc между tooth'ами — вдоль root circle
                val startDeg = mid - dAng + xRoot
                // The arc starts exactly at the previous tooth's last root point, so
                // forceMoveTo=false continues the contour without a gap.
                gearPath.arcTo(rootOval, startDeg, dAng - 2f * xRoot, false)
            }
            val (t1x, t1y) = pAt(mid - xTip, rTip)
            gearPath.lineTo(t1x, t1y)
            val (t2x, t2y) = pAt(mid + xTip, rTip)
            gearPath.lineTo(t2x, t2y)
            val (r2x, r2y) = pAt(mid + xRoot, rRoot)
            gearPath.lineTo(r2x, r2y)
        }
        // close() joins the last root point (327.5°) to the first (-12.5°) with a straight chord,
        // not a root arc.
        gearPath.close()
        canvas.drawPath(gearPath, stroke)
        // Central hole
        canvas.drawCircle(cx, cy, 3.5f * unit, stroke)
    }

    /** Буква «а» с ударением — text glyph + mark-stroke. */
    fun drawStress(canvas: Canvas, w: Float, h: Float, color: Int) {
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        val ox = (w - boxSize) / 2f
        val oy = (h - boxSize) / 2f
        val unit = boxSize / 24f
        // Letter 'а' — baseline 18.5/24, center x 12.
        letter.color = color
        letter.alpha = 255
        letter.textSize = unit * 17f
        // letter uses left alignment, so half the measured width is subtracted to centre the glyph
        // on x=12.
        val gw = letter.measureText("а")
        val bx = ox + unit * 12f - gw / 2f
        val baseline = oy + unit * 18.5f
        canvas.drawText("а", bx, baseline, letter)
        // Mark — straight stroke над буквой: (9.5, 7) -> (14.5, 2.2)
        mark.color = color
        mark.alpha = 255
        mark.strokeWidth = unit * 2f
        markPath.reset()
        markPath.moveTo(ox + unit * 9.5f, oy + unit * 7f)
        markPath.lineTo(ox + unit * 14.5f, oy + unit * 2.2f)
        canvas.drawPath(markPath, mark)
    }

    /** Clear — ластик + поверхность. [alpha] применяется ко всему glyph'у. */
    fun drawClear(canvas: Canvas, w: Float, h: Float, color: Int, alpha: Int = 255) {
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        val ox = (w - boxSize) / 2f
        val oy = (h - boxSize) / 2f
        val unit = boxSize / 24f
        stroke.color = color
        // This is set after color, so [alpha] replaces the color's own alpha byte.
        stroke.alpha = alpha
        stroke.strokeWidth = boxSize / 12f // strokeWidth = 2 в 24-unit lattice
        // Корпус ластика — замкнутый четырёхугольник
        eraserPath.reset()
        eraserPath.moveTo(ox + unit*3.5f, oy + unit*14f)
        eraserPath.lineTo(ox + unit*8.5f, oy + unit*19f)
        eraserPath.lineTo(ox + unit*20.5f, oy + unit*7f)
        eraserPath.lineTo(ox + unit*15.5f, oy + unit*2f)
        eraserPath.close()
        canvas.drawPath(eraserPath, stroke)
        // Divider на ластике
        eraserDividerPath.reset()
        eraserDividerPath.moveTo(ox + unit*13f, oy + unit*4.5f)
        eraserDividerPath.lineTo(ox + unit*18f, oy + unit*9.5f)
        canvas.drawPath(eraserDividerPath, stroke)
        // Surface — горизонтальная линия под ластиком
        surfacePath.reset()
        surfacePath.moveTo(ox + unit*4f, oy + unit*22f)
        surfacePath.lineTo(ox + unit*20f, oy + unit*22f)
        canvas.drawPath(surfacePath, stroke)
    }

    /** Sound/mute — динамик + 2 волны, либо динамик + slash при [muted]. */
    fun drawSound(canvas: Canvas, w: Float, h: Float, color: Int, muted: Boolean) {
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        val ox = (w - boxSize) / 2f
        val oy = (h - boxSize) / 2f
        val unit = boxSize / 24f
        stroke.color = color
        stroke.alpha = 255
        stroke.strokeWidth = boxSize / 12f
        // Speaker cone body
        speakerPath.reset()
        speakerPath.moveTo(ox + unit*4f, oy + unit*9f)
        speakerPath.lineTo(ox + unit*4f, oy + unit*15f)
        speakerPath.lineTo(ox + unit*8f, oy + unit*15f)
        speakerPath.lineTo(ox + unit*13f, oy + unit*20f)
        speakerPath.lineTo(ox + unit*13f, oy + unit*4f)
        speakerPath.lineTo(ox + unit*8f, oy + unit*9f)
        speakerPath.close()
        canvas.drawPath(speakerPath, stroke)
        if (muted) {
            // Diagonal slash
            slashPath.reset()
            slashPath.moveTo(ox + unit*4f, oy + unit*4f)
            slashPath.lineTo(ox + unit*20f, oy + unit*20f)
            canvas.drawPath(slashPath, stroke)
            // Early return, so the muted form never draws the waves.
            return
        }
        // Sound waves — два arc'а с центром на передней кромке динамика
        val cy = oy + unit*12f
        // Both arcs reuse waveRect. Each arc is added to its path before the rect is overwritten.
        waveRect.set(
            ox + unit*13f - unit*3.5f, cy - unit*3.5f,
            ox + unit*13f + unit*3.5f, cy + unit*3.5f)
        waveInnerPath.reset()
        // Starting at -45° and sweeping 90° gives a right-facing arc. On an empty path arcTo
        // begins with a move to the arc start, so no line is drawn from the origin.
        waveInnerPath.arcTo(waveRect, -45f, 90f)
        canvas.drawPath(waveInnerPath, stroke)
        waveRect.set(
            ox + unit*13f - unit*6.5f, cy - unit*6.5f,
            ox + unit*13f + unit*6.5f, cy + unit*6.5f)
        waveOuterPath.reset()
        waveOuterPath.arcTo(waveRect, -45f, 90f)
        canvas.drawPath(waveOuterPath, stroke)
    }

    /** Exit — door frame + arrow. */
    fun drawExit(canvas: Canvas, w: Float, h: Float, color: Int) {
        // Exit uses a 62% box instead of 85%, so its stroke (box/12) is thinner as well.
        val boxSize = (w.coerceAtMost(h) * 0.62f)
        val ox = (w - boxSize) / 2f
        val oy = (h - boxSize) / 2f
        stroke.color = color
        stroke.alpha = 255
        stroke.strokeWidth = boxSize / 12f
        // Frame — partial rectangle: top + left + bottom, right side open
        framePath.reset()
        framePath.moveTo(ox + boxSize*0.58f, oy)                  // M top, at 0.58
        framePath.lineTo(ox, oy)                                   // L top-left
        framePath.lineTo(ox, oy + boxSize)                         // L bottom-left
        framePath.lineTo(ox + boxSize*0.58f, oy + boxSize)         // L bottom, at 0.58
        canvas.drawPath(framePath, stroke)
        // Arrow — horizontal line + chevron, vertically centered at 0.5*boxSize
        val midY = oy + boxSize/2f
        arrowPath.reset()
        // The shaft starts at 0.42, inside the frame, and runs past the open side, whose edges end
        // at 0.58.
        arrowPath.moveTo(ox + boxSize*0.42f, midY)
        arrowPath.lineTo(ox + boxSize*0.92f, midY)
        arrowPath.moveTo(ox + boxSize*0.71f, midY - boxSize*0.21f)
        arrowPath.lineTo(ox + boxSize*0.92f, midY)
        arrowPath.lineTo(ox + boxSize*0.71f, midY + boxSize*0.21f)
        canvas.drawPath(arrowPath, stroke)
    }

    /** Globe — circle + equator + два меридиана, зависящих от angleDeg.
     *  Спин делает caller, передавая текущий угол. */
    fun drawGlobe(canvas: Canvas, w: Float, h: Float, color: Int,
                  angleDeg: Float) {
        val boxSize = (w.coerceAtMost(h) * 0.85f)
        val unit = boxSize / 24f
        val cx = (w - boxSize) / 2f + 12f * unit
        val cy = (h - boxSize) / 2f + 12f * unit
        val r = 10f * unit
        stroke.color = color
        stroke.alpha = 255
        stroke.strokeWidth = unit * 2f
        // Наклон оси 23.5°
        canvas.save()
        // Rotating about the centre leaves the outer circle in place; only the equator and
        // meridians tilt.
        canvas.rotate(23.5f, cx, cy)
        // Outer circle + equator
        canvas.drawCircle(cx, cy, r, stroke)
        canvas.drawLine(cx - r, cy, cx + r, cy, stroke)
        // Meridian ellipse — rx = r * abs(cos(a))
        val a = Math.toRadians(angleDeg.toDouble())
        // abs keeps the oval width non-negative. At 60°, rx = 0.5r here and 0.866r for the second
        // meridian, so one narrows as the other widens while angleDeg spins.
        val rxEll = r * kotlin.math.abs(kotlin.math.cos(a)).toFloat()
        meridianOvalA.set(cx - rxEll, cy - r, cx + rxEll, cy + r)
        canvas.drawOval(meridianOvalA, stroke)
        // Second meridian — rx = r * abs(sin(a))
        val rxEllB = r * kotlin.math.abs(kotlin.math.sin(a)).toFloat()
        meridianOvalB.set(cx - rxEllB, cy - r, cx + rxEllB, cy + r)
        canvas.drawOval(meridianOvalB, stroke)
        canvas.restore()
    }

    /**
     * There is no GLOBE entry, so drawGlobe is reached only by a direct call with an angle.
     */
    enum class Glyph { HELP, SETTINGS, STRESS, CLEAR, SOUND, EXIT }
}

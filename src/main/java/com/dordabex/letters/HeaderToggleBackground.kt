package com.dordabex.letters

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.min

/**
 * Фоновый rounded-rect под активный toggle в header. Для неактивного слота фона нет.
 */
object HeaderToggleBackground {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    /** Рисует фон в (0,0,w,h). Вызывать из onDraw ДО glyph'а. */
    fun draw(canvas: Canvas, active: Boolean, pressed: Boolean, w: Float, h: Float) {
        // An inactive slot draws nothing, so whatever lies beneath stays visible.
        if (!active) return
        paint.color = if (pressed) 0xFF0F3A62.toInt() else 0xFF15497E.toInt()
        rect.set(0f, 0f, w, h)
        // For a 48x40 px slot the corner radius is 40 × 0.28 = 11.2 px.
        val r = min(w, h) * CORNER_FRACTION
        canvas.drawRoundRect(rect, r, r, paint)
    }

    /** Возвращает цвет glyph'а по состоянию тумблера — в паре с [draw]. */
    fun glyphColor(active: Boolean): Int =
        if (active) 0xFFFFFFFF.toInt() else 0xFF5F7C99.toInt()

    // Радиус скругления фона как доля меньшей стороны.
    const val CORNER_FRACTION = 0.28f
}

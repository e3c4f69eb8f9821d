package com.dordabex.letters

import android.graphics.PointF
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Touches and looks at the app's screen as a person would, for the tests. */
object Ui {

    /** Launches the app with its terms accepted (they show on a first launch only), as a returning user sees it. */
    fun start(): MainActivity {
        val activity = Host.launch().get()
        find<TermsDialogView>(activity)?.let { tapRect(it, "acceptRect", cardLocal = true) }
        return activity
    }

    /** Every view of [type] under [root], in drawing order. */
    fun <T : View> all(root: View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) found.add(type.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    /** The topmost view of type [T] once the screen has been laid out, or null. */
    inline fun <reified T : View> find(activity: MainActivity): T? {
        idle()
        return all(activity.window.decorView, T::class.java).lastOrNull()
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** Taps the middle of [dialog]'s rect [name]; [cardLocal] for rects kept relative to its card. */
    fun tapRect(dialog: View, name: String, cardLocal: Boolean = false) {
        val r = Host.field(dialog, name) as RectF
        val card = if (cardLocal) Host.field(dialog, "cardRect") as RectF else RectF()
        tap(dialog, card.left + r.centerX(), card.top + r.centerY())
    }

    /** The centre of [key] on the keyboard. */
    fun keyAt(keyboard: KeyboardView, key: Key): PointF {
        @Suppress("UNCHECKED_CAST")
        val rects = Host.field(keyboard, "rects") as Map<Key, RectF>
        val r = rects.getValue(key)
        return PointF(r.centerX(), r.centerY())
    }

    fun press(keyboard: KeyboardView, key: Key) {
        val p = keyAt(keyboard, key)
        tap(keyboard, p.x, p.y)
    }

    /** Types [text]: letters, marks, ' ' and '\n' through their keys. */
    fun type(keyboard: KeyboardView, text: String) {
        for (c in text) press(keyboard, KEYS[c] ?: Key.Letter(c))
    }

    /** A point on the card where the character at [index] lies. */
    fun charAt(card: TopHalfView, index: Int): PointF {
        val hit = TopHalfView::class.java.getDeclaredMethod("charAt", Float::class.java, Float::class.java)
            .apply { isAccessible = true }
        for (y in 0 until card.height step 4) for (x in 0 until card.width step 2) {
            if (hit.invoke(card, x.toFloat(), y.toFloat()) == index) return PointF(x.toFloat(), y.toFloat())
        }
        error("character $index is not on the card")
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, for at most 5 s: the app's requests run on its own threads. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        check(done()) { "timed out" }
    }

    /** Types [text] and marks the stress of the vowel at [vowel] in stress mode, which it leaves again. */
    fun typeStressed(activity: MainActivity, text: String, vowel: Int) {
        type(find<KeyboardView>(activity)!!, text)
        val stress = find<StressButtonView>(activity)!!
        tap(stress)
        tapChar(activity, vowel)
        tap(stress)
    }

    /** Taps the character at [index] on the card. */
    fun tapChar(activity: MainActivity, index: Int) {
        val card = find<TopHalfView>(activity)!!
        val p = charAt(card, index)
        tap(card, p.x, p.y)
    }

    private val KEYS = mapOf(
        ' ' to Key.Space, '\n' to Key.Enter, '.' to Key.Period, ',' to Key.Comma,
        '!' to Key.Exclamation, '?' to Key.Question,
    )
}

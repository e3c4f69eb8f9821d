/*
 * Covers the typing rules around the keyboard and TypingGame: auto-space after marks, no doubled
 * spaces, backspace and its word-by-word hold, and stress kept as a '+' before the vowel in the
 * saved text. Most tests drive the real activity through Ui and read the card's and keyboard's
 * private fields with Host.field. TextStore holds the marked text, which a fresh start shows
 * again. The last three tests call TypingGame, WordEraseHold and GlowFade directly with explicit
 * times, so no looper is involved.
 */
package com.dordabex.letters

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typing: keys into the card and the saved text, auto-space, backspace and its hold, stress marks. */
@RunWith(RobolectricTestRunner::class)
class TypingTest {

    /**
     * The text the card holds, read from its private field.
     */
    private fun shown(activity: MainActivity) = Host.field(Ui.find<TopHalfView>(activity)!!, "text")

    @Test
    fun typedTextShowsIsSavedAndRestored() {
        val activity = Ui.start()
        Ui.type(Ui.find<KeyboardView>(activity)!!, "ДА!\nОН")
        // Auto-space adds a space after '!', so that space comes before the newline.
        assertEquals("ДА! \nОН", shown(activity))
        assertEquals("ДА! \nОН", TextStore(activity).load())
        assertEquals("ДА! \nОН", shown(Ui.start()))
    }

    @Test
    fun markIsFollowedBySpaceOnlyWithAutoSpace() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        val card = Ui.find<TopHalfView>(activity)!!
        Ui.type(keyboard, "ДА.")
        assertEquals("ДА. ", shown(activity))
        assertEquals(3, Host.field(card, "pendingSpaceIndex"))   // the pending space is underlined

        Ui.tap(Ui.find<SettingsButtonView>(activity)!!)
        val settings = Ui.find<SettingsDialogView>(activity)!!
        // The checkbox row turns auto-space off, and the main button closes the settings.
        Ui.tapRect(settings, "checkBoxRowRect")
        Ui.tapRect(settings, "buttonRect")
        assertFalse(AutoSpaceStore(activity).loadAutoSpace())
        Ui.type(keyboard, "НЕТ?")
        // With auto-space off, '?' gets no space, and -1 shows that no pending space is marked.
        assertEquals("ДА. НЕТ?", shown(activity))
        assertEquals(-1, Host.field(card, "pendingSpaceIndex"))
    }

    @Test
    fun spaceIsNotDoubled() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        Ui.type(keyboard, " ")
        // A space typed into empty text is dropped.
        assertEquals("", shown(activity))
        Ui.type(keyboard, "ДА  \n ")
        // Of the two spaces only one stays, and the space after the newline is dropped.
        assertEquals("ДА \n", shown(activity))
        assertEquals("ДА \n", TextStore(activity).load())
    }

    @Test
    fun backspaceRemovesTheLastCharacter() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        Ui.type(keyboard, "ДА")
        Ui.press(keyboard, Key.Backspace)
        assertEquals("Д", shown(activity))
        assertEquals("Д", TextStore(activity).load())
    }

    @Test
    fun heldBackspaceErasesWordByWordUntilLifted() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        Ui.type(keyboard, "ОН МЫ ДА,")
        val p = Ui.keyAt(keyboard, Key.Backspace)
        Ui.touch(keyboard, MotionEvent.ACTION_DOWN, p.x, p.y)
        assertEquals("ОН МЫ ДА,", shown(activity))   // the press erases one character at once
        // At 999 ms of looper time the hold has not yet erased anything.
        Ui.idle(999)
        assertEquals("ОН МЫ ДА,", shown(activity))
        // The 1000th millisecond triggers the first word erase.
        Ui.idle(1)
        assertEquals("ОН МЫ ", shown(activity))      // the word goes with its mark
        // Another 1000 ms erases the next word, МЫ.
        Ui.idle(1000)
        assertEquals("ОН ", shown(activity))
        Ui.touch(keyboard, MotionEvent.ACTION_UP, p.x, p.y)
        // After the key is lifted, no further erase happens however long the looper runs.
        Ui.idle(3000)
        assertEquals("ОН ", shown(activity))
        assertEquals("ОН ", TextStore(activity).load())
    }

    @Test
    fun backspaceIsDisabledOnEmptyText() {
        val activity = Ui.start()
        val keyboard = Ui.find<KeyboardView>(activity)!!
        assertEquals(false, Host.field(keyboard, "backspaceEnabled"))
        Ui.type(keyboard, "Д")
        assertEquals(true, Host.field(keyboard, "backspaceEnabled"))
        Ui.press(keyboard, Key.Backspace)
        assertEquals(false, Host.field(keyboard, "backspaceEnabled"))

        val p = Ui.keyAt(keyboard, Key.Backspace)
        Ui.touch(keyboard, MotionEvent.ACTION_DOWN, p.x, p.y)
        // downKeys stays empty, so the disabled backspace is never held and its hold never erases.
        assertTrue((Host.field(keyboard, "downKeys") as Map<*, *>).isEmpty())   // not pressed
        Ui.idle(2000)
        Ui.touch(keyboard, MotionEvent.ACTION_UP, p.x, p.y)
        assertEquals("", shown(activity))
        assertEquals("", TextStore(activity).load())
    }

    @Test
    fun stressModeTapMarksAndUnmarksVowels() {
        val activity = Ui.start()
        Ui.type(Ui.find<KeyboardView>(activity)!!, "МАМА")
        Ui.tap(Ui.find<StressButtonView>(activity)!!)
        val card = Ui.find<TopHalfView>(activity)!!
        // In stress mode, tapping the vowel at index 1 stores a '+' before it, and tapping it
        // again removes it.
        Ui.tapChar(activity, 1)
        assertEquals("М+АМА", TextStore(activity).load())
        assertEquals(setOf(1), Host.field(card, "stressed"))
        Ui.tapChar(activity, 1)
        assertEquals("МАМА", TextStore(activity).load())
        // Index 2 is the consonant М, so this tap changes nothing.
        Ui.tapChar(activity, 2)
        assertEquals("МАМА", TextStore(activity).load())
        assertEquals(emptySet<Int>(), Host.field(card, "stressed"))
    }

    @Test
    fun gameRestoresMarksAndDropsThoseOfErasedLetters() {
        // Built from marked text, the game strips the '+' signs and keeps their places: Д+А М+АМА
        // gives stressed indices 1 and 4 in ДА МАМА.
        val game = TypingGame("Д+А М+АМА", false)
        assertEquals("ДА МАМА", game.text)
        assertEquals(setOf(1, 4), game.stressed)
        game.toggleStress(7)                        // past the end: nothing
        // Erasing the word МАМА drops its mark at index 4, so the retyped МА is unmarked.
        game.press(Key.BackspaceWord)
        "МА".forEach { game.press(Key.Letter(it)) }
        assertEquals("Д+А МА", game.markedText)    // the erased word's mark went with it
        // Four backspaces remove МА, the space and the stressed А, so the new А at index 1 carries
        // no mark.
        repeat(4) { game.press(Key.Backspace) }
        game.press(Key.Letter('А'))
        assertEquals("ДА", game.markedText)
        // A word erase on empty text reports UNCHANGED.
        assertEquals(TypingGame.Result.UNCHANGED, TypingGame("", true).press(Key.BackspaceWord))
    }

    @Test
    fun wordEraseHoldHasOneOwnerAndKeepsItsPace() {
        // With these values, the first erase is due 1000 ms after begin and each later one 1000 ms
        // after the one before.
        val hold = WordEraseHold(1000, 1000)
        assertTrue(hold.begin(0, 0))
        // A second pointer can neither take over nor end a hold that pointer 0 owns.
        assertFalse(hold.begin(1, 10))
        assertFalse(hold.end(1))
        assertFalse(hold.elapse(999))
        // At 1500 the first erase, due at 1000, is overdue and fires.
        assertTrue(hold.elapse(1500))
        assertEquals(2000L, hold.nextEraseAt())     // paced from the due time, not from a late run
        // Only the owner ends the hold; after that nothing fires and a new pointer can begin.
        assertTrue(hold.end(0))
        assertFalse(hold.elapse(5000))
        assertTrue(hold.begin(1, 6000))
    }

    @Test
    fun glowFadeSwingsLinearly() {
        // A 200 ms fade: redness moves linearly toward 1 while the key is pressed and toward 0
        // after release.
        val fade = GlowFade(200)
        val key = Key.Letter('А')
        assertEquals(0f, fade.redness(key, true, 0), 0f)
        assertTrue(fade.hasActiveFade())
        // Halfway through, at 100 of 200 ms, redness is 0.5.
        assertEquals(0.5f, fade.redness(key, true, 100), 1e-6f)
        assertEquals(1f, fade.redness(key, true, 300), 0f)
        assertFalse(fade.hasActiveFade())
        // Release at 350 starts from full red; 50 ms of the 200 ms fade removes 0.25, leaving
        // 0.75.
        assertEquals(0.75f, fade.redness(key, false, 350), 1e-6f)
        assertTrue(fade.hasActiveFade())
        // Past the fade's end the value settles at 0 and no fade stays active.
        assertEquals(0f, fade.redness(key, false, 1000), 0f)
        assertFalse(fade.hasActiveFade())
    }
}

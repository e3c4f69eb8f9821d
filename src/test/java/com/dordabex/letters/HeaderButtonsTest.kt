/*
 * Drives the header's play-all, exit and help-licence controls through Ui, against the local
 * speech service that SpeechServiceTest starts. Each play test first types МАМА with the second
 * letter stressed, so the text sent is the marked form М+АМА. The service's ttsTexts and the
 * inherited players list record what the app requested and played. Ui.await polls the main looper
 * because requests finish on other threads, while Ui.idle advances looper time so playback can
 * end. The licence test reads the dialog's laid-out text by reflection and counts each bundled
 * licence text in it.
 */
package com.dordabex.letters

import android.text.StaticLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The header's play all / stop and exit buttons, and the licences opened from help. */
@RunWith(RobolectricTestRunner::class)
class HeaderButtonsTest : SpeechServiceTest() {

    /** The app with МАМА typed and its second letter stressed, so the marked text is М+АМА. */
    private fun typed(): MainActivity {
        val a = Ui.start()
        Ui.typeStressed(a, "МАМА", 1)
        assertEquals("М+АМА", TextStore(a).load())
        return a
    }

    @Test
    fun playAllSpeaksTheMarkedTextAndStopStopsIt() {
        val a = typed()
        val play = Ui.find<PlayAllButtonView>(a)!!
        Ui.tap(play)
        // The fetch completes off the main thread, so the test polls until the request has reached
        // the service rather than idling once.
        Ui.await { service.ttsTexts.isNotEmpty() }
        assertEquals(listOf("М+АМА"), service.ttsTexts)
        assertTrue(play.isPlaying())
        // While playing, the button's accessibility text switches to the stop string, and the
        // second tap restores the play string.
        assertEquals(a.getString(R.string.stop_all_button), play.contentDescription)

        Ui.tap(play)
        assertFalse(play.isPlaying())
        assertEquals(a.getString(R.string.play_all_button), play.contentDescription)
    }

    @Test
    fun buttonReturnsToPlayAllWhenPlaybackEnds() {
        val a = typed()
        val play = Ui.find<PlayAllButtonView>(a)!!
        Ui.tap(play)
        Ui.await { players.isNotEmpty() }   // fetched, saved and playing
        assertTrue(play.isPlaying())
        // Advances looper time past Host.PLAY_MS with a 100 ms margin, so the player finishes and
        // the button falls back to play-all.
        Ui.idle(Host.PLAY_MS + 100L)
        assertFalse(play.isPlaying())
        assertEquals(a.getString(R.string.play_all_button), play.contentDescription)
    }

    @Test
    fun playAllIsDisabledOnAnEmptyTextButStaysEnabledWhilePlaying() {
        val a = Ui.start()
        val play = Ui.find<PlayAllButtonView>(a)!!
        assertFalse(play.isEnabled)
        // A tap on the disabled button must not start playback.
        Ui.tap(play)
        assertFalse(play.isPlaying())

        Ui.type(Ui.find<KeyboardView>(a)!!, "ДА")
        assertTrue(play.isEnabled)
        Ui.tap(play)
        // Clearing while playing leaves the button enabled, so the reading can still be stopped.
        Ui.tap(Ui.find<ClearButtonView>(a)!!)
        // The confirm rect is in the clear dialog's own coordinates, so no card offset is added.
        Ui.tapRect(Ui.find<ClearConfirmDialogView>(a)!!, "clearButtonRect")
        assertTrue(play.isEnabled)
        Ui.tap(play)
        assertFalse(play.isPlaying())
    }

    @Test
    fun exitFinishesTheApp() {
        val a = Ui.start()
        Ui.tap(Ui.find<ExitButtonView>(a)!!)
        assertTrue(a.isFinishing)
    }

    @Test
    fun licencesShowEveryPartyAndEachTextOnceThenClose() {
        val a = Ui.start()
        Ui.tap(Ui.find<HelpButtonView>(a)!!)
        Ui.tapRect(Ui.find<HelpDialogView>(a)!!, "licensesButtonRect")
        val dialog = Ui.find<LicensesDialogView>(a)!!
        // bodyLayout is private, so Host.field reads it; its text is the whole body the dialog
        // draws.
        val body = (Host.field(dialog, "bodyLayout") as StaticLayout).text.toString()
        for (party in listOf("Android — Apache License 2.0", "Kotlin — Apache License 2.0",
            "Piper TTS — MIT", "Silero TTS — CC BY-NC, https://silero.ai/")) {
            assertTrue(party, body.contains(party))
        }
        val raw = listOf(R.raw.license_apache_2_0, R.raw.license_mit, R.raw.license_cc_by_nc)
            .map { id -> a.resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8).trim() } }
        // Splitting on the text and subtracting one counts occurrences; for example, one copy
        // splits the body into two pieces, giving 1.
        for (text in raw) assertEquals(1, body.split(text).size - 1)   // Android and Kotlin share one copy

        // The close rect is kept relative to the card, so cardLocal shifts it by cardRect's
        // corner; closing leaves the help dialog showing underneath.
        Ui.tapRect(dialog, "buttonRect", cardLocal = true)
        assertNull(Ui.find<LicensesDialogView>(a))
        assertNotNull(Ui.find<HelpDialogView>(a))
    }
}

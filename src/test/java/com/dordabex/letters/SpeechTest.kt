/*
 * Exercises reading aloud through the local speech service set up by SpeechServiceTest. It checks
 * what text reached the service, which files the shadowed media players opened and what TtsCache
 * holds. Most tests type "МАМА МЫЛА РАМУ. ДА" with the first А stressed, so the first word goes
 * out in marked form as М+АМА. Two tests point the app at slowService, an HttpServer that holds
 * each answer on a latch, to watch the network state and a race between a fetch and a later tap;
 * they stop it in finally. Waits poll the main looper through Ui.await because requests run on
 * other threads.
 */
package com.dordabex.letters

import android.view.MotionEvent
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Reading aloud through the speech-service stand-in: words, sentences, the cache and failures. */
@RunWith(RobolectricTestRunner::class)
class SpeechTest : SpeechServiceTest() {

    /** The app with sound on and "МАМА МЫЛА РАМУ. ДА" typed, the first А stressed. */
    private fun typed(muted: Boolean = false): MainActivity {
        val activity = Ui.start()
        if (!muted) Ui.tap(Ui.find<SoundButtonView>(activity)!!)
        Ui.typeStressed(activity, "МАМА МЫЛА РАМУ. ДА", 1)
        return activity
    }

    /**
     * Finds the recording stored for the marked text under the XENIA speaker, or null if there is
     * none.
     */
    private fun cached(activity: MainActivity, text: String): File? =
        TtsCache.forContext(activity).find(text, TtsSpeaker.XENIA)

    /** A speech service, in the app's use from now on, that counts [received] on a request and answers [body] once [answer] is counted. */
    private fun slowService(received: CountDownLatch, answer: CountDownLatch, body: ByteArray): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/snd/tts") { exchange ->
                received.countDown()
                // Blocking here holds the request open, so a test can act while the fetch is still
                // in flight.
                answer.await()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
            System.setProperty("letters.tts.base", "http://127.0.0.1:${address.port}")
        }

    @Test
    fun tapOnAWordSpeaksItThenPlaysItFromTheCache() {
        val activity = typed()
        // Index 2 lies inside the first word, so the whole word М+АМА is sent.
        Ui.tapChar(activity, 2)
        Ui.await { players.isNotEmpty() }
        assertEquals(listOf("М+АМА"), service.ttsTexts)
        val file = cached(activity, "М+АМА")!!
        assertEquals(DataSource.toDataSource(file.absolutePath), players[0].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)

        // Tapping the same word again finds it cached: a new player opens the same file and the
        // service gets no new request.
        Ui.tapChar(activity, 0)
        Ui.await { players.size == 2 }
        assertEquals(1, service.ttsTexts.size)
        assertEquals(players[0].dataSource, players[1].dataSource)
    }

    @Test
    fun aCachedWordTappedWhileAnotherIsFetchedIsTheOneThatPlays() {
        val activity = typed()
        Ui.tapChar(activity, 0)
        Ui.await { players.isNotEmpty() }
        val cachedWord = cached(activity, "М+АМА")!!
        val received = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // Answers with the bytes of the cached МАМА recording, so the slow answer is playable
        // audio.
        val slow = slowService(received, answer, cachedWord.readBytes())
        try {
            // Index 6 falls in МЫЛА, which is not cached, so this tap waits on the slow service.
            Ui.tapChar(activity, 6)
            received.await()
            // While that fetch is blocked, the cached word is tapped, and the later answer for
            // МЫЛА must not replace it.
            Ui.tapChar(activity, 0)
            answer.countDown()
            Ui.await { Host.field(Ui.find<TopHalfView>(activity)!!, "networkActive") == false }
            // A short real-time wait lets the fetch thread post its result before the looper runs
            // once more.
            Thread.sleep(200)
            Ui.idle()
            // Only the first play and the cached tap made players; the late МЫЛА answer started
            // none.
            assertEquals(2, players.size)
            assertEquals(DataSource.toDataSource(cachedWord.absolutePath), players[1].dataSource)
            assertEquals(ShadowMediaPlayer.State.STARTED, players[1].state)
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun holdOnALetterSpeaksItsSentence() {
        val activity = typed()
        val card = Ui.find<TopHalfView>(activity)!!
        val p = Ui.charAt(card, 6)
        Ui.touch(card, MotionEvent.ACTION_DOWN, p.x, p.y)
        // Holding for 1.5 s of looper time, longer than a tap, makes the touch speak the whole
        // sentence containing index 6.
        Ui.idle(1_500)
        Ui.await { players.isNotEmpty() }
        Ui.touch(card, MotionEvent.ACTION_UP, p.x, p.y)
        // The sentence runs up to its full stop and keeps the word's stress mark.
        assertEquals(listOf("М+АМА МЫЛА РАМУ."), service.ttsTexts)
    }

    @Test
    fun mutedTapSendsNothing() {
        val activity = typed(muted = true)
        Ui.tapChar(activity, 2)
        // Gives any stray request time to reach the service before the check that none did.
        Thread.sleep(200)
        Ui.idle()
        assertTrue(service.ttsTexts.isEmpty())
        assertNull(cached(activity, "М+АМА"))
    }

    @Test
    fun settingsShowThisSessionsRecordingsAndDeleteThem() {
        val activity = typed()
        Ui.tapChar(activity, 6)
        Ui.await { players.isNotEmpty() }
        val file = cached(activity, "МЫЛА")!!
        Ui.tap(Ui.find<SettingsButtonView>(activity)!!)
        val settings = Ui.find<SettingsDialogView>(activity)!!
        // The dialog shows the size of the one recording made this session, formatted by
        // SizeFormat.
        assertEquals(SizeFormat.format(file.length()), Host.field(settings, "cacheSize"))

        // The clear rect deletes the file, and the shown size drops to zero.
        Ui.tapRect(settings, "clearButtonRect")
        assertFalse(file.exists())
        assertEquals(SizeFormat.format(0), Host.field(settings, "cacheSize"))
    }

    @Test
    fun globeSpinsWhileARequestRunsAndAnAnswerThatIsNoWavPlaysNothing() {
        val answer = CountDownLatch(1)
        val slow = slowService(CountDownLatch(1), answer, "not a wav".toByteArray())
        try {
            val activity = typed()
            val card = Ui.find<TopHalfView>(activity)!!
            val play = Ui.find<PlayAllButtonView>(activity)!!
            Ui.tap(play)
            // The card's networkActive flag turns true while the blocked request is open.
            Ui.await { Host.field(card, "networkActive") == true }
            answer.countDown()
            // After the non-WAV answer the flag clears and play-all resets, with no player created
            // and nothing cached.
            Ui.await { Host.field(card, "networkActive") == false && !play.isPlaying() }
            assertTrue(players.isEmpty())
            assertNull(TtsCache.forContext(activity).find("М+АМА МЫЛА РАМУ. ДА", TtsSpeaker.XENIA))
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun noServiceAtAllResetsPlayAll() {
        val activity = typed()
        // With the service stopped, the request fails; the button shows playing at first and then
        // resets.
        service.stop()
        val play = Ui.find<PlayAllButtonView>(activity)!!
        Ui.tap(play)
        assertTrue(play.isPlaying())
        Ui.await { !play.isPlaying() }
        assertTrue(players.isEmpty())
    }

    @Test
    fun startupRemovesTmpAndWeekOldRecordings() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "tts").apply { mkdirs() }
        val tmp = File(dir, "a.wav.tmp").apply { writeText("x") }
        val old = File(dir, "old.wav").apply { writeText("x") }
        // Dated eight days back, so it is older than a week, while fresh.wav keeps the current
        // time and must survive.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000)
        val fresh = File(dir, "fresh.wav").apply { writeText("x") }
        Ui.start()
        // The test polls because the removal may finish after start returns.
        Ui.await { !tmp.exists() && !old.exists() }
        assertTrue(fresh.exists())
    }
}

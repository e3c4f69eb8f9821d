package com.dordabex.letters

import android.text.StaticLayout
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** The header's play all / stop and exit buttons, and the licences opened from help. */
@RunWith(RobolectricTestRunner::class)
class HeaderButtonsTest {

    /** A local speech service: records each request's text and answers [status] with a WAV. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val texts = LinkedBlockingQueue<String>()
    @Volatile private var status = 200
    private lateinit var wav: ByteArray

    @Before
    fun startService() {
        server.createContext("/snd/tts") { ex ->
            texts.add(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getString("text"))
            val body = if (status == 200) wav else ByteArray(0)
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("letters.tts.base", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopService() {
        System.clearProperty("letters.tts.base")
        server.stop(0)
    }

    private fun start(): MainActivity {
        val a = Ui.start()
        wav = a.resources.openRawResource(R.raw.xenia_a).use { it.readBytes() }
        return a
    }

    /** Runs the main looper until [done] holds, for at most 5 s. */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(10); Ui.idle() }
        assertTrue("timed out", done())
    }

    /** Types МАМА and marks the stress on its second letter, so the marked text is М+АМА. */
    private fun typeMarked(a: MainActivity) {
        Ui.type(Ui.find<KeyboardView>(a)!!, "МАМА")
        Ui.tap(Ui.find<StressButtonView>(a)!!)
        val card = Ui.find<TopHalfView>(a)!!
        val p = Ui.charAt(card, 1)
        Ui.tap(card, p.x, p.y)
        assertEquals("М+АМА", TextStore(a).load())
    }

    @Test
    fun playAllSpeaksTheMarkedTextAndStopStopsIt() {
        val a = start()
        typeMarked(a)
        val play = Ui.find<PlayAllButtonView>(a)!!
        Ui.tap(play)
        await { texts.isNotEmpty() }
        assertEquals("М+АМА", texts.poll())
        assertTrue(play.isPlaying())
        assertEquals(a.getString(R.string.stop_all_button), play.contentDescription)

        Ui.tap(play)
        assertFalse(play.isPlaying())
        assertEquals(a.getString(R.string.play_all_button), play.contentDescription)
    }

    @Test
    fun buttonReturnsToPlayAllWhenPlaybackEnds() {
        val a = start()
        typeMarked(a)
        val play = Ui.find<PlayAllButtonView>(a)!!
        Ui.tap(play)
        val client = Host.field(a, "ttsClient") as TtsClient
        val player = TtsClient::class.java.getDeclaredField("currentPlayer").apply { isAccessible = true }
        await { player.get(client) != null }   // fetched, saved and playing
        assertTrue(play.isPlaying())
        Ui.idle(Host.PLAY_MS + 100L)
        assertFalse(play.isPlaying())
        assertEquals(a.getString(R.string.play_all_button), play.contentDescription)
    }

    @Test
    fun aFailedRequestAlsoReturnsTheButtonToPlayAll() {
        status = 500
        val a = start()
        Ui.type(Ui.find<KeyboardView>(a)!!, "ДА")
        val play = Ui.find<PlayAllButtonView>(a)!!
        Ui.tap(play)
        await { !play.isPlaying() }
        assertEquals("ДА", texts.poll())
    }

    @Test
    fun playAllIsDisabledOnAnEmptyTextButStaysEnabledWhilePlaying() {
        val a = start()
        val play = Ui.find<PlayAllButtonView>(a)!!
        assertFalse(play.isEnabled)
        Ui.tap(play)
        assertFalse(play.isPlaying())

        Ui.type(Ui.find<KeyboardView>(a)!!, "ДА")
        assertTrue(play.isEnabled)
        Ui.tap(play)
        // Clearing while playing leaves the button enabled, so the reading can still be stopped.
        Ui.tap(Ui.find<ClearButtonView>(a)!!)
        Ui.tapRect(Ui.find<ClearConfirmDialogView>(a)!!, "clearButtonRect")
        assertTrue(play.isEnabled)
        Ui.tap(play)
        assertFalse(play.isPlaying())
    }

    @Test
    fun exitFinishesTheApp() {
        val a = start()
        Ui.tap(Ui.find<ExitButtonView>(a)!!)
        assertTrue(a.isFinishing)
    }

    @Test
    fun licencesShowEveryPartyAndEachTextOnceThenClose() {
        val a = start()
        Ui.tap(Ui.find<HelpButtonView>(a)!!)
        Ui.tapRect(Ui.find<HelpDialogView>(a)!!, "licensesButtonRect")
        val dialog = Ui.find<LicensesDialogView>(a)!!
        val body = (Host.field(dialog, "bodyLayout") as StaticLayout).text.toString()
        for (party in listOf("Android — Apache License 2.0", "Kotlin — Apache License 2.0",
            "Piper TTS — MIT", "Silero TTS — CC BY-NC, https://silero.ai/")) {
            assertTrue(party, body.contains(party))
        }
        val raw = listOf(R.raw.license_apache_2_0, R.raw.license_mit, R.raw.license_cc_by_nc)
            .map { id -> a.resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8).trim() } }
        for (text in raw) assertEquals(1, body.split(text).size - 1)   // Android and Kotlin share one copy

        Ui.tapRect(dialog, "buttonRect", cardLocal = true)
        assertNull(Ui.find<LicensesDialogView>(a))
        assertNotNull(Ui.find<HelpDialogView>(a))
    }
}

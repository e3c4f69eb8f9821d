/*
 * Checks key clips played through a SoundPool that Robolectric shadows, reached by reflection from
 * the activity's keySound field. Keys are muted on a fresh start, so most tests tap the sound
 * button first. The mute state, the chosen voice and the word volume are each checked again on a
 * second launch to show they persist. One test swaps in a shadow whose loads finish on another
 * thread before load returns. The WAV tests build RIFF files by hand from little-endian chunk
 * headers and feed them to Wav.durationMs.
 */
package com.dordabex.letters

import android.content.Context
import android.graphics.RectF
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Key sounds: muting, the voices, a clip not stacking on itself, the word volume and WAV lengths. */
@RunWith(RobolectricTestRunner::class)
class KeySoundTest {

    @Test
    fun soundButtonUnmutesKeysAndIsRemembered() {
        val first = Ui.start()
        val keyboard = Ui.find<KeyboardView>(first)!!
        Ui.press(keyboard, A)
        assertFalse(pool(first).wasResourcePlayed(R.raw.xenia_a))   // muted by default

        Ui.tap(Ui.find<SoundButtonView>(first)!!)
        Ui.press(keyboard, A)
        assertTrue(pool(first).wasResourcePlayed(R.raw.xenia_a))

        // The second launch reads the stored mute state, so it is unmuted without any tap.
        val second = Host.launch().get()
        assertFalse(Ui.find<SoundButtonView>(second)!!.isMuted())
        Ui.press(Ui.find<KeyboardView>(second)!!, A)
        assertTrue(pool(second).wasResourcePlayed(R.raw.xenia_a))
    }

    @Test
    fun aKeysClipDoesNotStackOnItself() {
        val activity = Ui.start()
        Ui.tap(Ui.find<SoundButtonView>(activity)!!)
        val keyboard = Ui.find<KeyboardView>(activity)!!
        val pool = pool(activity)
        // The clock is read first: the host moves it a frame when typing starts the card's scroll.
        val pressedAt = SystemClock.elapsedRealtime()
        Ui.press(keyboard, A)
        Ui.press(keyboard, A)
        Ui.press(keyboard, B)
        // Repeated presses of a key while its clip plays are dropped, but a different key's clip
        // still plays.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.xenia_a).size)
        assertEquals(1, pool.getResourcePlaybacks(R.raw.xenia_b).size)

        // Idles to one millisecond before the first clip ends, measured from pressedAt; for
        // example, pressed at 1000 with the clock now at 1016, it idles 1000 + 250 - 1 - 1016 =
        // 233 ms.
        Ui.idle(pressedAt + CLIP_MS - 1 - SystemClock.elapsedRealtime())
        Ui.press(keyboard, A)
        assertEquals(1, pool.getResourcePlaybacks(R.raw.xenia_a).size)   // still playing
        // One more millisecond reaches CLIP_MS after the first press, and A may play again.
        Ui.idle(1)
        Ui.press(keyboard, A)
        assertEquals(2, pool.getResourcePlaybacks(R.raw.xenia_a).size)
    }

    @Test
    @Config(shadows = [InstantLoadSoundPool::class])
    fun aClipThatLoadsBeforeItsLoadCallReturnsStillPlays() {
        // Created directly on the application context; the Config above makes its pool use
        // InstantLoadSoundPool.
        val sound = KeySound(RuntimeEnvironment.getApplication())
        sound.isMuted = false
        sound.play(A)
        // Passes only if the clip plays even though its load completion fired before load
        // returned.
        assertTrue(shadowOf(Host.field(sound, "pool") as SoundPool).wasResourcePlayed(R.raw.xenia_a))
    }

    /** A pool whose loads complete on their own thread as soon as they start, as a device's may. */
    @Implements(SoundPool::class)
    class InstantLoadSoundPool : ShadowSoundPool() {
        @Implementation
        override fun load(context: Context, resId: Int, priority: Int): Int {
            // Registers the resource with the base shadow first, so the id exists before its
            // completion is reported.
            val id = super.load(context, resId, priority)
            val loader = Thread { notifyResourceLoaded(resId, true) }.apply { start() }
            // Returns once the completion has run, or waits for a lock.
            while (loader.state == Thread.State.NEW || loader.state == Thread.State.RUNNABLE) Thread.onSpinWait()
            return id
        }
    }

    @Test
    fun eugeneChosenInSettingsPlaysAndIsRemembered() {
        val first = Ui.start()
        Ui.tap(Ui.find<SoundButtonView>(first)!!)
        Ui.tap(Ui.find<SettingsButtonView>(first)!!)
        val dialog = Ui.find<SettingsDialogView>(first)!!
        // Picks the Eugene voice, and the dialog's main button then closes it.
        Ui.tapRect(dialog, "eugeneButtonRect")
        Ui.tapRect(dialog, "buttonRect")
        assertNull(Ui.find<SettingsDialogView>(first))
        Ui.press(Ui.find<KeyboardView>(first)!!, A)
        // With Eugene chosen, A plays eugene_a and never the default xenia_a.
        assertTrue(pool(first).wasResourcePlayed(R.raw.eugene_a))
        assertFalse(pool(first).wasResourcePlayed(R.raw.xenia_a))

        val second = Host.launch().get()
        Ui.press(Ui.find<KeyboardView>(second)!!, A)
        assertTrue(pool(second).wasResourcePlayed(R.raw.eugene_a))
        assertFalse(pool(second).wasResourcePlayed(R.raw.xenia_a))
    }

    @Test
    fun wordVolumeSliderReachesSpeechAndIsRemembered() {
        val first = Ui.start()
        Ui.tap(Ui.find<SettingsButtonView>(first)!!)
        val dialog = Ui.find<SettingsDialogView>(first)!!
        // volumeHitRect is read in the dialog's own coordinates and touched directly, with no card
        // offset.
        val hit = Host.field(dialog, "volumeHitRect") as RectF
        // Slides from the left end to past the right end, leaving the hit area on the way.
        Ui.touch(dialog, MotionEvent.ACTION_DOWN, hit.left + 1, hit.centerY())
        // Touching one pixel inside the left edge sets the volume to exactly zero.
        assertEquals(0.0f, client(first).currentVolume(), 0f)
        Ui.touch(dialog, MotionEvent.ACTION_MOVE, hit.right + 100, hit.centerY())
        Ui.touch(dialog, MotionEvent.ACTION_UP, hit.right + 100, hit.centerY())
        // Dragging past the right end clamps to full volume, which the store keeps as the integer
        // 100.
        assertEquals(1.0f, client(first).currentVolume(), 0f)
        assertEquals(100, TtsVolumeStore(first).loadVolume())

        val second = Host.launch().get()
        assertEquals(1.0f, client(second).currentVolume(), 0f)
        Ui.tap(Ui.find<SettingsButtonView>(second)!!)
        // The reopened dialog's slider starts from the stored value of 100.
        assertEquals(100, Host.field(Ui.find<SettingsDialogView>(second)!!, "wordVolume"))
    }

    @Test
    fun wavLengthComesFromFmtAndDataChunks() {
        val clip = RuntimeEnvironment.getApplication().resources
            .openRawResource(R.raw.xenia_a).use { it.readBytes() }
        // The bundled clip must parse to exactly CLIP_MS.
        assertEquals(CLIP_MS, Wav.durationMs(clip))

        // The clip's fmt chunk (12..36) and its data chunk (36..) rebuilt into new files.
        val fmt = clip.copyOfRange(12, 36)
        val data = clip.copyOfRange(36, clip.size)
        // Bytes without a RIFF header give null rather than a length.
        assertNull(Wav.durationMs("not a wave file at all".toByteArray()))
        // A RIFF file that has a fmt chunk but no data chunk also gives null.
        assertNull(Wav.durationMs(riff(fmt)))
        // An odd-sized chunk before data takes a pad byte that the walk must skip.
        val list = chunk("LIST", byteArrayOf(1, 2, 3)) + byteArrayOf(0)
        // The LIST header says 3 bytes but 4 follow; a walk that skipped only 3 would read the
        // data tag one byte off.
        assertEquals(CLIP_MS, Wav.durationMs(riff(fmt, list, data)))
    }

    /**
     * Follows activity.keySound.pool by reflection and wraps the pool in its Robolectric shadow so
     * the played resources can be queried.
     */
    private fun pool(a: MainActivity) = shadowOf(Host.field(Host.field(a, "keySound"), "pool") as SoundPool)

    private fun client(a: MainActivity) = Host.field(a, "ttsClient") as TtsClient

    private fun riff(vararg chunks: ByteArray): ByteArray {
        // The RIFF payload is the WAVE tag followed by the given chunks in order.
        val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach { write(it) } }
        return chunk("RIFF", body.toByteArray())
    }

    /**
     * Each chunk is a four-byte tag, a little-endian 32-bit payload size, then the payload; for
     * example, a 3-byte LIST payload makes an 11-byte chunk.
     */
    private fun chunk(tag: String, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(tag.toByteArray()).putInt(payload.size).put(payload).array()

    private companion object {
        val A = Key.Letter('А')
        val B = Key.Letter('Б')
        /** Length of every bundled clip, in ms. */
        const val CLIP_MS = 250L
    }
}

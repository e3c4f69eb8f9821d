package com.dordabex.letters

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log

/**
 * Keyboard sound effects. Each letter and punctuation mark has its own
 * audio clip per voice, shipped as bundled raw resources.
 *
 * Playback runs through [PlaybackGate]: a key press only produces sound once
 * the previous clip of that key has been fully reproduced, so rapid
 * repetition cannot stack simultaneous copies of the same sound.
 */
class KeySound(context: Context) {

    /** Narrator voice used for playback. */
    private var speaker: TtsSpeaker = TtsSpeaker.DEFAULT

    /** All sounds are silenced while muted. */
    var isMuted: Boolean = true

    /**
     * The application context keeps the pool and its pending loads from holding on to a
     * short-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * At most four clips sound at once across all keys.
     */
    private val pool: SoundPool =
        SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()

    // Accessed under the instance lock: loads complete on the SoundPool's thread.
    private val loadTargets = HashMap<Int, SoundKey>()  // pending load id -> sound key
    private val soundIds = HashMap<SoundKey, Int>()     // sound key -> loaded sample id

    private val durations = HashMap<SoundKey, Long>()   // sound key -> clip duration (ms)

    private val gate = PlaybackGate()

    init {
        // The listener is set before any load starts, so no completion can arrive unhandled.
        pool.setOnLoadCompleteListener { _, sampleId, status -> onLoaded(sampleId, status) }
        for (voice in TtsSpeaker.entries) {
            for ((c, resId) in soundsFor(voice)) {
                val key = SoundKey(voice, c)
                // A clip whose length cannot be read gets no entry, and play then passes 0 ms to
                // the gate.
                Wav.durationMs(readResource(resId))?.let { durations[key] = it }
                    ?: Log.w(TAG, "duration unknown: voice '$voice', key '$c' (resource $resId)")
                // Every voice is loaded up front, so switching speaker never waits on loading; a
                // returned id of 0 means the load never started. The lock holds a completion on the
                // pool's thread until its pending id is in the map.
                synchronized(this) {
                    val loadId = pool.load(appContext, resId, 1)
                    if (loadId == 0) {
                        Log.w(TAG, "load not started: voice '$voice', key '$c' (resource $resId)")
                    } else {
                        // The pending id maps the completion callback back to its voice and character.
                        loadTargets[loadId] = key
                    }
                }
            }
        }
    }

    /**
     * Takes effect from the next press.
     */
    fun setSpeaker(speaker: TtsSpeaker) {
        this.speaker = speaker
    }

    /** Plays the key's clip unless muted, unmapped, or that clip is still playing. */
    fun play(key: Key) {
        // Muted is the initial state, so nothing sounds until it is cleared.
        if (isMuted) return
        val c = key.typedChar ?: return
        val sound = SoundKey(speaker, c)
        // Null until the load completes successfully, or for characters without a clip in this
        // voice.
        val id = soundIdFor(sound) ?: return  // clip missing for this voice, or still loading
        val duration = durations[sound] ?: 0L
        // The short-circuit calls pool.play only once the gate has accepted the press; a stream id
        // of 0 means nothing is playing.
        if (gate.tryStart(c, duration, SystemClock.elapsedRealtime())
            && pool.play(id, VOLUME, VOLUME, PRIORITY, LOOPS, RATE) == 0
        ) {
            gate.cancel(c)  // failed play: do not block the gate until the clip's end
        }
    }

    /**
     * The pool cannot play or load after this.
     */
    fun release() {
        pool.release()
    }

    // --- sound ids --------------------------------------------------------

    @Synchronized
    private fun soundIdFor(key: SoundKey): Int? = soundIds[key]

    @Synchronized
    private fun onLoaded(soundId: Int, status: Int) {
        // Each pending id is removed on its first completion, and ids this instance did not start
        // are ignored.
        val key = loadTargets.remove(soundId) ?: return
        if (status == LOAD_OK) soundIds[key] = soundId
        else Log.w(TAG, "load failed: voice '${key.voice}', key '${key.c}' (id $soundId, status $status)")
    }

    /**
     * Value equality lets a fresh key built in play find the entry stored at load time.
     */
    private data class SoundKey(val voice: TtsSpeaker, val c: Char)

    /**
     * The stream is closed even when reading fails.
     */
    private fun readResource(resId: Int): ByteArray =
        appContext.resources.openRawResource(resId).use { it.readBytes() }

    companion object {
        private const val TAG = "KeySound"
        private const val MAX_STREAMS = 4
        private const val LOAD_OK = 0
        private const val VOLUME = 1.0f
        private const val RATE = 1.0f
        private const val PRIORITY = 1
        private const val LOOPS = 0

        /**
         * The bundled clip per voice, keyed by the letter or the punctuation
         * mark it is played for.
         */
        fun soundsFor(voice: TtsSpeaker): List<Pair<Char, Int>> = when (voice) {
            TtsSpeaker.XENIA -> XENIA_SOUNDS
            TtsSpeaker.EUGENE -> EUGENE_SOUNDS
        }

        /**
         * Keys are matched exactly against the typed character, so only these uppercase forms and
         * marks have clips.
         */
        val XENIA_SOUNDS = listOf(
            'А' to R.raw.xenia_a,
            'Б' to R.raw.xenia_b,
            'В' to R.raw.xenia_v,
            'Г' to R.raw.xenia_g,
            'Д' to R.raw.xenia_d,
            'Е' to R.raw.xenia_e,
            'Ё' to R.raw.xenia_yo,
            'Ж' to R.raw.xenia_zh,
            'З' to R.raw.xenia_z,
            'И' to R.raw.xenia_i,
            'Й' to R.raw.xenia_y,
            'К' to R.raw.xenia_k,
            'Л' to R.raw.xenia_l,
            'М' to R.raw.xenia_m,
            'Н' to R.raw.xenia_n,
            'О' to R.raw.xenia_o,
            'П' to R.raw.xenia_p,
            'Р' to R.raw.xenia_r,
            'С' to R.raw.xenia_s,
            'Т' to R.raw.xenia_t,
            'У' to R.raw.xenia_u,
            'Ф' to R.raw.xenia_f,
            'Х' to R.raw.xenia_kh,
            'Ц' to R.raw.xenia_ts,
            'Ч' to R.raw.xenia_ch,
            'Ш' to R.raw.xenia_sh,
            'Щ' to R.raw.xenia_shch,
            'Ъ' to R.raw.xenia_tverdyi_znak,
            'Ы' to R.raw.xenia_yi,
            'Ь' to R.raw.xenia_myagkiy_znak,
            'Э' to R.raw.xenia_ee,
            'Ю' to R.raw.xenia_yu,
            'Я' to R.raw.xenia_ya,
            '.' to R.raw.xenia_dot,
            ',' to R.raw.xenia_zpt,
            '?' to R.raw.xenia_question,
            '!' to R.raw.xenia_attention,
            ' ' to R.raw.xenia_space,
            '\n' to R.raw.xenia_enter
        )

        val EUGENE_SOUNDS = listOf(
            'А' to R.raw.eugene_a,
            'Б' to R.raw.eugene_b,
            'В' to R.raw.eugene_v,
            'Г' to R.raw.eugene_g,
            'Д' to R.raw.eugene_d,
            'Е' to R.raw.eugene_e,
            'Ё' to R.raw.eugene_yo,
            'Ж' to R.raw.eugene_zh,
            'З' to R.raw.eugene_z,
            'И' to R.raw.eugene_i,
            'Й' to R.raw.eugene_y,
            'К' to R.raw.eugene_k,
            'Л' to R.raw.eugene_l,
            'М' to R.raw.eugene_m,
            'Н' to R.raw.eugene_n,
            'О' to R.raw.eugene_o,
            'П' to R.raw.eugene_p,
            'Р' to R.raw.eugene_r,
            'С' to R.raw.eugene_s,
            'Т' to R.raw.eugene_t,
            'У' to R.raw.eugene_u,
            'Ф' to R.raw.eugene_f,
            'Х' to R.raw.eugene_kh,
            'Ц' to R.raw.eugene_ts,
            'Ч' to R.raw.eugene_ch,
            'Ш' to R.raw.eugene_sh,
            'Щ' to R.raw.eugene_shch,
            'Ъ' to R.raw.eugene_tverdyi_znak,
            'Ы' to R.raw.eugene_yi,
            'Ь' to R.raw.eugene_myagkiy_znak,
            'Э' to R.raw.eugene_ee,
            'Ю' to R.raw.eugene_yu,
            'Я' to R.raw.eugene_ya,
            '.' to R.raw.eugene_dot,
            ',' to R.raw.eugene_zpt,
            '?' to R.raw.eugene_question,
            '!' to R.raw.eugene_attention,
            ' ' to R.raw.eugene_space,
            '\n' to R.raw.eugene_enter
        )
    }
}

package com.dordabex.letters

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * On-disk cache for synthesized TTS WAV bytes, keyed by (speaker, text).
 *
 * Files live under [DIR_NAME] in the app's own files dir. [cleanup] enforces
 * a max-age eviction and removes leftover `.tmp` files.
 *
 * Plain File I/O, no internal locking.
 */
class TtsCache(private val dir: File) {

    /** The cache file for a given (text, speaker): SHA-256 of speaker and text, hex-encoded. */
    fun fileFor(text: String, speaker: TtsSpeaker): File {
        // Any change to wireName changes every key, leaving old files to age out. Each byte
        // formats to exactly two hex digits, so names are 64 hex chars.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("${speaker.wireName}|$text".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$hash.wav")
    }

    fun find(text: String, speaker: TtsSpeaker): File? =
        fileFor(text, speaker).takeIf { it.isFile }

    fun save(text: String, speaker: TtsSpeaker, bytes: ByteArray): File {
        // The directory is created on first save; find() on a missing directory just returns null.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val target = fileFor(text, speaker)
        // Write-then-rename so a process death mid-write can't leave a
        // truncated file that a later find() would serve as a real hit.
        val tmp = File(dir, "${target.name}.tmp")
        try {
            tmp.writeBytes(bytes)
            // If the first rename fails, the existing target is removed and the rename retried
            // once.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) throw IOException("cannot rename $tmp to $target")
            }
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
        return target
    }

    /** Max-age eviction plus `.tmp` leftover sweep. */
    fun cleanup(nowMs: Long = System.currentTimeMillis()) {
        // listFiles() returns null when the directory is absent, making this a no-op. Age comes
        // from the write time, since find() never touches it.
        dir.listFiles()?.forEach { file ->
            if (file.name.endsWith(".tmp") || nowMs - file.lastModified() > MAX_AGE_MS) {
                file.delete()
            }
        }
    }

    companion object {
        private const val DIR_NAME = "tts"

        /** 7 days. */
        private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

        fun forContext(context: Context): TtsCache =
            TtsCache(File(context.applicationContext.filesDir, DIR_NAME))
    }
}

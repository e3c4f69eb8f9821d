package com.dordabex.letters

/** Reads the play time of RIFF/WAVE bytes. */
object Wav {

    /**
     * Milliseconds from the fmt chunk's byte rate and the data chunk's size, walking the chunk
     * list; null when the bytes are no WAV with both chunks.
     */
    fun durationMs(bytes: ByteArray): Long? {
        if (bytes.size < 12 || tag(bytes, 0) != "RIFF" || tag(bytes, 8) != "WAVE") return null
        var byteRate = 0L
        var dataSize = -1L
        var pos = 12L
        while (pos + 8 <= bytes.size) {
            val at = pos.toInt()
            val size = le(bytes, at + 4)
            when (tag(bytes, at)) {
                "fmt " -> if (at + 20 <= bytes.size) byteRate = le(bytes, at + 16)
                "data" -> dataSize = size
            }
            // Chunks are padded to an even size.
            pos += 8 + size + (size and 1L)
        }
        if (byteRate <= 0L || dataSize < 0L) return null
        return dataSize * 1000 / byteRate
    }

    private fun tag(b: ByteArray, at: Int) = String(b, at, 4, Charsets.US_ASCII)

    /** Little-endian unsigned 32-bit value. */
    private fun le(b: ByteArray, at: Int): Long {
        var v = 0L
        for (i in 3 downTo 0) v = (v shl 8) or (b[at + i].toLong() and 0xFF)
        return v
    }
}

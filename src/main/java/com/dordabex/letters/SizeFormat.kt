package com.dordabex.letters

/**
 * Formato de tamaños: bytes, o КБ / МБ con una décima, p. ej. “23,4 КБ”.
 */
object SizeFormat {
    private const val KB = 1024L
    private const val MB = 1024L * 1024L

    fun format(bytes: Long): String {
        // Negative sizes are shown as 0 байт.
        val b = bytes.coerceAtLeast(0)
        return when {
            b < KB -> "$b байт"
            // Truncates, never rounds: 1535 bytes → 14 tenths → "1,4 КБ".
            b < MB -> formatTenths(b * 10 / KB, "КБ")
            else -> formatTenths(b * 10 / MB, "МБ")
        }
    }

    /** Décimas truncadas → texto con coma decimal. */
    private fun formatTenths(tenths: Long, unit: String): String =
        "${tenths / 10},${tenths % 10} $unit"
}

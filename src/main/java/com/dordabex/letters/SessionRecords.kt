package com.dordabex.letters

import java.io.File

/**
 * Registro de los archivos de audio escritos en la sesión actual, con su tamaño.
 * Sincronizado: se puede tocar desde varios hilos.
 */
class SessionRecords {

    /**
     * Keeps first-record order; recording the same file again replaces its size without moving it.
     */
    private val files = LinkedHashMap<File, Long>()

    @Synchronized
    fun record(file: File, sizeBytes: Long) {
        files[file] = sizeBytes
    }

    @Synchronized
    fun totalSizeBytes(): Long = files.values.sum()

    @Synchronized
    fun files(): List<File> = files.keys.toList()

    @Synchronized
    fun clear() {
        files.clear()
    }
}

package com.renlafen.buhoprinter

import android.util.Log
import com.renlafen.buhoprinter.core.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnóstico **persistente y de solo lectura**.
 *
 * Escribe a `buhoprinter.txt` dentro de [dir] con rotación de un nivel a 1 MB,
 * y espeja cada línea a logcat. Aquí nunca se imprime.
 */
class FileLog(dir: File) : Logger {
    private companion object {
        const val MAX_BYTES = 1_048_576L
        const val TAG = "BuhoPrinter"
    }

    val file = File(dir, "buhoprinter.txt")
    private val previous = File(dir, "buhoprinter.1.txt")
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    override fun info(msg: String) = write("INFO", msg)
    override fun warn(msg: String) = write("WARN", msg)
    override fun error(msg: String, t: Throwable?) {
        val detail = if (t != null) ": ${t.message ?: t.javaClass.simpleName}" else ""
        write("ERROR", msg + detail)
    }

    @Synchronized
    private fun write(level: String, msg: String) {
        Log.println(if (level == "INFO") Log.INFO else Log.WARN, TAG, msg)
        try {
            if (file.length() > MAX_BYTES) {
                previous.delete()
                file.renameTo(previous)
            }
            file.appendText("${format.format(Date())} ${level.padStart(5)} $msg\n")
        } catch (_: Exception) {
            // Un fallo escribiendo el log nunca debe tumbar el proceso de impresión.
        }
    }

    /** Últimos [maxBytes] del log actual. */
    @Synchronized
    fun tail(maxBytes: Int = 64 * 1024): String {
        if (!file.exists()) return ""
        val len = file.length()
        return file.inputStream().use { input ->
            if (len > maxBytes) input.skip(len - maxBytes)
            val text = input.readBytes().toString(Charsets.UTF_8)
            if (len > maxBytes) text.substringAfter('\n') else text // descarta la línea partida
        }
    }
}

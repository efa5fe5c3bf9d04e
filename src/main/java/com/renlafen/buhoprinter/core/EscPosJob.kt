package com.renlafen.buhoprinter.core

/**
 * Un job ya partido en bandas, con el mapa para saber cuántas filas de papel corresponden a
 * los bytes ya enviados.
 */
class EscPosJob(val data: ByteArray, val bands: List<Band>) {
    class Band(val dataStart: Int, val bytesPerRow: Int, val rows: Int)

    val totalRows: Int
        get() = bands.sumOf { it.rows }

    /** Cuántas filas de papel son salida una vez que los bytes `[0, offset)` ya se mandaron. */
    fun rowsThrough(offset: Int): Double {
        var done = 0.0
        for (b in bands) {
            val sentIn = offset - b.dataStart
            if (sentIn <= 0) break
            done += minOf(b.rows.toDouble(), sentIn.toDouble() / b.bytesPerRow)
        }
        return done
    }

    /** Segundos en que la salida alcanza los bytes hasta `end`, con [bufferBytes] de buffer. */
    fun sendAt(end: Int, bufferBytes: Int, rowsPerSecond: Double): Double =
        rowsThrough(end - bufferBytes) / rowsPerSecond

    /** Duración total a velocidad estimada. */
    fun printSeconds(rowsPerSecond: Double): Double = totalRows / rowsPerSecond
}

package com.renlafen.buhoprinter.core

import java.io.ByteArrayOutputStream

/**
 * ESC/POS puro, sin clases de Android.
 */
object EscPos {

    /** Máximo de filas por banda. */
    const val BAND_ROWS = 128

    /** Umbral de luminancia (luma < THRESHOLD => negro). */
    const val THRESHOLD = 160

    /** Franja en blanco mínima para tratarla como banda vacía. */
    const val MIN_BLANK_ROWS = 16

    /**
     * Empaqueta píxeles ARGB a mapa de bits MSB-first (bit=1 => negro).
     * Devuelve los bytes escritos en [out].
     */
    fun packRows(argb: IntArray, width: Int, rows: Int, out: ByteArray, outOffset: Int): Int {
        val bpr = (width + 7) / 8
        for (y in 0 until rows) {
            val row = y * width
            val dst = outOffset + y * bpr
            for (x in 0 until width) {
                val c = argb[row + x]
                val lum = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 +
                    (c and 0xff) * 114) / 1000
                if (lum < THRESHOLD) {
                    out[dst + (x shr 3)] = (out[dst + (x shr 3)].toInt() or (0x80 shr (x and 7))).toByte()
                }
            }
        }
        return rows * bpr
    }

    /**
     * Recorta el espacio en blanco del final.
     */
    fun trimBottom(img: MonoImage): MonoImage {
        val bpr = img.bytesPerRow
        var last = img.height - 1
        outer@ while (last >= 0) {
            val off = last * bpr
            for (i in off until off + bpr) if (img.data[i] != 0.toByte()) break@outer
            last--
        }
        val keep = last + 1
        if (keep == img.height) return img
        return MonoImage(img.widthDots, keep, img.data.copyOf(keep * bpr))
    }

    /**
     * Parte la imagen en bandas raster GS v 0 (1D 76 30) y arma el job. Cada banda lleva sus
     * límites (byte de data y filas). Las franjas de al menos [MIN_BLANK_ROWS] filas en blanco
     * van en bandas vacías de un byte por fila.
     */
    fun buildJob(img: MonoImage, cut: Boolean): EscPosJob {
        val srcBpr = img.bytesPerRow
        // Bytes usados de cada fila, hasta el último byte con tinta.
        val contentBytes = IntArray(img.height) { y ->
            val off = y * srcBpr
            var n = srcBpr
            while (n > 0 && img.data[off + n - 1] == 0.toByte()) n--
            n
        }

        val out = ByteArrayOutputStream(img.data.size + 64)
        val bands = ArrayList<EscPosJob.Band>()
        val hdr = ByteArray(8)
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @: inicializa la impresora

        // Una banda vacía solo se extiende sobre filas vacías, y una con contenido hasta que
        // empiece una franja en blanco; nunca más de BAND_ROWS filas.
        var y = 0
        while (y < img.height) {
            val blankRun = blankRunFrom(contentBytes, y)
            val blank = blankRun >= MIN_BLANK_ROWS

            var rows = 0
            while (rows < BAND_ROWS && y + rows < img.height) {
                val next = contentBytes[y + rows]
                if (blank) { if (next != 0) break } else { if (blankRunFrom(contentBytes, y + rows) >= MIN_BLANK_ROWS) break }
                rows++
            }
            // Una banda vacía lleva un byte por fila; si no, el máximo de bytes usados.
            val bpr = if (blank) 1 else (y until y + rows).maxOf { contentBytes[it] }.coerceAtLeast(1)

            hdr[0] = 0x1D; hdr[1] = 'v'.code.toByte(); hdr[2] = '0'.code.toByte(); hdr[3] = 0
            hdr[4] = (bpr and 0xff).toByte();  hdr[5] = (bpr shr 8).toByte()
            hdr[6] = (rows and 0xff).toByte(); hdr[7] = (rows shr 8).toByte()
            out.write(hdr)
            bands += EscPosJob.Band(dataStart = out.size(), bytesPerRow = bpr, rows = rows)
            for (r in y until y + rows) out.write(img.data, r * srcBpr, bpr)
            y += rows
        }

        if (cut) {
            out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00)) // GS V B 0: avanza hasta el corte y corta
        } else {
            out.write(byteArrayOf(0x1B, 0x64, 0x04)) // ESC d 4: avanza cuatro líneas
        }
        return EscPosJob(out.toByteArray(), bands)
    }

    /** Filas blancas seguidas que empiezan en [from], hasta [MIN_BLANK_ROWS] como mucho. */
    private fun blankRunFrom(used: IntArray, from: Int): Int {
        var n = 0
        while (from + n < used.size && used[from + n] == 0 && n < MIN_BLANK_ROWS) n++
        return n
    }
}

/*
 * Holds a one-bit-per-dot bitmap; each row rounds up to whole bytes (9 dots → 2).
 */
package com.renlafen.buhoprinter.core

/** Bitmap de 1 bit por punto con sus dimensiones. */
class MonoImage(val widthDots: Int, val height: Int, val data: ByteArray) {
    val bytesPerRow: Int get() = (widthDots + 7) / 8
}

package com.renlafen.buhoprinter.core

/** Respuesta de error de Redis (`-ERR ...`), con su texto. */
data class RespError(val text: String)

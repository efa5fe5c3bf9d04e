/*
 * Talks to Redis over a raw socket using the RESP protocol. send encodes a command as an array of
 * bulk strings and writes it out in a single flush. read and readOrIdle decode one reply by
 * dispatching on its leading type byte, giving a String, Long, null, nested List or RespError.
 * command pairs one send with one read and turns an error reply into an IOException. Replies are
 * matched to commands only by the order in which they are read, so each reply must be consumed
 * before the next one can be parsed.
 */
package com.renlafen.buhoprinter.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Conexión con Redis hablando el protocolo RESP sobre un [Socket] crudo.
 */
class RespConnection(private val socket: Socket) : Closeable {

    /**
     * The 64 KiB buffer keeps readLine's byte-at-a-time reads in memory instead of turning each
     * one into a socket read.
     */
    private val input = BufferedInputStream(socket.getInputStream(), 65536)
    private val output = BufferedOutputStream(socket.getOutputStream())

    /** Envía un comando como array de bulk strings. */
    fun send(vararg args: String) {
        // The frame is assembled first so the whole command is written at once; for example,
        // send("PING") produces "*1\r\n$4\r\nPING\r\n".
        val frame = ByteArrayOutputStream()
        frame.write("*${args.size}\r\n".toByteArray())
        for (arg in args) {
            val bytes = arg.toByteArray()
            // The header carries the UTF-8 byte count, not the character count: "ñ" is one char
            // but two bytes, so its header is "$2".
            frame.write("$${bytes.size}\r\n".toByteArray())
            frame.write(bytes)
            frame.write(CRLF)
        }
        output.write(frame.toByteArray())
        output.flush()
    }

    /** Envía [args] y devuelve la única respuesta; un error de Redis se lanza como [IOException]. */
    fun command(vararg args: String): Any? {
        send(*args)
        // read returns a Redis error as a RespError value; only this method converts it into an
        // exception.
        val reply = read()
        if (reply is RespError) throw IOException(reply.text)
        return reply
    }

    /** Bloquea esperando la siguiente respuesta del servidor. */
    fun read(): Any? = parse(input.read().also { if (it < 0) throw EOFException("Redis cerró la conexión") })

    /**
     * Como [read], pero devuelve [IDLE] si la lectura agota `Socket.soTimeout`
     * sin que el servidor haya enviado nada.
     */
    fun readOrIdle(): Any? {
        // Only the first byte is guarded by the timeout, and only when soTimeout is above zero.
        // Once a reply has started, a timeout inside parse propagates to the caller.
        val first = try { input.read() } catch (e: SocketTimeoutException) { return IDLE }
        if (first < 0) throw EOFException("Redis cerró la conexión")
        return parse(first)
    }

    /**
     * The caller has already consumed the type byte, so each branch reads only the rest of the
     * reply.
     */
    private fun parse(type: Int): Any? = when (type.toChar()) {
        '+' -> readLine()                                      // simple string: "PONG", "OK"
        '-' -> RespError(readLine())                           // error
        ':' -> readLine().toLong()                             // entero
        '$' -> {  // bulk string
            // With "$5\r\nhello\r\n", length is 5, five body bytes are read, then two more for the
            // CRLF. "$-1" yields null.
            val length = readLine().toInt()
            if (length < 0) {
                null                                           // nulo
            } else {
                val body = readExactly(length)
                readExactly(2)                                 // el CRLF que cierra el bulk
                String(body)
            }
        }
        '*' -> {  // array
            val size = readLine().toInt()
            // Elements are parsed recursively through read, so nested arrays work. "*0" gives an
            // empty list and "*-1" gives null.
            if (size < 0) null else List(size) { read() }
        }
        else -> throw IOException("Respuesta de Redis no reconocida (tipo ${type.toChar()})")
    }

    private fun readLine(): String {
        val line = ByteArrayOutputStream(64)
        while (true) {
            val b = input.read()
            if (b < 0) throw EOFException("Redis cerró la conexión")
            // A CR must be followed directly by an LF; any other byte after the CR is rejected as
            // malformed.
            if (b == '\r'.code) {
                if (input.read() != '\n'.code) throw IOException("Respuesta de Redis mal formada")
                return line.toString(Charsets.UTF_8.name())
            }
            line.write(b)
        }
    }

    private fun readExactly(length: Int): ByteArray {
        val buffer = ByteArray(length)
        var done = 0
        while (done < length) {
            // A read may return fewer bytes than requested, so the loop continues until the buffer
            // is full. A length of 0 returns an empty array without reading.
            val read = input.read(buffer, done, length - done)
            if (read < 0) throw EOFException("Redis cerró la conexión")
            done += read
        }
        return buffer
    }

    override fun close() {
        // Closing the socket also closes both streams. The IOException is swallowed so close can
        // run in cleanup paths without throwing.
        try { socket.close() } catch (_: IOException) {}
    }

    companion object {
        /** Centinela para distinguir "sin mensajes" de un reply nulo de Redis. */
        val IDLE = Any()

        private val CRLF = "\r\n".toByteArray()
    }
}

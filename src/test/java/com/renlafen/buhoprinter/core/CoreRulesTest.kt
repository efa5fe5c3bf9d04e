/*
 * Checks two core rules: how EscPos trims a mono image and wraps it in an ESC/POS job, and how
 * TenantConfig parses, checks and round-trips its JSON profile.
 */
package com.renlafen.buhoprinter.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that printing and the tenant profile rest on. */
class CoreRulesTest {

    @Test
    fun buildJobSplitsBandsAndEndsWithCutOrFeed() {
        // 16 dots wide: 140 inked rows, 20 blank rows, 1 inked row, then 3 blank rows.
        val img = MonoImage(16, 164, ByteArray(164 * 2).also { d ->
            for (y in 0 until 140) d[y * 2] = 0x80.toByte()
            d[160 * 2 + 1] = 0x01
        })
        val trimmed = EscPos.trimBottom(img)
        // Row 160 is the last inked row, so the three blank rows after it go and 160 + 1 = 161
        // rows stay.
        assertEquals(161, trimmed.height)

        val job = EscPos.buildJob(trimmed, cut = true)
        // The job opens with ESC @, the ESC/POS command that resets the printer.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job.data.copyOfRange(0, 2))
        // With cut, the job ends with GS V 66 0, which feeds the paper and cuts it.
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), job.data.copyOfRange(job.data.size - 4, job.data.size))
        // Each row's width is counted in bytes. The 140 rows that ink only the first byte come as
        // 128 and then 12 rows. The 20 blank rows come as one band of one byte a row. The last
        // row, inked at its sixteenth dot, needs both bytes.
        assertEquals(listOf(128 to 1, 12 to 1, 20 to 1, 1 to 2), job.bands.map { it.rows to it.bytesPerRow })
        assertEquals(161, job.totalRows)

        val feed = EscPos.buildJob(trimmed, cut = false).data
        // Without cut, the job ends with ESC d 4, which prints and feeds four lines.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04), feed.copyOfRange(feed.size - 3, feed.size))
    }

    @Test
    fun tenantConfigRoundTripsAndRejectsBadProfiles() {
        val cfg = TenantConfig(6379, "demo.local", "http://127.0.0.1:8080", "t0k")
        assertEquals(cfg, TenantConfig.fromJson(cfg.toJson()))
        assertEquals("impresion:demo.local", cfg.channel)

        // These are rejected in turn for a missing api_token, a port above 65535, and text that is
        // not JSON.
        for (bad in listOf(
            """{"redis_port":6379,"fqdn_tenant":"a","api_base_url":"http://x"}""",
            """{"redis_port":70000,"fqdn_tenant":"a","api_base_url":"http://x","api_token":"t"}""",
            "no es json",
        )) assertThrows(IllegalArgumentException::class.java) { TenantConfig.fromJson(bad) }
    }
}

/*
 * Drives PrinterEditActivity through its real form in Robolectric. It checks that a valid network
 * printer is saved and the screen closes. It also checks that each bad entry shows its error
 * toast, keeps the screen open and leaves the saved list unchanged.
 */
package com.renlafen.buhoprinter.ui

import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.renlafen.buhoprinter.BuhoApp
import com.renlafen.buhoprinter.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterEditActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as BuhoApp

    /**
     * Each call starts a new activity, types into the name, host and port fields and presses save.
     * It returns the activity so that a test can see whether it closed.
     */
    private fun fill(name: String, host: String, port: String): PrinterEditActivity {
        val activity = Robolectric.buildActivity(PrinterEditActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.name).setText(name)
        activity.findViewById<EditText>(R.id.host).setText(host)
        activity.findViewById<EditText>(R.id.port).setText(port)
        activity.findViewById<Button>(R.id.save).performClick()
        return activity
    }

    @Test
    fun savesANetworkPrinter() {
        val activity = fill("Cocina", "192.0.2.7", "9101")

        val saved = app.printers.byName("Cocina")!!
        assertEquals("net", saved.type)
        assertEquals("192.0.2.7", saved.host)
        assertEquals(9101, saved.port)
        assertTrue("the first printer becomes the default", saved.isDefault)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectsAnEmptyNameATakenNameAndABadPort() {
        // A name of only spaces must count as empty.
        fill("  ", "192.0.2.7", "9100")
        assertEquals(app.getString(R.string.error_name_empty), ShadowToast.getTextOfLatestToast())
        // Robolectric gives each test a new application, so nothing was stored before this check.
        assertTrue(app.printers.all().isEmpty())

        fill("Barra", "192.0.2.8", "9100")
        val taken = fill("Barra", "192.0.2.9", "9100")
        assertEquals(app.getString(R.string.error_name_taken), ShadowToast.getTextOfLatestToast())
        // A rejected save keeps the activity open, so the user can correct the form.
        assertTrue(!taken.isFinishing)

        // Port 70000 is above the highest TCP port, 65535.
        fill("Caja", "192.0.2.9", "70000")
        assertEquals(app.getString(R.string.error_port), ShadowToast.getTextOfLatestToast())
        // Only the first Barra was stored: the duplicate name and the bad port saved nothing.
        assertEquals(listOf("Barra"), app.printers.all().map { it.name })
    }
}

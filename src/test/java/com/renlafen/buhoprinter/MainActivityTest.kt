package com.renlafen.buhoprinter

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renlafen.buhoprinter.stubs.PrinterStub
import com.renlafen.buhoprinter.ui.PrinterEditActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as BuhoApp

    @Test
    fun listsPrintersAddedFromItAndPrintsATestPage() {
        val file = File.createTempFile("printer", ".bin")
        PrinterStub(0, file).use { printer ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = main.get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.printersEmpty).visibility)

            activity.findViewById<Button>(R.id.addPrinter).performClick()
            val add = shadowOf(activity).nextStartedActivity
            val edit = Robolectric.buildActivity(PrinterEditActivity::class.java, add).setup().get()
            edit.findViewById<EditText>(R.id.name).setText("Cocina")
            edit.findViewById<EditText>(R.id.host).setText("127.0.0.1")
            edit.findViewById<EditText>(R.id.port).setText(printer.port().toString())
            edit.findViewById<Button>(R.id.save).performClick()
            main.pause().resume()

            val rows = activity.findViewById<LinearLayout>(R.id.printersList)
            assertEquals(1, rows.childCount)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.printersEmpty).visibility)
            val row = rows.getChildAt(0)
            assertEquals("Cocina" + app.getString(R.string.printer_default_suffix),
                row.findViewById<TextView>(R.id.printerName).text.toString())
            assertEquals(app.printers.byName("Cocina")!!.summary(), row.findViewById<TextView>(R.id.printerSummary).text.toString())

            row.findViewById<Button>(R.id.printerTest).performClick()
            val sent = app.getString(R.string.test_sent, "Cocina")
            val deadline = System.currentTimeMillis() + 30_000
            while (ShadowToast.getTextOfLatestToast() != sent && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(sent, ShadowToast.getTextOfLatestToast())
            Thread.sleep(200)
            val bytes = file.readBytes()
            assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
            assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 4, bytes.size))
            assertTrue("the test page has some black", bytes.size > 200)
        }
    }

    @Test
    fun logScreenShowsTimedLinesAndToggleStartsTheAgent() {
        app.log.info("arranque")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_log))
        val log = Robolectric.buildActivity(LogActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val lines = log.findViewById<TextView>(R.id.logText).text.lines().filter { it.isNotBlank() }
        assertTrue(lines.isNotEmpty())
        assertTrue(lines.toString(), lines.all { Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""").containsMatchIn(it) })

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_share))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("arranque"))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_toggle))
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

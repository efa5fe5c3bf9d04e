package com.renlafen.buhoprinter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.RemoteException
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.imin.printer.IPrinterCallback
import com.renlafen.buhoprinter.print.PrinterDef
import com.renlafen.buhoprinter.stubs.IminServiceStub
import com.renlafen.buhoprinter.stubs.PrinterStub
import com.renlafen.buhoprinter.stubs.ShadowBluetoothPrinter
import com.renlafen.buhoprinter.stubs.ShadowUsbPrinter
import com.renlafen.buhoprinter.ui.PrinterEditActivity
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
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

            pressTest(row, "Cocina")
            Thread.sleep(200)
            assertTicket(file)
        }
    }

    @Test
    fun bluetoothPrinterGetsTheTestPage() {
        ShadowBluetoothPrinter.pair(app, "POS58 Printer=00:11:22:33:44:55")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val file = ShadowBluetoothPrinter.file("00:11:22:33:44:55").apply { delete() }
        pressTest(PrinterDef(name = "Barra", type = PrinterDef.TYPE_BT, btAddress = "00:11:22:33:44:55"))
        assertTicket(file)
    }

    @Test
    fun usbPrinterGetsTheTestPage() {
        ShadowUsbPrinter.plugIn(app, "0fe6:811e")
        val file = ShadowUsbPrinter.file(0x0fe6, 0x811e).apply { delete() }
        pressTest(PrinterDef(name = "Caja", type = PrinterDef.TYPE_USB, usbVendorId = 0x0fe6, usbProductId = 0x811e))
        assertTicket(file)
    }

    @Test
    fun innerPrinterPrintsThroughTheIminServiceAndNotBluetooth() {
        ShadowBluetoothPrinter.pair(app, "InnerPrinter=00:11:22:33:44:66")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        IminServiceStub.install(app)
        val bluetooth = ShadowBluetoothPrinter.file("00:11:22:33:44:66").apply { delete() }
        val printed = IminServiceStub.file().apply { delete() }
        pressTest(PrinterDef(name = "Caja", type = PrinterDef.TYPE_BT, btAddress = "00:11:22:33:44:66"))

        val bytes = printed.readBytes()
        val header = Regex("^P4\n576 (\\d+)\n").find(String(bytes, Charsets.ISO_8859_1))!!
        val rows = header.groupValues[1].toInt()
        val tail = "feed 100\ncut\n"
        assertEquals(header.value.length + rows * 72 + tail.length, bytes.size)
        assertEquals(tail, String(bytes.copyOfRange(bytes.size - tail.length, bytes.size)))
        assertTrue("the rows have some black", bytes.copyOfRange(header.value.length, bytes.size - tail.length).any { it != 0.toByte() })
        assertFalse(bluetooth.exists())
    }

    @Test
    fun iminServiceThatFailedToStartIsBoundAgainForTheNextPrint() {
        ShadowBluetoothPrinter.pair(app, "InnerPrinter=00:11:22:33:44:66")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        IminServiceStub.install(app, object : IminServiceStub() {
            var failures = 1
            override fun initPrinter(packageName: String?, callback: IPrinterCallback?): Int {
                if (failures-- > 0) throw RemoteException("ocupado")
                return super.initPrinter(packageName, callback)
            }
        })
        val bluetooth = ShadowBluetoothPrinter.file("00:11:22:33:44:66").apply { delete() }
        val printed = IminServiceStub.file().apply { delete() }
        pressTest(PrinterDef(name = "Caja", type = PrinterDef.TYPE_BT, btAddress = "00:11:22:33:44:66"))
        assertTicket(bluetooth)
        assertFalse(printed.exists())

        ShadowToast.reset()
        pressTest(app.printers.byName("Caja")!!)
        assertTrue(printed.exists())
    }

    @Test
    fun setupRowsAskForNotificationsAndBatteryAndSaveTheCa() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun row(id: Int, view: Int) = activity.findViewById<View>(id).findViewById<TextView>(view)

        row(R.id.setupNotif, R.id.setupButton).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(app.getString(R.string.setup_notif_ok), row(R.id.setupNotif, R.id.setupText).text.toString())
        assertEquals(View.GONE, row(R.id.setupNotif, R.id.setupButton).visibility)

        row(R.id.setupBattery, R.id.setupButton).performClick()
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)

        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        row(R.id.setupCa, R.id.setupButton).performClick()
        assertArrayEquals(app.assets.open(AgentService.CA_CERT).readBytes(), saved.toByteArray())
        assertEquals(app.getString(R.string.ca_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(app.getString(R.string.setup_ca_ok), row(R.id.setupCa, R.id.setupText).text.toString())
    }

    /** Presses the test button of the main screen's only printer, [printer], once it is saved. */
    private fun pressTest(printer: PrinterDef) {
        app.printers.save(printer)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pressTest(main.findViewById<LinearLayout>(R.id.printersList).getChildAt(0), printer.name)
    }

    private fun pressTest(row: View, name: String) {
        row.findViewById<Button>(R.id.printerTest).performClick()
        val sent = app.getString(R.string.test_sent, name)
        waitFor("the toast $sent") { ShadowToast.getTextOfLatestToast() == sent }
    }

    /** An ESC/POS ticket: init first, the cut last, and some black between them. */
    private fun assertTicket(file: File) {
        val bytes = file.readBytes()
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 4, bytes.size))
        assertTrue("the test page has some black", bytes.size > 200)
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

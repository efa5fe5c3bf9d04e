/*
 * Starter: plays Android's part for a run on this machine. Robolectric is the host; this launches the
 * app as Android would (BuhoApp from the manifest, the launcher activity, the agent service through
 * the main screen's menu_toggle), adds the printers given as -Dbuho.printers="Name=host:port,..."
 * (or "Name=bt:device name", "Name=usb:vendor:product") through PrinterEditActivity's form, prints
 * the main screen and keeps the app running until Ctrl-C or -Dbuho.seconds have passed. As the host
 * it also turns Bluetooth on and pairs -Dbuho.bt="name=address,...", plugs in the USB printer
 * -Dbuho.usb="vendor:product" and, with -Dbuho.imin, installs the iMin print service; their
 * stand-ins write to the folder -Dbuho.devices. It holds no logic of the app.
 * Run: mvn -B test -Dtest=BuhoStarter -Dbuho.printers="Cocina=127.0.0.1:9100"
 */
package com.renlafen.buhoprinter.stubs

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renlafen.buhoprinter.AgentService
import com.renlafen.buhoprinter.BuhoApp
import com.renlafen.buhoprinter.MainActivity
import com.renlafen.buhoprinter.R
import com.renlafen.buhoprinter.ui.PrinterEditActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuhoStarter {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as BuhoApp
        System.getProperty("buho.bt")?.let { ShadowBluetoothPrinter.pair(app, it) }
        System.getProperty("buho.usb")?.let { ShadowUsbPrinter.plugIn(app, it) }
        if (System.getProperty("buho.imin") != null) IminServiceStub.install(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        System.getProperty("buho.printers").orEmpty().split(',').filter { it.contains('=') }.forEach { spec ->
            val (name, address) = spec.split('=', limit = 2)
            main.get().findViewById<Button>(R.id.addPrinter).performClick()
            val edit = Robolectric.buildActivity(PrinterEditActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            edit.findViewById<EditText>(R.id.name).setText(name)
            val type = address.substringBefore(':')
            if (type == "bt" || type == "usb") {
                choose(edit.findViewById(R.id.type), app.getString(if (type == "bt") R.string.type_bt else R.string.type_usb))
                // Asks for Bluetooth access where it is missing, and the user allows it; else it reloads the list.
                edit.findViewById<Button>(R.id.deviceRefresh).performClick()
                shadowOf(edit).lastRequestedPermission?.let { asked ->
                    shadowOf(app).grantPermissions(*asked.requestedPermissions)
                    edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
                choose(edit.findViewById(R.id.device), address.substringAfter(':'))
            } else {
                edit.findViewById<EditText>(R.id.host).setText(type)
                edit.findViewById<EditText>(R.id.port).setText(address.substringAfter(':', "9100"))
            }
            edit.findViewById<Button>(R.id.save).performClick()
        }
        main.pause().resume()
        shadowOf(main.get()).clickMenuItem(R.id.menu_toggle)
        val service = Robolectric.buildService(AgentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val seconds = System.getProperty("buho.seconds").orEmpty().toLongOrNull() ?: 0
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        println("Log: ${app.filesDir}")
        println("Devices: ${System.getProperty("buho.devices", System.getProperty("java.io.tmpdir"))}")
        var shown = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val screen = screen(main.get(), app)
            if (screen != shown) {
                println(screen)
                shown = screen
            }
            Thread.sleep(200)
        }
        service.destroy()
    }

    /** Picks the entry shown as [label] in [spinner], as the user would. */
    private fun choose(spinner: Spinner, label: String) {
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == label })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen(main: MainActivity, app: BuhoApp): String = buildString {
        fun text(view: View, id: Int) = view.findViewById<TextView>(id).text
        val root = main.window.decorView
        appendLine("== ${main.title} ==")
        appendLine("${text(root, R.id.serviceText)}   (HTTPS: https://127.0.0.1:${app.port}/)")
        appendLine(text(root, R.id.tenantText))
        for (id in listOf(R.id.setupNotif, R.id.setupBattery, R.id.setupCa)) {
            val row = root.findViewById<View>(id)
            appendLine("${text(row, R.id.setupMark)} ${text(row, R.id.setupText)} [${text(row, R.id.setupButton)}]")
        }
        val list = root.findViewById<LinearLayout>(R.id.printersList)
        if (list.childCount == 0) appendLine(text(root, R.id.printersEmpty))
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            appendLine("- ${text(row, R.id.printerName)}: ${text(row, R.id.printerSummary)}")
        }
    }
}

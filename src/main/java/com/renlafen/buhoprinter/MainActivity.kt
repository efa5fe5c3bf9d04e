package com.renlafen.buhoprinter

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.renlafen.buhoprinter.print.PrinterDef
import com.renlafen.buhoprinter.ui.PrinterEditActivity
import java.io.File
import java.io.IOException

/**
 * Pantalla principal: estado del servicio y del tenant, lista de configuración pendiente e
 * impresoras guardadas.
 */
class MainActivity : Activity() {

    private val app get() = application as BuhoApp

    private val running get() = app.serviceState != R.string.service_stopped

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.addPrinter).setOnClickListener {
            startActivity(Intent(this, PrinterEditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        app.onStateChange = { refresh() }
        refresh()
    }

    override fun onPause() {
        app.onStateChange = null
        super.onPause()
    }

    private fun refresh() {
        findViewById<TextView>(R.id.serviceText).text =
            if (app.serviceState == R.string.service_active) getString(R.string.service_active, app.port)
            else getString(app.serviceState)
        val tenant = app.tenant
        val redis = app.redisState
        findViewById<TextView>(R.id.tenantText).text = when {
            tenant == null -> getString(R.string.tenant_none)
            redis == null -> getString(R.string.tenant_connecting, tenant.fqdnTenant)
            redis.subscribed -> getString(R.string.tenant_subscribed, redis.detail)
            else -> getString(R.string.tenant_error, redis.detail)
        }

        val notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        setupRow(R.id.setupNotif, notifOk, R.string.setup_notif_ok, R.string.setup_notif_pending, R.string.setup_notif_button) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        val batteryOk = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        setupRow(R.id.setupBattery, batteryOk, R.string.setup_battery_ok, R.string.setup_battery_pending, R.string.setup_battery_button) {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        val caOk = setupPrefs().getBoolean(KEY_CA_SAVED, false)
        setupRow(R.id.setupCa, caOk, R.string.setup_ca_ok, R.string.setup_ca_pending, R.string.setup_ca_button) { saveCa() }

        showPrinters()
        invalidateOptionsMenu()
    }

    private fun setupRow(row: Int, ok: Boolean, okText: Int, pendingText: Int, button: Int, action: () -> Unit) {
        val view = findViewById<View>(row)
        view.findViewById<TextView>(R.id.setupMark).apply {
            text = if (ok) "✓" else "!"
            setTextColor(getColor(if (ok) R.color.ok else R.color.pending))
        }
        view.findViewById<TextView>(R.id.setupText).setText(if (ok) okText else pendingText)
        view.findViewById<Button>(R.id.setupButton).apply {
            setText(button)
            visibility = if (ok) View.GONE else View.VISIBLE
            setOnClickListener { action() }
        }
    }

    private fun showPrinters() {
        val list = findViewById<LinearLayout>(R.id.printersList)
        list.removeAllViews()
        val printers = app.printers.all()
        for (printer in printers) {
            val row = layoutInflater.inflate(R.layout.item_printer, list, false)
            row.findViewById<TextView>(R.id.printerName).text =
                if (printer.isDefault) printer.name + getString(R.string.printer_default_suffix) else printer.name
            row.findViewById<TextView>(R.id.printerSummary).text = printer.summary()
            row.findViewById<Button>(R.id.printerEdit).setOnClickListener {
                startActivity(Intent(this, PrinterEditActivity::class.java).putExtra(PrinterEditActivity.EXTRA_ID, printer.id))
            }
            row.findViewById<Button>(R.id.printerTest).setOnClickListener { printTest(printer) }
            list.addView(row)
        }
        findViewById<View>(R.id.printersEmpty).visibility = if (printers.isEmpty()) View.VISIBLE else View.GONE
    }

    /** La prueba bloquea mientras imprime: corre fuera del hilo UI. */
    private fun printTest(printer: PrinterDef) {
        Thread({
            val message = try {
                app.printService.printTest(printer)
                getString(R.string.test_sent, printer.name)
            } catch (e: Exception) {
                app.log.error("Prueba en '${printer.name}' fallida", e)
                getString(R.string.test_failed, e.message ?: e.javaClass.simpleName)
            }
            runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
        }, "buhoprinter-prueba").start()
    }

    /** Guarda el certificado de la CA del agente en Descargas para que el usuario lo instale. */
    private fun saveCa() {
        try {
            val bytes = assets.open(AgentService.CA_CERT).use { it.readBytes() }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, CA_FILE)
                    put(MediaStore.Downloads.MIME_TYPE, "application/x-x509-ca-cert")
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Descargas no está disponible")
                (contentResolver.openOutputStream(uri) ?: throw IOException("Descargas no está disponible"))
                    .use { it.write(bytes) }
            } else {
                File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CA_FILE).writeBytes(bytes)
            }
        } catch (e: Exception) {
            app.log.error("No se pudo guardar el certificado de la CA", e)
            Toast.makeText(this, getString(R.string.ca_save_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
            return
        }
        setupPrefs().edit().putBoolean(KEY_CA_SAVED, true).apply()
        refresh()
        AlertDialog.Builder(this)
            .setTitle(R.string.ca_dialog_title)
            .setMessage(getString(R.string.ca_dialog_steps, CA_FILE))
            .setPositiveButton(R.string.ca_dialog_open) { _, _ -> startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setupPrefs() = getSharedPreferences("setup", Context.MODE_PRIVATE)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.menu_toggle).setTitle(if (running) R.string.menu_stop else R.string.menu_start)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_toggle -> {
                val intent = Intent(this, AgentService::class.java)
                if (running) stopService(intent) else startForegroundService(intent)
            }
            R.id.menu_log -> startActivity(Intent(this, LogActivity::class.java))
            R.id.menu_share -> LogActivity.share(this, app.log)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private companion object {
        const val REQUEST_NOTIFICATIONS = 1
        const val KEY_CA_SAVED = "ca_saved"
        const val CA_FILE = "buhoprinter-ca.crt"
    }
}

/*
 * Lets the user create, edit or delete a printer definition through a form whose visible fields
 * depend on the chosen connection type. onCreate looks up the printer named by the id extra, fills
 * the spinners and fields with its values or with defaults, and wires the listeners. Choosing a
 * type re-runs showTypeFields, which for Bluetooth or USB rebuilds the device list. That list is
 * kept in `devices` in the same order as the device spinner, so save can read the chosen entry
 * back by position. Saving checks the name, then host and port for network printers or a chosen
 * device otherwise, stores the printer through app.printers, logs it and closes the activity; for
 * USB it also asks for device permission.
 */
package com.renlafen.buhoprinter.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.renlafen.buhoprinter.BuhoApp
import com.renlafen.buhoprinter.R
import com.renlafen.buhoprinter.print.PrinterDef
import com.renlafen.buhoprinter.print.Transports

/**
 * Alta / edición / baja de una impresora.
 * El formulario se adapta al tipo: en red pide IP+puerto; en Bluetooth y USB pide elegir
 * de la lista de dispositivos disponibles en este equipo.
 */
class PrinterEditActivity : Activity() {

    private val app get() = application as BuhoApp
    /**
     * Null means a new printer is being created; it is set once in onCreate, and the other methods
     * branch on it.
     */
    private var existing: PrinterDef? = null

    private lateinit var name: EditText
    private lateinit var type: Spinner
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var device: Spinner
    private lateinit var paper: Spinner
    private lateinit var speed: Spinner
    private lateinit var cut: CheckBox
    private lateinit var isDefault: CheckBox

    /**
     * Holds the devices shown in the device spinner, in the same order, so a spinner position
     * indexes straight into it. It is empty when nothing was found or Bluetooth permission is
     * missing; the spinner then shows one placeholder label that has no matching entry.
     */
    private var devices: List<Device> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_edit)

        // Without the id extra, existing stays null and the form works as a new printer.
        existing = intent.getStringExtra(EXTRA_ID)?.let { app.printers.byId(it) }
        setTitle(if (existing == null) R.string.edit_title_new else R.string.edit_title_edit)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        name = findViewById(R.id.name)
        type = findViewById(R.id.type)
        host = findViewById(R.id.host)
        port = findViewById(R.id.port)
        device = findViewById(R.id.device)
        paper = findViewById(R.id.paper)
        speed = findViewById(R.id.speed)
        cut = findViewById(R.id.cut)
        isDefault = findViewById(R.id.isDefault)

        type.adapter = spinnerAdapter(TYPES.map { getString(it.second) })
        paper.adapter = spinnerAdapter(PAPERS.map { getString(it.second) })
        speed.adapter = spinnerAdapter(SPEEDS.map { getString(it.second) })

        name.setText(existing?.name ?: "")
        host.setText(existing?.host ?: "")
        // New printers start on port 9100.
        port.setText((existing?.port ?: 9100).toString())
        type.setSelection(TYPES.indexOfFirst { it.first == (existing?.type ?: PrinterDef.TYPE_NET) })
        // The default of 576 dots is the 80 mm entry. coerceAtLeast(0) falls back to the first
        // entry when the stored value is not listed, so a stored 512 selects 384.
        paper.setSelection(PAPERS.indexOfFirst { it.first == (existing?.dots ?: PrinterDef.DOTS_80MM) }.coerceAtLeast(0))
        speed.setSelection(SPEEDS.indexOfFirst { it.first == (existing?.speed ?: PrinterDef.SPEED_NORMAL) }.coerceAtLeast(0))
        cut.isChecked = existing?.cut ?: true
        // A new printer is pre-marked as default only when no printers exist yet.
        isDefault.isChecked = existing?.isDefault ?: app.printers.all().isEmpty()

        type.onItemSelectedListener = onSelected { showTypeFields() }
        paper.onItemSelectedListener = onSelected {
            // Al crear una impresora, el papel de 80 mm activa el corte y el de 58 mm lo desactiva.
            if (existing == null) cut.isChecked = PAPERS[paper.selectedItemPosition].first == PrinterDef.DOTS_80MM
        }
        findViewById<Button>(R.id.deviceRefresh).setOnClickListener { onRefreshDevices() }
        findViewById<Button>(R.id.save).setOnClickListener { save() }
        findViewById<Button>(R.id.delete).apply {
            visibility = if (existing == null) View.GONE else View.VISIBLE
            // The `!!` is only reached when the button is visible, which happens only when
            // existing is non-null.
            setOnClickListener { confirmDelete(existing!!) }
        }
        // Called directly so the field groups match the initial type without waiting for the
        // spinner's listener.
        showTypeFields()
    }

    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showTypeFields() {
        val type = selectedType()
        findViewById<View>(R.id.groupNet).visibility = if (type == PrinterDef.TYPE_NET) View.VISIBLE else View.GONE
        findViewById<View>(R.id.groupDevice).visibility = if (type == PrinterDef.TYPE_NET) View.GONE else View.VISIBLE
        findViewById<View>(R.id.groupSpeed).visibility = if (type == PrinterDef.TYPE_BT) View.VISIBLE else View.GONE
        if (type != PrinterDef.TYPE_NET) {
            findViewById<TextView>(R.id.deviceLabel).setText(
                if (type == PrinterDef.TYPE_BT) R.string.edit_bt_device else R.string.edit_usb_device
            )
            findViewById<TextView>(R.id.deviceHelp).setText(
                if (type == PrinterDef.TYPE_BT) R.string.edit_bt_help else R.string.edit_usb_help
            )
            loadDevices()
        }
    }

    /**
     * Turns the spinner position into the stored key, so position 1 gives "bt".
     */
    private fun selectedType(): String = TYPES[type.selectedItemPosition].first

    /**
     * Listar Bluetooth enlazado necesita BLUETOOTH_CONNECT en Android 12+: si falta, se pide
     * el permiso y la lista se recarga al recibir la respuesta. En otro caso se recarga la lista.
     */
    private fun onRefreshDevices() {
        // On Android 12 and later the permission is requested, and the list reloads in
        // onRequestPermissionsResult. Below that nothing is requested and the list is left as it
        // is.
        if (selectedType() == PrinterDef.TYPE_BT && !Transports.hasBluetoothPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
            }
            return
        }
        loadDevices()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads whatever the request code or result. loadDevices checks the permission again, so
        // a denial leaves the list empty and the button still offering the permission.
        loadDevices()
    }

    private fun loadDevices() {
        val bt = selectedType() == PrinterDef.TYPE_BT
        // Sin permiso Bluetooth el botón sirve para pedirlo.
        val needsPermission = bt && !Transports.hasBluetoothPermission(this)
        findViewById<Button>(R.id.deviceRefresh).setText(
            if (needsPermission) R.string.edit_bt_permission else R.string.edit_refresh
        )
        devices = if (needsPermission) emptyList() else if (bt) bluetoothDevices() else usbDevices()
        val labels =
            if (devices.isEmpty()) listOf(getString(R.string.edit_no_devices)) else devices.map { it.label }
        device.adapter = spinnerAdapter(labels)
        // Al editar, marcar el dispositivo actual si vuelve a estar disponible.
        val current = existing ?: return
        // Bluetooth devices match by address; USB devices match by the vendor and product id pair,
        // and the first device with that pair wins.
        val index = devices.indexOfFirst {
            if (bt) it.btAddress == current.btAddress
            else it.vendorId == current.usbVendorId && it.productId == current.usbProductId
        }
        if (index >= 0) device.setSelection(index)
    }

    @SuppressLint("MissingPermission") // loadDevices comprueba el permiso antes de llegar aquí
    private fun bluetoothDevices(): List<Device> {
        // A device with no Bluetooth adapter gives an empty list.
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            ?: return emptyList()
        // Devices without a name are labelled by address, and the list is sorted by label ignoring
        // case.
        return (adapter.bondedDevices ?: emptySet()).map { Device(it.name ?: it.address, btAddress = it.address) }
            .sortedBy { it.label.lowercase() }
    }

    private fun usbDevices(): List<Device> {
        val manager = getSystemService(UsbManager::class.java) ?: return emptyList()
        return manager.deviceList.values.map { usb ->
            val product = listOfNotNull(usb.manufacturerName, usb.productName).joinToString(" ")
            Device(
                label = product.ifBlank { "%04x:%04x".format(usb.vendorId, usb.productId) },
                vendorId = usb.vendorId,
                productId = usb.productId,
            )
        }
    }

    private fun save() {
        val printerName = name.text.toString().trim()
        if (printerName.isEmpty()) return fail(R.string.error_name_empty)
        // Names must be unique. Excluding the edited printer's own id lets it keep its current
        // name. The comparison is exact and case-sensitive.
        if (app.printers.all().any { it.name == printerName && it.id != existing?.id }) {
            return fail(R.string.error_name_taken)
        }
        val type = selectedType()
        // When editing, the copy keeps every field the form does not show, such as the id; a new
        // printer starts from a fresh PrinterDef.
        val base = (existing ?: PrinterDef(name = printerName, type = type)).copy(
            name = printerName,
            type = type,
            dots = PAPERS[paper.selectedItemPosition].first,
            cut = cut.isChecked,
            isDefault = isDefault.isChecked,
            speed = SPEEDS[speed.selectedItemPosition].first,
        )
        // Only the selected type's connection fields are overwritten, so the other types' fields
        // carry over from the edited printer.
        val printer = when (type) {
            PrinterDef.TYPE_NET -> {
                val address = host.text.toString().trim()
                if (address.isEmpty()) return fail(R.string.error_host_empty)
                val portNumber = port.text.toString().toIntOrNull()
                // Blank text, "abc", "0" and "70000" are all rejected here.
                if (portNumber == null || portNumber !in 1..65535) return fail(R.string.error_port)
                base.copy(host = address, port = portNumber)
            }
            else -> {
                // getOrNull covers the placeholder case: with an empty list, position 0 gives null
                // and the save stops with error_no_device.
                val chosen = devices.getOrNull(device.selectedItemPosition)
                    ?: return fail(R.string.error_no_device)
                // Bluetooth and USB fields are both copied from the Device. Fields it does not use
                // keep their defaults, an empty address or ids of 0.
                base.copy(
                    btAddress = chosen.btAddress,
                    usbVendorId = chosen.vendorId,
                    usbProductId = chosen.productId,
                    deviceLabel = chosen.label,
                ).also { if (type == PrinterDef.TYPE_USB) requestUsbPermission(it) }
            }
        }
        app.printers.save(printer)
        app.log.info("Impresora '${printer.name}' guardada (${printer.summary()})")
        finish()
    }

    /** Pide el permiso USB para la impresora si el dispositivo está conectado y aún no lo tiene. */
    private fun requestUsbPermission(printer: PrinterDef) {
        val manager = getSystemService(UsbManager::class.java) ?: return
        // No request is made when the printer's device is not connected right now.
        val usb = Transports.findUsbDevice(this, printer) ?: return
        if (manager.hasPermission(usb)) return
        // On Android 12 and later the PendingIntent must be mutable so the system can add the
        // device and grant result to it. setPackage keeps the broadcast inside this app.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getBroadcast(
            this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
        )
        manager.requestPermission(usb, pending)
    }

    private fun confirmDelete(printer: PrinterDef) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.edit_delete_confirm, printer.name))
            .setPositiveButton(R.string.edit_delete) { _, _ ->
                app.printers.delete(printer.id)
                app.log.info("Impresora '${printer.name}' eliminada")
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Returns Unit, so `return fail(...)` in save shows the toast and leaves save in one step.
     */
    private fun fail(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun spinnerAdapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Turns a lambda into a selection listener that runs on every item selection and ignores
     * clearing.
     */
    private fun onSelected(action: () -> Unit) =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    /**
     * One entry in the device list. Fields for the other transport keep their defaults, and
     * toString returns the label the spinner shows.
     */
    private data class Device(
        val label: String,
        val btAddress: String = "",
        val vendorId: Int = 0,
        val productId: Int = 0,
    ) {
        override fun toString() = label
    }

    companion object {
        const val EXTRA_ID = "id"
        /**
         * Action of the broadcast that carries the USB permission answer.
         */
        private const val ACTION_USB_PERMISSION = "com.renlafen.buhoprinter.USB_PERMISSION"

        // Clave interna (la que se guarda) y texto visible de cada opción.
        private val TYPES = listOf(
            PrinterDef.TYPE_NET to R.string.type_net,
            PrinterDef.TYPE_BT to R.string.type_bt,
            PrinterDef.TYPE_USB to R.string.type_usb,
        )
        private val SPEEDS = listOf(
            PrinterDef.SPEED_FAST to R.string.speed_fast,
            PrinterDef.SPEED_NORMAL to R.string.speed_normal,
            PrinterDef.SPEED_SAFE to R.string.speed_safe,
        )
        /**
         * Keys are print widths in dots, which is what save stores in dots. 384 goes with the 58
         * mm label and 576 with the 80 mm one.
         */
        private val PAPERS = listOf(PrinterDef.DOTS_58MM to R.string.paper_58, PrinterDef.DOTS_80MM to R.string.paper_80)
    }
}

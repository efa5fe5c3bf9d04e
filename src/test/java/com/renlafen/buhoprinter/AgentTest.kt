package com.renlafen.buhoprinter

import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import com.renlafen.buhoprinter.core.RespConnection
import com.renlafen.buhoprinter.print.PrinterDef
import com.renlafen.buhoprinter.stubs.OrdersApiStub
import com.renlafen.buhoprinter.stubs.PrinterStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem

/** The agent as the main screen starts it: HTTPS API, printing and Redis orders. */
@RunWith(RobolectricTestRunner::class)
class AgentTest {

    private val app get() = RuntimeEnvironment.getApplication() as BuhoApp
    private val file = File.createTempFile("printer", ".bin").apply { deleteOnExit() }
    private lateinit var printer: PrinterStub
    private lateinit var main: ActivityController<MainActivity>
    private var service: ServiceController<AgentService>? = null

    @Before
    fun start() {
        printer = PrinterStub(0, file)
        app.printers.save(PrinterDef(name = "Cocina", type = PrinterDef.TYPE_NET, host = "127.0.0.1", port = printer.port()))
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().onOptionsItemSelected(RoboMenuItem(R.id.menu_toggle))
        service = Robolectric.buildService(AgentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the API") { app.serviceState == R.string.service_active }
    }

    @After
    fun stop() {
        service?.destroy()
        printer.close()
    }

    @Test
    fun answersStatusPrintersAndPrintsATwoPagePdf() {
        assertEquals(app.getString(R.string.service_active, app.port), text(R.id.serviceText))
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(ongoing.any { shadowOf(it).contentText == app.getString(R.string.notif_active, app.port) })

        val status = JSONObject(https("GET", "/status").second)
        assertEquals(BuildConfig.VERSION_NAME, status.getString("version"))
        assertEquals(app.port, status.getInt("port"))
        assertEquals(1, status.getInt("printers_count"))
        assertEquals("""[{"name":"Cocina","is_default":true}]""", https("GET", "/printers").second)

        val job = JSONObject(https("POST", "/print", printRequest("Cocina", twoPages())).second).getString("job_id")
        val done = JSONObject(https("GET", "/jobs/$job?wait=20").second)
        assertEquals(done.toString(), "printed", done.getString("status"))
        Thread.sleep(200)
        val bytes = file.readBytes()
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 4, bytes.size))
    }

    @Test
    fun rejectsAnUnknownPrinterAndReportsABrokenPdf() {
        val unknown = https("POST", "/print", printRequest("Barra", twoPages()))
        assertEquals(404, unknown.first)

        val job = JSONObject(https("POST", "/print", printRequest("Cocina", "no soy un PDF".toByteArray())).second).getString("job_id")
        val failed = JSONObject(https("GET", "/jobs/$job?wait=20").second)
        assertEquals("error", failed.getString("status"))
        assertTrue(failed.getString("error"), failed.getString("error").startsWith("El PDF no se pudo abrir"))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any {
            it.channelId == AgentService.CHANNEL_ERRORS &&
                shadowOf(it).contentText == app.getString(R.string.notif_print_error, "Cocina", failed.getString("error"))
        })
    }

    @Test
    fun configuredTenantPrintsPendingAndPublishedOrders() {
        val record = File.createTempFile("orders", ".txt").apply { deleteOnExit() }
        OrdersApiStub(0, null, record).use { orders ->
            val pdf = Base64.getEncoder().encodeToString(twoPages())
            val fqdn = "demo${System.nanoTime()}.example.test"
            orders.add(41, order(41, pdf))
            val tenant = JSONObject().put("redis_port", 6379).put("fqdn_tenant", fqdn)
                .put("api_base_url", "http://127.0.0.1:${orders.port()}/").put("api_token", "secreto")
            val configured = https("POST", "/configure", Base64.getEncoder().encodeToString(tenant.toString().toByteArray()))
            assertEquals("""{"ok":true}""", configured.second)

            waitFor("the subscription") { app.redisState?.subscribed == true }
            waitFor("the pending order") { orders.status(41) != null }
            assertEquals("""{"status":2}""", orders.status(41))
            waitFor("the tenant text") { text(R.id.tenantText) == app.getString(R.string.tenant_subscribed, app.redisState!!.detail) }

            Socket("127.0.0.1", 6379).use { RespConnection(it).command("PUBLISH", "impresion:$fqdn", order(42, pdf)) }
            waitFor("the published order") { orders.status(42) != null }
            assertEquals("""{"status":2}""", orders.status(42))
            assertEquals(fqdn, app.tenant!!.fqdnTenant)

            val other = JSONObject(tenant.toString()).put("fqdn_tenant", "otro.example.test").toString()
            val refused = fromOrigin("https://otro.example.test", "POST", "/configure", Base64.getEncoder().encodeToString(other.toByteArray()))
            assertTrue(refused, refused.startsWith("HTTP/1.1 403 ") && !refused.contains("Access-Control-Allow-Origin"))
            assertEquals(fqdn, app.tenant!!.fqdnTenant)
            val preflight = fromOrigin("https://$fqdn", "OPTIONS", "/print")
            assertTrue(preflight, preflight.startsWith("HTTP/1.1 200 ") && preflight.contains("Access-Control-Allow-Origin: https://$fqdn\r\n"))
        }
    }

    @Test
    fun stopsFromTheMenuAndClosesItsPort() {
        val port = app.port
        main.get().onOptionsItemSelected(RoboMenuItem(R.id.menu_toggle))
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null

        assertEquals(app.getString(R.string.service_stopped), text(R.id.serviceText))
        val menu = RoboMenu(app).also { main.get().onCreateOptionsMenu(it); main.get().onPrepareOptionsMenu(it) }
        assertEquals(app.getString(R.string.menu_start), menu.findItem(R.id.menu_toggle).title)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port).close() }
    }

    private fun order(id: Long, pdf: String) =
        JSONObject().put("id", id).put("name_printer", "Cocina").put("pdf_b64", pdf).toString()

    private fun text(id: Int): String {
        shadowOf(Looper.getMainLooper()).idle()
        return main.get().findViewById<TextView>(id).text.toString()
    }

    private fun printRequest(printer: String, pdf: ByteArray) = JSONObject().put("printer", printer)
        .put("format", "pdf").put("data", Base64.getEncoder().encodeToString(pdf)).toString()

    private fun twoPages(): ByteArray = PDDocument().use { doc ->
        repeat(2) { n ->
            val page = PDPage(PDRectangle(226f, 120f))
            doc.addPage(page)
            PDPageContentStream(doc, page).use { it.addRect(20f + 40 * n, 30f, 100f, 40f); it.fill() }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** TLS that trusts only the app's CA. */
    private fun tls(): SSLContext {
        val ca = CertificateFactory.getInstance("X.509").generateCertificate(app.assets.open(AgentService.CA_CERT))
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("ca", ca) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    /** A request to the agent's API over HTTPS. */
    private fun https(method: String, path: String, body: String? = null): Pair<Int, String> {
        val conn = URL("https://127.0.0.1:${app.port}$path").openConnection() as HttpsURLConnection
        conn.sslSocketFactory = tls().socketFactory
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return code to stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** A page's request from [origin], which HttpURLConnection won't send: the raw response. */
    private fun fromOrigin(origin: String, method: String, path: String, body: String = ""): String =
        tls().socketFactory.createSocket("127.0.0.1", app.port).use {
            it.outputStream.write(("$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: $origin\r\n" +
                "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body").toByteArray())
            it.inputStream.readBytes().toString(Charsets.UTF_8)
        }
}

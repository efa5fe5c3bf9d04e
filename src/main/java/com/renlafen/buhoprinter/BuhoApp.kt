package com.renlafen.buhoprinter

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renlafen.buhoprinter.core.RedisState
import com.renlafen.buhoprinter.core.TenantConfig
import com.renlafen.buhoprinter.print.PrintService
import com.renlafen.buhoprinter.print.PrinterStore

/**
 * La app: guarda el log, las impresoras y el motor de impresión, y el estado del agente que
 * muestra la pantalla principal.
 */
class BuhoApp : Application() {

    lateinit var log: FileLog
        private set
    lateinit var printers: PrinterStore
        private set
    lateinit var printService: PrintService
        private set

    /** Texto del estado del servicio (R.string.service_*) y puerto de la API HTTPS. */
    @Volatile var serviceState = R.string.service_stopped
        private set
    @Volatile var port = 0
        private set

    /** Último estado de la suscripción Redis; null mientras no hay ninguno. */
    @Volatile var redisState: RedisState? = null
        private set

    /** Se llama en el hilo UI cuando cambia el estado del servicio o de Redis. */
    var onStateChange: (() -> Unit)? = null

    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Perfil del tenant recibido por POST /configure; sobrevive a un reinicio. */
    var tenant: TenantConfig?
        get() = prefs().getString(KEY_TENANT, null)?.let { TenantConfig.fromJson(it) }
        set(value) {
            prefs().edit().putString(KEY_TENANT, value?.toJson()).commit()
        }

    override fun onCreate() {
        super.onCreate()
        log = FileLog(filesDir)
        printers = PrinterStore(this)
        printService = PrintService(this, printers, log)
    }

    fun setServiceState(state: Int, port: Int = 0) {
        serviceState = state
        this.port = port
        changed()
    }

    fun setRedisState(state: RedisState?) {
        redisState = state
        changed()
    }

    private fun changed() {
        main.post { onStateChange?.invoke() }
    }

    private fun prefs() = getSharedPreferences("agent", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_TENANT = "tenant"
    }
}

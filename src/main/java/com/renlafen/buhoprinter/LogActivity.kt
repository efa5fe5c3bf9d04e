package com.renlafen.buhoprinter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

/** Muestra el final del log y permite compartirlo. */
class LogActivity : Activity() {

    private val app get() = application as BuhoApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        setTitle(R.string.log_title)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        show()
    }

    private fun show() {
        findViewById<TextView>(R.id.logText).text = app.log.tail().ifEmpty { getString(R.string.log_empty) }
        val scroll = findViewById<ScrollView>(R.id.logScroll)
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.log, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_log -> show()
            R.id.menu_share -> share(this, app.log)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /** Comparte el texto del log con otra app. */
        fun share(activity: Activity, log: FileLog) {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_title))
                .putExtra(Intent.EXTRA_TEXT, log.tail())
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.menu_share)))
        }
    }
}

/*
 * Shows the remote console for remote mode: it loads Prefs.baseUrl in a WebView and sends the
 * session cookie with it, and sends any other mode to LoginActivity. Prefs.webZoomPct holds the
 * zoom state. The three zoom buttons, the reset button's label and onPageFinished all read it, and
 * onPageFinished applies it again after every load. The settings dialog writes preferences and
 * starts or stops HealthWatchService to match. Its neutral button opens a mode list, which writes
 * Prefs.mode before it starts another activity and finishes this one.
 */
package ru.eltarex.brodyn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var btnZoomReset: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Every mode except remote lands here, including guest, offline, worker and unknown
        // values. The return keeps a finishing activity from inflating the layout or touching its
        // lateinit fields.
        if (prefs.mode != Prefs.MODE_REMOTE) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        InsetsUtil.applySystemBarPadding(this)

        val badge = findViewById<TextView>(R.id.modeBadge)
        // A base URL with no scheme, such as "server.example", parses as a relative URI with no
        // host, so the badge shows the raw string.
        val host = Uri.parse(prefs.baseUrl).host ?: prefs.baseUrl
        badge.text = "🟢 Пульт · $host"
        badge.setOnClickListener {
            // This activity is not finished here, so pressing back from login returns to it.
            startActivity(Intent(this, LoginActivity::class.java).putExtra("force_login", true))
        }

        btnZoomReset = findViewById(R.id.btnZoomReset)
        btnZoomReset.text = "${prefs.webZoomPct}%"

        web = findViewById(R.id.webView)
        val cookieMgr = CookieManager.getInstance()
        cookieMgr.setAcceptCookie(true)
        // The cookie is set before loadUrl below, so the first request already carries it. flush
        // persists it, and an empty stored value is skipped.
        if (prefs.sessionCookie.isNotEmpty()) {
            cookieMgr.setCookie(prefs.baseUrl, prefs.sessionCookie)
            cookieMgr.flush()
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // The app tag and version name are appended to the default WebView agent, not put in
            // its place.
            userAgentString = "$userAgentString BrodynAPK/${BuildConfig.VERSION_NAME}"
        }
        // If no app can open the download URL, the exception is swallowed and nothing happens.
        web.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // APK links are handed to the system instead of the WebView
                val u = request?.url
                // Lowercasing lets ".APK" match too. A null request or path becomes "", which
                // falls through to false.
                val path = u?.path?.lowercase() ?: ""
                if (path.endsWith(".apk")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    return true
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // CSS zoom lives on the loaded document and is lost on navigation, so it is
                // applied again after each page.
                applyWebZoom(prefs.webZoomPct)
            }
        }

        findViewById<MaterialButton>(R.id.btnZoomOut).setOnClickListener {
            // Steps are 10 points, and changeZoom clamps the result: 50 - 10 = 40 is stored as 50.
            changeZoom(prefs.webZoomPct - 10)
        }
        btnZoomReset.setOnClickListener { changeZoom(100) }
        findViewById<MaterialButton>(R.id.btnZoomIn).setOnClickListener {
            changeZoom(prefs.webZoomPct + 10)
        }
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener { showSettingsDialog() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first, and the activity finishes only from the
                // first page.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested only while
        // the monitoring notification is enabled.
        if (Build.VERSION.SDK_INT >= 33) {
            if (prefs.showServiceNotification && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Prefs strips trailing slashes from baseUrl, so exactly one slash is added here.
        web.loadUrl("${prefs.baseUrl}/")
        // Runs on every create, so the service always matches the stored switch.
        syncHealthWatchService()
        UpdateChecker.checkAndPrompt(this, prefs)
    }

    private fun changeZoom(newPct: Int) {
        // Clamped here as well as in Prefs, so the label agrees with the stored value: 145 + 10
        // gives 150.
        val pct = newPct.coerceIn(50, 150)
        prefs.webZoomPct = pct
        btnZoomReset.text = "$pct%"
        applyWebZoom(pct)
    }

    private fun applyWebZoom(pct: Int) {
        // A page that defines window.brodynApplyZoom gets the integer percent. Otherwise CSS zoom
        // gets a fraction, for example 120 becomes 1.2 and 100 becomes 1.0. The script's try/catch
        // swallows page errors.
        val js = "try{if(window.brodynApplyZoom){window.brodynApplyZoom($pct);}else{document.documentElement.style.zoom=${pct / 100.0};}}catch(e){}"
        web.evaluateJavascript(js, null)
    }

    private fun syncHealthWatchService() {
        val intent = Intent(this, HealthWatchService::class.java)
        if (prefs.showServiceNotification) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            stopService(intent)
        }
    }

    private fun showSettingsDialog() {
        // 20dp is converted to pixels, so density 3.0 gives 60px. Top padding is half of that and
        // bottom padding a quarter.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 4)
        }

        val swService = MaterialSwitch(this).apply {
            text = "Строка уведомления в шторке (мониторинг сервера)"
            isChecked = prefs.showServiceNotification
            // The listener is attached after isChecked is set, so showing the dialog does not fire
            // it.
            setOnCheckedChangeListener { _, isChecked ->
                prefs.showServiceNotification = isChecked
                syncHealthWatchService()
                Toast.makeText(this@MainActivity, if(isChecked) "Уведомление мониторинга включено" else "Строка уведомления выключена", Toast.LENGTH_SHORT).show()
            }
        }

        val swUpdates = MaterialSwitch(this).apply {
            text = "Уведомления об обновлениях приложения"
            isChecked = prefs.showUpdateNotifications
            // This only stores the flag and starts or stops nothing.
            setOnCheckedChangeListener { _, isChecked ->
                prefs.showUpdateNotifications = isChecked
            }
        }

        container.addView(swService)
        container.addView(swUpdates)

        MaterialAlertDialogBuilder(this)
            .setTitle("Настройки Brodyn v${BuildConfig.VERSION_NAME}")
            .setView(container)
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("Офлайн / Узел") { _, _ -> showModeSwitchDialog() }
            .show()
    }

    private fun showModeSwitchDialog() {
        // The array order must match the indexes in the when below.
        val items = arrayOf("Перейти в офлайн-режим", "Домашний узел (2-й телефон)", "Сменить площадку / логин", "Проверить обновления сейчас")
        MaterialAlertDialogBuilder(this).setTitle("Режим работы").setItems(items) { _, which ->
            when (which) {
                0 -> {
                    // The service is stopped and the mode written before the next activity starts,
                    // and this activity finishes so it cannot be returned to.
                    stopService(Intent(this, HealthWatchService::class.java))
                    prefs.mode = Prefs.MODE_OFFLINE
                    startActivity(Intent(this, OfflineActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
                1 -> {
                    stopService(Intent(this, HealthWatchService::class.java))
                    prefs.mode = Prefs.MODE_WORKER
                    startActivity(Intent(this, WorkerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
                // The mode is left unchanged and this activity stays open.
                2 -> startActivity(Intent(this, LoginActivity::class.java).putExtra("force_login", true))
                3 -> UpdateChecker.checkAndPrompt(this, prefs, true)
            }
        }.show()
    }
}

package ru.eltarex.brodyn

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    lateinit var prefs: Prefs
    private lateinit var urlInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var status: TextView
    private lateinit var autoOffline: MaterialCheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        if (intent?.getBooleanExtra("force_login", false) != true) {
            if (prefs.mode == Prefs.MODE_REMOTE && prefs.sessionCookie.isNotEmpty()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return
            }
            if (prefs.mode == Prefs.MODE_WORKER && prefs.password.isNotEmpty()) {
                startActivity(Intent(this, WorkerActivity::class.java))
                finish()
                return
            }
            if (prefs.mode == Prefs.MODE_OFFLINE) {
                startActivity(Intent(this, OfflineActivity::class.java))
                finish()
                return
            }
        }
        setContentView(R.layout.activity_login)
        InsetsUtil.applySystemBarPadding(this)
        urlInput = findViewById(R.id.urlInput)
        passwordInput = findViewById(R.id.passwordInput)
        status = findViewById(R.id.statusText)
        autoOffline = findViewById(R.id.autoOffline)
        urlInput.setText(prefs.baseUrl)
        passwordInput.setText(prefs.password)
        autoOffline.isChecked = prefs.autoOffline
        findViewById<MaterialButton>(R.id.btnGuest).setOnClickListener {
            prefs.mode = Prefs.MODE_GUEST; prefs.autoOffline = autoOffline.isChecked
            startActivity(Intent(this, OfflineActivity::class.java)); finish()
        }
        findViewById<MaterialButton>(R.id.btnRemote).setOnClickListener {
            connectRemote(
                urlInput.text?.toString()?.trim().orEmpty().trimEnd('/'),
                passwordInput.text?.toString().orEmpty(),
            )
        }
        findViewById<MaterialButton>(R.id.btnWorker).setOnClickListener {
            connectWorker(
                urlInput.text?.toString()?.trim().orEmpty().trimEnd('/'),
                passwordInput.text?.toString().orEmpty(),
            )
        }
        findViewById<MaterialButton>(R.id.btnImport).setOnClickListener {
            importBundle(
                urlInput.text?.toString()?.trim().orEmpty().trimEnd('/'),
                passwordInput.text?.toString().orEmpty(),
            )
        }
        // auto-login from intent extras: auto_url, auto_password, auto_action (remote|worker|import),
        // run only once the user confirms the server shown
        val autoUrl = intent?.getStringExtra("auto_url")
        val autoPass = intent?.getStringExtra("auto_password")
        val autoAction = intent?.getStringExtra("auto_action") ?: "remote"
        if (!autoUrl.isNullOrBlank() && !autoPass.isNullOrBlank()) {
            urlInput.setText(autoUrl); passwordInput.setText(autoPass)
            MaterialAlertDialogBuilder(this).setTitle("Подключиться к площадке?").setMessage(autoUrl)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Подключить") { _, _ ->
                    when (autoAction) {
                        "worker" -> connectWorker(autoUrl.trimEnd('/'), autoPass)
                        "import" -> importBundle(autoUrl.trimEnd('/'), autoPass)
                        else -> connectRemote(autoUrl.trimEnd('/'), autoPass)
                    }
                }.show()
        } else UpdateChecker.checkAndPrompt(this, prefs)
    }

    private fun connectRemote(url: String, pass: String) {
        if (url.isEmpty() || pass.isEmpty()) { status.text = "Для пульта нужны URL и пароль площадки"; return }
        status.text = "Проверяю сервер и вход..."
        lifecycleScope.launch {
            try {
                val health = withContext(Dispatchers.IO) { ApiClient.health(url) }
                val cookie = withContext(Dispatchers.IO) { ApiClient.login(url, pass) }
                prefs.baseUrl = url; prefs.password = pass; prefs.sessionCookie = cookie
                prefs.autoOffline = autoOffline.isChecked; prefs.mode = Prefs.MODE_REMOTE
                prefs.standbyMeta = "workspace=${health.workspace}, hunters=${health.hunters}"
                // авто-резерв: сразу скачиваем бандл в standby
                try {
                    val bundle = withContext(Dispatchers.IO) { ApiClient.exportBundle(url, pass, false) }
                    File(filesDir, "standby_bundle.b64").writeText(bundle.optString("bundle_b64"))
                    prefs.standbyMeta = "workspace=${bundle.optString("workspace")} bytes=${bundle.optInt("bytes")} hunters=${health.hunters}"
                } catch (_: Exception) {}
                if (prefs.showServiceNotification) ContextCompat.startForegroundService(this@LoginActivity, Intent(this@LoginActivity, HealthWatchService::class.java))
                startActivity(Intent(this@LoginActivity, MainActivity::class.java)); finish()
            } catch (e: Exception) { status.text = "Ошибка: ${e.message}" }
        }
    }

    private fun connectWorker(url: String, pass: String) {
        if (url.isEmpty() || pass.isEmpty()) { status.text = "Для домашнего узла нужны URL и пароль площадки"; return }
        status.text = "Регистрирую домашний узел на площадке..."
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.health(url)
                    ApiClient.workerHeartbeat(url, pass, prefs.deviceId, prefs.deviceName, emptyList(), null, null, BuildConfig.VERSION_NAME)
                }
                prefs.baseUrl = url; prefs.password = pass; prefs.autoOffline = autoOffline.isChecked; prefs.mode = Prefs.MODE_WORKER
                startActivity(Intent(this@LoginActivity, WorkerActivity::class.java)); finish()
            } catch (e: Exception) { status.text = "${e.message}" }
        }
    }

    private fun importBundle(url: String, pass: String) {
        if (url.isEmpty() || pass.isEmpty()) { status.text = "Для переноса нужны URL и пароль"; return }
        status.text = "Экспортирую данные площадки..."
        lifecycleScope.launch {
            try {
                val bundle = withContext(Dispatchers.IO) { ApiClient.exportBundle(url, pass, false) }
                File(filesDir, "standby_bundle.b64").writeText(bundle.optString("bundle_b64"))
                prefs.baseUrl = url; prefs.password = pass; prefs.autoOffline = autoOffline.isChecked
                prefs.mode = Prefs.MODE_OFFLINE; prefs.offlineDirty = false
                prefs.standbyMeta = "imported workspace=${bundle.optString("workspace")} bytes=${bundle.optInt("bytes")}"
                Toast.makeText(this@LoginActivity, "Данные перенесены", Toast.LENGTH_LONG).show()
                startActivity(Intent(this@LoginActivity, OfflineActivity::class.java)); finish()
            } catch (e: Exception) { status.text = "Импорт: ${e.message}" }
        }
    }

}

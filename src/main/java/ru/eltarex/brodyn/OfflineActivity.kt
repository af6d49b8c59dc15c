/*
 * Offline fallback screen shown when the server cannot be used. It displays the standby snapshot
 * metadata, the local bundle file size and the current mode, and offers two ways back to remote
 * work. Retry checks server health first, then either runs failback or just logs in. "Failback
 * now" skips the health check. Both paths store the session cookie and remote mode in Prefs,
 * optionally start HealthWatchService and replace this screen with MainActivity. prefs is set in
 * onCreate before either button can fire.
 */
package ru.eltarex.brodyn

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OfflineActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_offline)
        InsetsUtil.applySystemBarPadding(this)

        val meta = findViewById<TextView>(R.id.bundleMeta)
        val status = findViewById<TextView>(R.id.offlineStatus)
        // The mere existence of this file makes retry choose failback, and its byte size is shown
        // in the meta text.
        val bundleFile = File(filesDir, "standby_bundle.b64")
        // A blank standbyMeta is replaced by the placeholder, so the text always has three lines.
        meta.text = (prefs.standbyMeta.ifBlank { "standby-снимок ещё не загружен" }) +
            "\nфайл: " + (if (bundleFile.exists()) "${bundleFile.length()} B" else "нет") +
            "\nрежим: ${prefs.mode}"

        findViewById<MaterialButton>(R.id.btnRetryServer).setOnClickListener {
            status.text = "Проверяю сервер..."
            lifecycleScope.launch {
                try {
                    val h = withContext(Dispatchers.IO) { ApiClient.health(prefs.baseUrl) }
                    // The server answered but reports not ready, so nothing is logged in and the
                    // mode stays as it was.
                    if (!h.ok) {
                        status.text = "Сервер отвечает, но площадка ещё не готова"
                        return@launch
                    }
                    // Если есть dirty-журнал — пробуем отправить failback-sync.
                    if (prefs.offlineDirty || bundleFile.exists()) {
                        // This branch is also taken when offlineDirty is false but the bundle file
                        // exists; doFailback never deletes the file.
                        status.text = "Сервер жив. Делаю failback..."
                        doFailback(status)
                    } else {
                        val cookie = withContext(Dispatchers.IO) { ApiClient.login(prefs.baseUrl, prefs.password) }
                        prefs.sessionCookie = cookie
                        prefs.mode = Prefs.MODE_REMOTE
                        if (prefs.showServiceNotification) {
                            ContextCompat.startForegroundService(this@OfflineActivity, Intent(this@OfflineActivity, HealthWatchService::class.java))
                        }
                        startActivity(Intent(this@OfflineActivity, MainActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    // Any failure from health or login lands here and leaves the stored mode and
                    // cookie untouched.
                    status.text = "Сервер ещё недоступен: ${e.message}"
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnFailbackNow).setOnClickListener {
            // Goes straight to failback without the health check that retry performs.
            lifecycleScope.launch { doFailback(status) }
        }
    }

    private suspend fun doFailback(status: TextView) {
        try {
            status.text = "Отправляю failback-sync..."
            // Sends an empty JSON object with the flag set to true; a throw here leaves
            // offlineDirty and mode unchanged.
            val r = withContext(Dispatchers.IO) { ApiClient.failbackSync(prefs.baseUrl, prefs.password, JSONObject(), true) }
            // These are cleared before login, so a failed login still leaves them as clean and
            // remote.
            prefs.offlineDirty = false
            prefs.mode = Prefs.MODE_REMOTE
            val cookie = withContext(Dispatchers.IO) { ApiClient.login(prefs.baseUrl, prefs.password) }
            prefs.sessionCookie = cookie
            // If the keys are missing from the reply, optInt shows 0 and optBoolean shows false.
            status.text = "Failback OK applied=${r.optInt("applied")} restarted=${r.optBoolean("restarted")}"
            if (prefs.showServiceNotification) {
                ContextCompat.startForegroundService(this, Intent(this, HealthWatchService::class.java))
            }
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } catch (e: Exception) {
            status.text = "Failback ошибка: ${e.message}"
        }
    }
}

package ru.eltarex.brodyn

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Мониторинг сервера в шторке: проверяет /api/health каждые 30 секунд. Если сервер пропал,
 * а включён авто-резерв (prefs.autoOffline), переводит приложение в офлайн-режим.
 */
class HealthWatchService : Service() {

    companion object {
        const val CHECK_INTERVAL_MS = 30_000L
        private const val NOTIF_ID = 101
        private const val NOTIF_ID_OFFLINE = 104
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    private lateinit var prefs: Prefs

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        prefs = Prefs(this)
        startForeground(NOTIF_ID, status("Проверяю сервер..."))
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive && check()) delay(CHECK_INTERVAL_MS)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** One health check; false when the watch ends (the app went offline). */
    private suspend fun check(): Boolean {
        val nm = getSystemService(NotificationManager::class.java)
        try {
            val h = withContext(Dispatchers.IO) { ApiClient.health(prefs.baseUrl) }
            if (!h.ok) throw RuntimeException("площадка ещё не готова")
            nm?.notify(NOTIF_ID, status("🟢 Сервер работает · ${h.workspace} · охотников: ${h.hunters}"))
            return true
        } catch (e: Exception) {
            if (prefs.mode != Prefs.MODE_REMOTE || !prefs.autoOffline) {
                nm?.notify(NOTIF_ID, status("🔴 Сервер недоступен: ${e.message}"))
                return true
            }
            prefs.mode = Prefs.MODE_OFFLINE
            val alert = NotificationCompat.Builder(this, "alerts")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Сервер недоступен — Brodyn в офлайн-режиме")
                .setContentText("${e.message}")
                .setContentIntent(open(OfflineActivity::class.java, NOTIF_ID_OFFLINE))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            try {
                nm?.notify(NOTIF_ID_OFFLINE, alert)
            } catch (_: SecurityException) { /* не разрешено уведомлять */ }
            stopSelf()
            return false
        }
    }

    private fun status(text: String) = NotificationCompat.Builder(this, "offline")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Brodyn · ${prefs.baseUrl}")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(open(MainActivity::class.java, NOTIF_ID))
        .build()

    private fun open(cls: Class<*>, code: Int) = PendingIntent.getActivity(
        this, code, Intent(this, cls), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

package ru.eltarex.brodyn

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Домашний узел: foreground-сервис, который шлёт heartbeat на площадку, берёт назначенных
 * персонажей и команды и публикует своё состояние для WorkerActivity.
 */
class WorkerService : Service() {

    data class State(
        val online: Boolean = false,
        val wifi: Boolean = false,
        val battery: Int? = null,
        val lastSync: String = "—",
        val lastError: String = "",
        val assignedSlugs: List<String> = emptyList(),
        val logLines: List<String> = emptyList(),
    )

    companion object {
        private const val NOTIF_ID = 102
        private const val LOG_SIZE = 30
        private const val DEFAULT_LEASE_TTL_SEC = 90
        private val mutableState = MutableStateFlow(State())
        val state: StateFlow<State> = mutableState
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    private lateinit var prefs: Prefs
    private var assigned = emptySet<String>()
    private val activeSlugs = LinkedHashSet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        prefs = Prefs(this)
        startForeground(NOTIF_ID, buildNotification())
        if (loop?.isActive != true) {
            log("Узел запущен: ${prefs.deviceName}")
            loop = scope.launch {
                while (isActive) delay(heartbeat().coerceAtLeast(3) * 1000L / 3)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** One heartbeat; returns the lease TTL in seconds. */
    private suspend fun heartbeat(): Int {
        val battery = batteryPercent()
        val wifi = onWifi()
        return try {
            val r = withContext(Dispatchers.IO) {
                ApiClient.workerHeartbeat(
                    prefs.baseUrl, prefs.password, prefs.deviceId, prefs.deviceName,
                    activeSlugs.toList(), battery, wifi, BuildConfig.VERSION_NAME,
                )
            }
            val now = r.assignedSlugs.toSet()
            for (slug in now - assigned) { activeSlugs += slug; log("Назначен: $slug") }
            for (slug in assigned - now) { activeSlugs -= slug; log("Снят: $slug") }
            assigned = now
            for (c in r.commands) {
                when (c.action) {
                    "start" -> activeSlugs += c.slug
                    "stop" -> activeSlugs -= c.slug
                }
                log("Команда ${c.action}: ${c.slug}")
            }
            mutableState.value = mutableState.value.copy(
                online = true, wifi = wifi, battery = battery, lastSync = time(), lastError = "",
                assignedSlugs = r.assignedSlugs,
            )
            r.leaseTtlSec
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            mutableState.value = mutableState.value.copy(online = false, wifi = wifi, battery = battery, lastError = msg)
            log("Ошибка: $msg")
            DEFAULT_LEASE_TTL_SEC
        }
    }

    private fun log(line: String) {
        val s = mutableState.value
        mutableState.value = s.copy(logLines = (s.logLines + "${time()} $line").takeLast(LOG_SIZE))
    }

    private fun time() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    private fun batteryPercent(): Int? {
        val i = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) null else level * 100 / scale
    }

    private fun onWifi(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun buildNotification() = NotificationCompat.Builder(this, "offline")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Домашний узел: ${prefs.deviceName}")
        .setContentText("Площадка: ${prefs.baseUrl}")
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, NOTIF_ID, Intent(this, WorkerActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        )
        .build()
}

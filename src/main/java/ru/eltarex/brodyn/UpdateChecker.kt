package ru.eltarex.brodyn

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Проверка новой версии APK на сервере: системное уведомление и диалог
 * «Обновление Brodyn vX.Y».
 */
object UpdateChecker {

    private const val NOTIF_ID_UPDATE = 103

    /** Относительный путь к APK → полный URL от базы сервера. */
    fun resolveApkUrl(baseUrl: String, apkUrl: String): String {
        val base = baseUrl.trimEnd('/')
        return if (apkUrl.startsWith("http://") || apkUrl.startsWith("https://")) apkUrl
        else base + if (apkUrl.startsWith("/")) apkUrl else "/$apkUrl"
    }

    /**
     * Системное уведомление о новом APK. Дедупликация по версии —
     * через prefs.notifiedUpdateCode.
     */
    fun postNotification(ctx: Context, prefs: Prefs, info: ApiClient.AppUpdateInfo) {
        if (!prefs.showUpdateNotifications) return
        // Версии не новее установленной (BuildConfig.VERSION_CODE) обновлением не считаются.
        if (info.versionCode <= BuildConfig.VERSION_CODE) return
        if (prefs.notifiedUpdateCode >= info.versionCode) return
        // The version is recorded before notify, so a version whose notification is blocked by
        // SecurityException is still not retried. Returning earlier for a disabled setting leaves
        // the code unchanged, so turning the setting on later can still notify.
        prefs.notifiedUpdateCode = info.versionCode

        val apkUrl = resolveApkUrl(prefs.baseUrl, info.apkUrl)
        val openIntent = PendingIntent.getActivity(
            ctx, NOTIF_ID_UPDATE,
            Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = buildString {
            if (info.changelog.isNotBlank()) append(info.changelog)
            if (info.reinstallHint.isNotBlank()) {
                // The separator is added only when the changelog was appended, so the body never
                // starts with a blank line.
                if (isNotEmpty()) append("\n")
                append(info.reinstallHint)
            }
        }
        val notif = NotificationCompat.Builder(ctx, "alerts")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Доступно обновление Brodyn v${info.versionName}")
            .setContentText("Нажмите, чтобы скачать новый APK")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // A fixed id means a notification for a newer version replaces the earlier one instead
            // of stacking.
            ctx.getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID_UPDATE, notif)
        } catch (_: SecurityException) { /* не разрешено уведомлять — не страшно */ }
    }

    /**
     * Спросить сервер про версию; при наличии обновления — системное уведомление
     * (если включено в настройках) и диалог в Activity.
     *
     * @param force true — ручная проверка: проверка идёт даже при выключенных
     *   уведомлениях об обновлениях, а диалог показывается даже для версии,
     *   которую уже отложили «Позже».
     */
    fun checkAndPrompt(activity: AppCompatActivity, prefs: Prefs, force: Boolean = false) {
        // force skips only this check. postNotification still reads showUpdateNotifications, so a
        // manual check with notifications off shows just the dialog.
        if (!force && !prefs.showUpdateNotifications) return
        val base = prefs.baseUrl
        if (base.isBlank()) return
        activity.lifecycleScope.launch {
            // Any failure counts as "no update", with no retry.
            val info = try {
                withContext(Dispatchers.IO) { ApiClient.appUpdate(base) }
            } catch (_: Exception) { null } // сбой проверки — молча
            // Same version threshold as in postNotification.
            if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) return@launch

            // Системное уведомление; повторы по версии отсекает notifiedUpdateCode.
            postNotification(activity, prefs, info)

            // Авто-чек не показывает диалог про версию, отложенную «Позже».
            // Ручной чек показывает всегда (force).
            val showDialog = force || prefs.dismissedUpdateCode < info.versionCode
            if (!showDialog) return@launch

            // The coroutine resumes after network I/O, and the activity may be finishing by then.
            // A dialog cannot be attached to a finishing or destroyed activity.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            val apkUrl = resolveApkUrl(base, info.apkUrl)
            val msg = buildString {
                if (info.changelog.isNotBlank()) {
                    append(info.changelog); append("\n\n")
                }
                append(info.reinstallHint)
            }
            MaterialAlertDialogBuilder(activity)
                .setTitle("Обновление Brodyn v${info.versionName}")
                .setMessage(msg)
                .setPositiveButton("Скачать обновление") { _, _ ->
                    // Открываем ссылку на APK во внешнем приложении.
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                    } catch (_: Exception) {}
                }
                .setNegativeButton("Позже") { _, _ ->
                    // Больше не показываем диалог про эту версию при авто-чеке.
                    prefs.dismissedUpdateCode = info.versionCode
                }
                .show()
        }
    }
}

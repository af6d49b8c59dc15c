/*
 * Wraps the private "brodyn" SharedPreferences file in typed properties, with nothing cached in
 * fields. Each getter reads with a default on every access, and each setter writes with apply().
 * The change is therefore visible at once to every Prefs instance in the process, and is written
 * to disk in the background. Some properties normalize their values: baseUrl is trimmed of
 * trailing slashes, deviceName is trimmed and capped, and webZoomPct is clamped. deviceId is
 * generated on first read and then kept.
 */
package ru.eltarex.brodyn

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("brodyn", Context.MODE_PRIVATE)

    /**
     * A missing value reads as guest, which MainActivity treats as not logged in.
     */
    var mode: String
        get() = sp.getString("mode", MODE_GUEST) ?: MODE_GUEST
        set(v) { sp.edit().putString("mode", v).apply() }

    var baseUrl: String
        get() = (sp.getString("baseUrl", DEFAULT_URL) ?: DEFAULT_URL).trimEnd('/')
        set(v) { sp.edit().putString("baseUrl", v.trimEnd('/')).apply() }

    var password: String
        get() = sp.getString("password", "") ?: ""
        set(v) { sp.edit().putString("password", v).apply() }

    var autoOffline: Boolean
        get() = sp.getBoolean("autoOffline", true)
        set(v) { sp.edit().putBoolean("autoOffline", v).apply() }

    var offlineDirty: Boolean
        get() = sp.getBoolean("offlineDirty", false)
        set(v) { sp.edit().putBoolean("offlineDirty", v).apply() }

    var standbyMeta: String
        get() = sp.getString("standbyMeta", "") ?: ""
        set(v) { sp.edit().putString("standbyMeta", v).apply() }

    var sessionCookie: String
        get() = sp.getString("sessionCookie", "") ?: ""
        set(v) { sp.edit().putString("sessionCookie", v).apply() }

    /**
     * The first read of a missing or blank id generates "phone_" plus 10 hex characters of a
     * dashless UUID and stores them. Later reads return the same id, and storing a blank value
     * makes the next read generate a new one.
     */
    var deviceId: String
        get() {
            val existing = sp.getString("deviceId", null)
            if (!existing.isNullOrBlank()) return existing
            val gen = "phone_" + UUID.randomUUID().toString().replace("-", "").take(10)
            sp.edit().putString("deviceId", gen).apply()
            return gen
        }
        set(v) { sp.edit().putString("deviceId", v).apply() }

    var deviceName: String
        get() {
            val existing = sp.getString("deviceName", null)
            if (!existing.isNullOrBlank()) return existing
            // The fallback is never stored. Manufacturer and model are joined, trimmed and cut to
            // 40 characters, and a fixed name is used if the result is blank. The setter allows 48
            // characters.
            val fallback = "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: "Android"}".trim().take(40)
            return fallback.ifBlank { "Домашний телефон" }
        }
        set(v) { sp.edit().putString("deviceName", v.trim().take(48)).apply() }

    /**
     * 0 is the default, meaning no code stored yet.
     */
    var dismissedUpdateCode: Int
        get() = sp.getInt("dismissedUpdateCode", 0)
        set(v) { sp.edit().putInt("dismissedUpdateCode", v).apply() }

    var notifiedUpdateCode: Int
        get() = sp.getInt("notifiedUpdateCode", 0)
        set(v) { sp.edit().putInt("notifiedUpdateCode", v).apply() }

    var showServiceNotification: Boolean
        get() = sp.getBoolean("showServiceNotification", true)
        set(v) { sp.edit().putBoolean("showServiceNotification", v).apply() }

    var showUpdateNotifications: Boolean
        get() = sp.getBoolean("showUpdateNotifications", true)
        set(v) { sp.edit().putBoolean("showUpdateNotifications", v).apply() }

    /**
     * Clamped on read too, so any stored value still reads within 50 to 150.
     */
    var webZoomPct: Int
        get() = sp.getInt("webZoomPct", 100).coerceIn(50, 150)
        set(v) { sp.edit().putInt("webZoomPct", v.coerceIn(50, 150)).apply() }

    companion object {
        const val DEFAULT_URL = "https://server.example"
        const val MODE_GUEST = "guest"
        const val MODE_REMOTE = "remote"
        const val MODE_OFFLINE = "offline"
        const val MODE_WORKER = "worker"
    }
}

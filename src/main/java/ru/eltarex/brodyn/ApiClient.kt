/*
 * Wraps blocking HTTP calls to a server at a caller-supplied base URL: health and app-update
 * checks, a password login that yields a session cookie, the worker heartbeat, bundle export and
 * failback sync. Each public method gets a connection from open, sets the verb and timeouts,
 * writes any form or JSON body, then reads the response code before readBody so that error bodies
 * stay readable. Any status other than the expected one becomes a RuntimeException, and JSON
 * fields are read with opt* defaults so missing keys do not throw. The object holds no state, so
 * calls are independent but must run off any thread that cannot block.
 */
package ru.eltarex.brodyn

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

object ApiClient {

    data class Health(val ok: Boolean, val workspace: String, val hunters: Int, val raw: JSONObject)

    data class AppUpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val reinstallHint: String,
    )

    fun appUpdate(baseUrl: String): AppUpdateInfo {
        /**
         * The URL is built by plain concatenation, so a baseUrl ending in a slash yields a double
         * slash in the path.
         */
        val conn = open("$baseUrl/api/app-update")
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val code = conn.responseCode
        val text = readBody(conn)
        /**
         * Unlike the other failures, this message leaves out the response body.
         */
        if (code != 200) throw RuntimeException("app-update HTTP $code")
        val j = JSONObject(text)
        return AppUpdateInfo(
            versionCode = j.optInt("versionCode", 0),
            versionName = j.optString("versionName", ""),
            apkUrl = j.optString("apkUrl", "/brodyn.apk"),
            changelog = j.optString("changelog", ""),
            reinstallHint = j.optString(
                "reinstallHint",
                "Если при обновлении возникнет ошибка установки — удалите старое приложение Brodyn и скачайте новое.",
            ),
        )
    }

    fun health(baseUrl: String): Health {
        val conn = open("$baseUrl/api/health")
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw RuntimeException("health HTTP $code: $text")
        val j = JSONObject(text)
        // Missing workspace and hunters fields become an empty string and 0, and raw keeps the
        // whole object for fields not copied out.
        return Health(
            ok = j.optBoolean("ok", false),
            workspace = j.optString("workspace"),
            hunters = j.optInt("hunters"),
            raw = j,
        )
    }

    /** Returns session cookie value (brodyn_session=...) */
    fun login(baseUrl: String, password: String): String {
        val conn = open("$baseUrl/login")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Redirects are disabled so that the Set-Cookie header of a 302 or 303 login reply is read
        // here, rather than lost by following the redirect.
        conn.instanceFollowRedirects = false
        val body = "password=${URLEncoder.encode(password, "UTF-8")}"
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
        val code = conn.responseCode
        val cookies = conn.headerFields["Set-Cookie"].orEmpty()
        // The cookie attributes are cut off, so "brodyn_session=abc; Path=/" becomes
        // "brodyn_session=abc", ready to send back as a Cookie header; no matching cookie gives an
        // empty string.
        val session = cookies.firstOrNull { it.startsWith("brodyn_session=") }
            ?.substringBefore(';')
            ?: ""
        // A good status alone is not enough: a 200 without the session cookie still counts as a
        // failed login.
        if (code !in listOf(200, 303, 302) || session.isEmpty()) {
            val errBody = readBody(conn)
            // When the error page holds the wrong-password phrase, that phrase becomes the
            // exception message so the caller can show it; anything else gives a generic message
            // with the status code.
            if (errBody.contains("Неверный пароль")) throw RuntimeException("Неверный пароль")
            throw RuntimeException("login failed HTTP $code")
        }
        return session
    }

    data class WorkerHeartbeatResult(
        val ok: Boolean,
        val assignedSlugs: List<String>,
        val commands: List<WorkerCommand>,
        val leaseTtlSec: Int,
    )

    data class WorkerCommand(val id: String, val action: String, val slug: String)

    fun workerHeartbeat(
        baseUrl: String,
        password: String,
        deviceId: String,
        deviceName: String,
        activeSlugs: Collection<String>,
        battery: Int?,
        wifi: Boolean?,
        appVersion: String,
    ): WorkerHeartbeatResult {
        val body = JSONObject().apply {
            put("password", password)
            put("device_id", deviceId)
            put("name", deviceName)
            put("active_slugs", JSONArray(activeSlugs.toList()))
            // Battery and wifi are left out entirely when unknown, so the server sees a missing
            // key rather than a JSON null.
            if (battery != null) put("battery", battery)
            if (wifi != null) put("wifi", wifi)
            put("app_version", appVersion)
        }
        val conn = open("$baseUrl/api/worker/heartbeat")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        val text = readBody(conn)
        /**
         * A 401 is checked first so a bad site password gets its own message instead of the
         * generic one.
         */
        if (code == 401) throw RuntimeException("Неверный пароль площадки")
        if (code != 200) throw RuntimeException("worker HTTP $code: $text")
        val j = JSONObject(text)
        val arrSlugs = j.optJSONArray("assigned_slugs") ?: JSONArray()
        /**
         * Blank entries are dropped, so ["a", ""] yields just ["a"].
         */
        val slugs = (0 until arrSlugs.length()).map { arrSlugs.optString(it) }.filter { it.isNotBlank() }
        val cmds = ArrayList<WorkerCommand>()
        val arrCmd = j.optJSONArray("commands") ?: JSONArray()
        for (i in 0 until arrCmd.length()) {
            // Array entries that are not JSON objects are skipped rather than failing the whole
            // heartbeat.
            val c = arrCmd.optJSONObject(i) ?: continue
            cmds += WorkerCommand(c.optString("id"), c.optString("action"), c.optString("slug"))
        }
        /**
         * A reply without these keys counts as ok, with a 90-second lease.
         */
        return WorkerHeartbeatResult(
            ok = j.optBoolean("ok", true),
            assignedSlugs = slugs,
            commands = cmds,
            leaseTtlSec = j.optInt("lease_ttl", 90),
        )
    }

    fun exportBundle(baseUrl: String, password: String, stopHunters: Boolean): JSONObject {
        val conn = open("$baseUrl/api/export-bundle")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Timeouts are far longer than elsewhere, since the server builds the whole bundle before
        // it replies.
        conn.connectTimeout = 60000
        conn.readTimeout = 120000
        val body = "password=${URLEncoder.encode(password, "UTF-8")}" +
            "&stop_hunters=${if (stopHunters) "1" else "0"}"
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw RuntimeException("export HTTP $code: $text")
        return JSONObject(text)
    }

    fun failbackSync(baseUrl: String, password: String, settingsJson: JSONObject, restart: Boolean): JSONObject {
        val body = JSONObject().apply {
            put("password", password)
            // The settings object is nested as JSON, not as a string, and restart_hunters is sent
            // as a JSON boolean.
            put("settings", settingsJson)
            put("restart_hunters", restart)
        }
        val conn = open("$baseUrl/api/failback-sync")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        val text = readBody(conn)
        if (code != 200) throw RuntimeException("failback HTTP $code: $text")
        return JSONObject(text)
    }

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Every request carries the app version in its User-Agent; the connection itself opens
        // only when the caller first touches the output stream or response code.
        conn.setRequestProperty("User-Agent", "BrodynAPK/${BuildConfig.VERSION_NAME}")
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        val stream = try {
            // For error statuses HttpURLConnection throws on inputStream, so the body is taken
            // from errorStream instead; when that is also null the result is an empty string.
            conn.inputStream
        } catch (_: Exception) {
            conn.errorStream
        } ?: return ""
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }
}

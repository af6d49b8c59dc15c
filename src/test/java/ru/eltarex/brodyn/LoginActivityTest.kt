package ru.eltarex.brodyn

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginActivityTest : SiteTest() {

    private fun start(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun form() = start(Intent(app, LoginActivity::class.java).putExtra("force_login", true))

    private fun LoginActivity.submit(button: Int, url: String, password: String) {
        findViewById<TextInputEditText>(R.id.urlInput).setText(url)
        findViewById<TextInputEditText>(R.id.passwordInput).setText(password)
        findViewById<View>(button).performClick()
    }

    private fun LoginActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun LoginActivity.next() = shadowOf(this).nextStartedActivity.component?.className

    private fun bundleFile() = File(app.filesDir, "standby_bundle.b64")

    @Test
    fun savedModeRoutesOrForceLoginShowsTheSavedForm() {
        prefs.mode = "remote"; prefs.sessionCookie = "brodyn_session=x"
        assertEquals(MainActivity::class.java.name, start().next())
        prefs.mode = "worker"; prefs.password = "secret"
        assertEquals(WorkerActivity::class.java.name, start().next())
        prefs.mode = "offline"
        assertEquals(OfflineActivity::class.java.name, start().next())
        prefs.autoOffline = false
        val a = form()
        assertEquals(site.url, a.findViewById<TextInputEditText>(R.id.urlInput).text.toString())
        assertEquals("secret", a.findViewById<TextInputEditText>(R.id.passwordInput).text.toString())
        assertEquals(false, a.findViewById<MaterialCheckBox>(R.id.autoOffline).isChecked)
    }

    @Test
    fun guestGoesOffline() {
        val a = form()
        a.findViewById<View>(R.id.btnGuest).performClick()
        assertEquals("guest", prefs.mode)
        assertEquals(OfflineActivity::class.java.name, a.next())
    }

    @Test
    fun remoteConsoleLogsInAndKeepsTheStandbyBundle() {
        val a = form()
        a.submit(R.id.btnRemote, "", "")
        assertEquals("Для пульта нужны URL и пароль площадки", a.status())
        a.submit(R.id.btnRemote, site.url, "wrong")
        waitFor { a.status().startsWith("Ошибка") }
        assertEquals("Ошибка: Неверный пароль", a.status())

        prefs.baseUrl = "https://elsewhere.example"
        a.submit(R.id.btnRemote, site.url + "/", "secret")  // a trailing slash is dropped
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.next())
        assertEquals(site.url, prefs.baseUrl)
        assertEquals("remote", prefs.mode)
        assertTrue(prefs.sessionCookie.startsWith("brodyn_session="))
        val bundle = JSONObject(String(Base64.getDecoder().decode(bundleFile().readText())))
        assertEquals("demo", bundle.getString("workspace"))
        assertTrue(prefs.standbyMeta.matches(Regex("workspace=demo bytes=\\d+ hunters=2")))
        assertEquals(HealthWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun homeNodeRegistersOnTheSite() {
        val a = form()
        a.submit(R.id.btnWorker, site.url, "wrong")
        waitFor { a.status() == "Неверный пароль площадки" }
        a.submit(R.id.btnWorker, site.url, "secret")
        waitFor { a.isFinishing }
        assertEquals(WorkerActivity::class.java.name, a.next())
        assertEquals("worker", prefs.mode)
        val device = site.state().getJSONObject("devices").getJSONObject(prefs.deviceId)
        assertEquals(prefs.deviceName, device.getString("name"))
    }

    @Test
    fun importMovesTheSiteDataOffline() {
        prefs.offlineDirty = true
        val a = form()
        a.submit(R.id.btnImport, site.url, "secret")
        waitFor { a.isFinishing }
        assertEquals(OfflineActivity::class.java.name, a.next())
        assertEquals("offline", prefs.mode)
        assertEquals(false, prefs.offlineDirty)
        assertTrue(bundleFile().length() > 0)
        assertTrue(prefs.standbyMeta.matches(Regex("imported workspace=demo bytes=\\d+")))
    }

    @Test
    fun autoExtrasRunTheChosenActionOnceConfirmed() {
        prefs.baseUrl = "https://other.example"
        val auto = Intent(app, LoginActivity::class.java).putExtra("force_login", true)
            .putExtra("auto_url", site.url).putExtra("auto_password", "secret")
        start(auto)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Thread.sleep(300); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("https://other.example", prefs.baseUrl)
        assertEquals("", prefs.sessionCookie)
        for ((action, screen) in listOf("remote" to MainActivity::class, "worker" to WorkerActivity::class,
                                        "import" to OfflineActivity::class)) {
            val a = start(Intent(auto).putExtra("auto_action", action))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { a.isFinishing }
            assertEquals(screen.java.name, a.next())
        }
        assertEquals(site.url, prefs.baseUrl)
    }

    @Test
    fun updateCheckAtStartShowsTheDialogUntilPutOff() {
        fun settle() = repeat(30) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        form(); settle()
        assertNull(ShadowDialog.getLatestDialog())  // versionCode 7: no update

        site.edit { it.getJSONObject("app").put("versionCode", 8).put("versionName", "1.2.0") }
        form()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Обновление Brodyn v1.2.0",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        val nm = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("alerts", notification.channelId)
        assertEquals("Доступно обновление Brodyn v1.2.0", notification.extras.getString(Notification.EXTRA_TITLE))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(8, prefs.dismissedUpdateCode)

        ShadowDialog.reset()
        form(); settle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}

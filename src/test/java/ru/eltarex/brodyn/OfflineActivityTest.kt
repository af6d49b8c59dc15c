package ru.eltarex.brodyn

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OfflineActivityTest : SiteTest() {
    private val bundle = File(app.filesDir, "standby_bundle.b64")

    @Before
    fun setUp() {
        prefs.password = "secret"
        prefs.mode = Prefs.MODE_OFFLINE
    }

    private fun start() = Robolectric.buildActivity(OfflineActivity::class.java).setup().get()

    private fun OfflineActivity.status() = findViewById<TextView>(R.id.offlineStatus).text.toString()

    private fun OfflineActivity.press(button: Int, until: (OfflineActivity) -> Boolean) {
        findViewById<View>(button).performClick()
        waitFor { until(this) }
    }

    private fun OfflineActivity.next() = shadowOf(this).nextStartedActivity?.component?.className

    private fun hunterRunning() = site.state().getJSONArray("hunters").getJSONObject(0).getBoolean("running")

    @Test
    fun metaShowsStandbySnapshotFileAndMode() {
        prefs.standbyMeta = "workspace=demo"
        assertEquals("workspace=demo\nфайл: нет\nрежим: offline",
            start().findViewById<TextView>(R.id.bundleMeta).text.toString())
        bundle.writeText("abcde")
        assertTrue(start().findViewById<TextView>(R.id.bundleMeta).text.endsWith("файл: 5 B\nрежим: offline"))
    }

    @Test
    fun retryWithoutStandbyDataLogsBackIn() {
        val a = start()
        a.press(R.id.btnRetryServer) { it.isFinishing }
        assertEquals(MainActivity::class.java.name, a.next())
        assertEquals(Prefs.MODE_REMOTE, prefs.mode)
        assertTrue(prefs.sessionCookie.startsWith("brodyn_session="))
        assertEquals(HealthWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun retryWithStandbyDataFailsBackFirst() {
        site.edit { it.getJSONArray("hunters").getJSONObject(0).put("running", false) }
        bundle.writeText("x")
        prefs.offlineDirty = true
        val a = start()
        a.press(R.id.btnRetryServer) { it.isFinishing }
        assertEquals(MainActivity::class.java.name, a.next())
        assertTrue(hunterRunning())
        assertEquals(false, prefs.offlineDirty)
        assertEquals(Prefs.MODE_REMOTE, prefs.mode)
    }

    @Test
    fun retryStaysOfflineWhileTheSiteIsNotReadyOrDown() {
        site.edit { it.put("ready", false) }
        val a = start()
        a.press(R.id.btnRetryServer) { it.status() != "Проверяю сервер..." }
        assertEquals("Сервер отвечает, но площадка ещё не готова", a.status())
        site.close()
        a.press(R.id.btnRetryServer) { it.status().startsWith("Сервер ещё недоступен: ") }
        assertNull(a.next())
        assertEquals(Prefs.MODE_OFFLINE, prefs.mode)
    }

    @Test
    fun failbackNowSyncsOrReportsTheError() {
        prefs.password = "wrong"
        val a = start()
        a.press(R.id.btnFailbackNow) { it.status().startsWith("Failback ошибка: ") }
        assertTrue(a.status().contains("403"))
        assertEquals(Prefs.MODE_OFFLINE, prefs.mode)
        prefs.password = "secret"
        a.press(R.id.btnFailbackNow) { it.isFinishing }
        assertEquals(MainActivity::class.java.name, a.next())
        assertEquals(Prefs.MODE_REMOTE, prefs.mode)
    }
}

package ru.eltarex.brodyn

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HealthWatchServiceTest : SiteTest() {
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        prefs.mode = Prefs.MODE_REMOTE
    }

    private fun watch() = Robolectric.buildService(HealthWatchService::class.java).create().startCommand(0, 1).get()

    private fun text(id: Int) = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun siteUpShowsWorkspaceAndHunters() {
        watch()
        waitFor { text(101) == "🟢 Сервер работает · demo · охотников: 2" }
        assertEquals("offline", nm.getNotification(101).channelId)
    }

    @Test
    fun siteGoneWithAutoOfflineGoesOffline() {
        prefs.autoOffline = true
        site.close()
        val service = watch()
        waitFor { prefs.mode == Prefs.MODE_OFFLINE }
        val alert = nm.getNotification(104)
        assertEquals("alerts", alert.channelId)
        assertEquals(OfflineActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component?.className)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun siteGoneWithoutAutoOfflineOnlyShowsItDown() {
        prefs.autoOffline = false
        site.close()
        val service = watch()
        waitFor { text(101).startsWith("🔴 Сервер недоступен: ") }
        assertEquals(Prefs.MODE_REMOTE, prefs.mode)
        assertEquals(false, shadowOf(service).isStoppedBySelf)
    }
}

package ru.eltarex.brodyn

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthWatchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var site: SiteStub
    private lateinit var prefs: Prefs

    @Before
    fun setUp() {
        site = SiteStub()
        prefs = Prefs(app)
        prefs.baseUrl = site.url
        prefs.mode = Prefs.MODE_REMOTE
    }

    @After
    fun tearDown() = site.close()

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

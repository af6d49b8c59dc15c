package ru.eltarex.brodyn

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : SiteTest() {

    @Before
    fun setUp() {
        prefs.sessionCookie = ApiClient.login(site.url, "secret")
    }

    private fun start(): MainActivity {
        prefs.mode = Prefs.MODE_REMOTE
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    private fun switches(v: View): List<MaterialSwitch> =
        if (v is MaterialSwitch) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { switches((v as ViewGroup).getChildAt(it)) }

    private fun pickMode(which: Int): MainActivity {
        val a = start()
        a.findViewById<View>(R.id.btnSettings).performClick()
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        dialog().listView.performItemClick(null, which, 0)
        idle()
        return a
    }

    @Test
    fun consoleOpensTheSiteWithTheSession() {
        val a = start()
        val badge = a.findViewById<TextView>(R.id.modeBadge)
        assertEquals("🟢 Пульт · 127.0.0.1", badge.text.toString())
        val web = a.findViewById<WebView>(R.id.webView)
        assertEquals("${site.url}/", shadowOf(web).lastLoadedUrl)
        assertEquals(prefs.sessionCookie, CookieManager.getInstance().getCookie(site.url))

        val apk = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${site.url}/brodyn.APK")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, apk))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        shadowOf(web).downloadListener.onDownloadStart("${site.url}/f.zip", "", "", "", 0)
        assertEquals(Uri.parse("${site.url}/f.zip"), shadowOf(a).nextStartedActivity.data)

        badge.performClick()
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("force_login", false))
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun zoomStepsByTenWithinBounds() {
        val a = start()
        val reset = a.findViewById<MaterialButton>(R.id.btnZoomReset)
        a.findViewById<View>(R.id.btnZoomIn).performClick()
        assertEquals("110%", reset.text.toString())
        repeat(8) { a.findViewById<View>(R.id.btnZoomOut).performClick() }
        assertEquals(50, prefs.webZoomPct)
        assertTrue(shadowOf(a.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript.contains("brodynApplyZoom(50)"))
        reset.performClick()
        assertEquals("100%", reset.text.toString())
        assertEquals(100, prefs.webZoomPct)
    }

    @Test
    fun settingsSaveAndDriveTheMonitor() {
        val a = start()
        a.findViewById<View>(R.id.btnSettings).performClick()
        val d = dialog()
        assertEquals("Закрыть", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        val (service, updates) = switches(d.window!!.decorView)
        shadowOf(app).clearStartedServices()
        service.performClick()
        assertEquals(false, prefs.showServiceNotification)
        assertEquals(HealthWatchService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.performClick()
        assertEquals(HealthWatchService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        updates.performClick()
        assertEquals(false, prefs.showUpdateNotifications)
    }

    @Test
    fun modeSwitchGoesOfflineHomeNodeOrLogin() {
        var a = pickMode(0)
        assertEquals(OfflineActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(Prefs.MODE_OFFLINE, prefs.mode)
        a = pickMode(1)
        assertEquals(WorkerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(Prefs.MODE_WORKER, prefs.mode)
        a = pickMode(2)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("force_login", false))
    }

    @Test
    fun manualUpdateCheckShowsAVersionPutOff() {
        site.edit { it.getJSONObject("app").put("versionCode", 9).put("versionName", "1.3") }
        prefs.dismissedUpdateCode = 9
        pickMode(3)
        waitFor { dialog().title() == "Обновление Brodyn v1.3" }
    }
}

package ru.eltarex.brodyn

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WorkerServiceTest : SiteTest() {

    @Before
    fun setUp() {
        prefs.password = "secret"
        prefs.deviceId = "phone_demo"
        prefs.deviceName = "Дача"
    }

    private fun device() = site.state().getJSONObject("devices").getJSONObject("phone_demo")

    @Test
    fun heartbeatRegistersTheNodeAndTakesAssignmentsAndCommands() {
        val service = Robolectric.buildService(WorkerService::class.java).create().startCommand(0, 1)
        waitFor { WorkerService.state.value.let { it.online && it.assignedSlugs == listOf("beta") } }
        assertTrue(WorkerService.state.value.logLines.last().endsWith("Команда start: beta"))
        assertEquals("Дача", device().getString("name"))
        assertEquals(0, device().getJSONArray("commands").length())

        site.edit { it.getJSONObject("devices").getJSONObject("phone_demo").put("assigned_slugs", JSONArray(listOf("alpha"))) }
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)  // lease_ttl 90 / 3
        waitFor { WorkerService.state.value.assignedSlugs == listOf("alpha") }
        assertEquals("""["beta"]""", device().getJSONArray("active_slugs").toString())
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
        waitFor { device().getJSONArray("active_slugs").toString() == """["alpha"]""" }
        service.destroy()
    }

    @Test
    fun wrongPasswordIsTheStateError() {
        prefs.password = "wrong"
        Robolectric.buildService(WorkerService::class.java).create().startCommand(0, 1)
        waitFor { WorkerService.state.value.lastError == "Неверный пароль площадки" }
        assertEquals(false, WorkerService.state.value.online)
    }

    @Test
    fun screenSavesTheNameAndSwitchesOrStops() {
        fun start() = Robolectric.buildActivity(WorkerActivity::class.java).setup().get()
        var a = start()
        assertEquals(WorkerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(a.findViewById<TextView>(R.id.workerStatus).text.contains("Площадка: ${site.url}"))
        val name = a.findViewById<TextInputEditText>(R.id.workerNameInput)
        name.setText("  Гараж  ")
        a.findViewById<View>(R.id.btnSaveName).performClick()
        name.setText("   ")
        a.findViewById<View>(R.id.btnSaveName).performClick()
        assertEquals("Гараж", prefs.deviceName)

        a.findViewById<View>(R.id.btnSwitchRemote).performClick()
        assertEquals(WorkerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(Prefs.MODE_REMOTE, prefs.mode)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("force_login", false))
        prefs.sessionCookie = "brodyn_session=x"
        a = start()
        a.findViewById<View>(R.id.btnSwitchRemote).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        a = start()
        a.findViewById<View>(R.id.btnStopWorker).performClick()
        assertEquals(Prefs.MODE_GUEST, prefs.mode)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}

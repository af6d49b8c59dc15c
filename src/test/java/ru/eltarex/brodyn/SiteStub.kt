package ru.eltarex.brodyn

import android.app.Application
import android.os.Looper
import java.io.Closeable
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs stubs/site_server.py on a free loopback port with its own copy of stubs/site.json. */
class SiteStub : Closeable {
    val stateFile: File = File.createTempFile("site", ".json").also { File("stubs/site.json").copyTo(it, true) }
    private val process = ProcessBuilder("python3", "stubs/site_server.py", "0", stateFile.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(':')

    fun state() = JSONObject(stateFile.readText())

    fun edit(change: (JSONObject) -> Unit) = stateFile.writeText(state().also(change).toString())

    override fun close() {
        process.destroy()
        process.waitFor()
        stateFile.delete()
    }
}

/** Idles the main looper until the condition holds, as coroutines come back from Dispatchers.IO. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("condition not met in time", condition())
}

/** A Robolectric test with its own site stand-in, the app's URL pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class SiteTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var site: SiteStub
    lateinit var prefs: Prefs

    @Before
    fun startSite() {
        site = SiteStub()
        prefs = Prefs(app)
        prefs.baseUrl = site.url
    }

    @After
    fun stopSite() = site.close()
}

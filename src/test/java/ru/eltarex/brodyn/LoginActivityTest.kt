package ru.eltarex.brodyn

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var site: SiteStub
    private lateinit var prefs: Prefs

    @Before
    fun setUp() {
        site = SiteStub()
        prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.baseUrl = site.url
    }

    @After
    fun tearDown() = site.close()

    @Test
    fun forceLoginShowsTheSavedForm() {
        prefs.password = "secret"
        prefs.autoOffline = false
        val a = Robolectric.buildActivity(
            LoginActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("force_login", true),
        ).setup().get()
        assertEquals(site.url, a.findViewById<TextInputEditText>(R.id.urlInput).text.toString())
        assertEquals("secret", a.findViewById<TextInputEditText>(R.id.passwordInput).text.toString())
        assertEquals(false, a.findViewById<MaterialCheckBox>(R.id.autoOffline).isChecked)
        assertEquals("", a.findViewById<TextView>(R.id.statusText).text.toString())
    }
}

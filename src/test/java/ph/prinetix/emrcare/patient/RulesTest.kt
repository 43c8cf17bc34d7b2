/*
 * Unit checks on three rules the app relies on: how AppConfig merges saved overrides with
 * defaults, which stored sessions SessionStore accepts, and how maskName shortens names. The
 * DeviceKeyStore rule lets SessionStore open its encrypted preferences here.
 */
package ph.prinetix.emrcare.patient

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.Session
import ph.prinetix.emrcare.patient.data.SessionStore

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val keyStore = DeviceKeyStore()

    @Test
    fun blankOverridesFallBackToTheDefaultsAndUrlsEndInOneSlash() {
        // Both values are trimmed; the API address gains one trailing slash, and the blank web
        // override counts as no override.
        AppConfig.saveOverrides(context, " http://localhost:9000 ", " ")
        assertEquals(AppConfig("http://localhost:9000/", "https://demo.clinic.example/"), AppConfig.fromBuildConfig(context))
        // A blank API value written straight into the preferences, with null passed for it
        // afterwards, still gives the default address.
        context.getSharedPreferences("emrcare_config", Context.MODE_PRIVATE).edit().putString("api_base_url", " ").commit()
        AppConfig.saveOverrides(context, null, "https://web.example/")
        assertEquals(AppConfig("https://api.clinic.example/", "https://web.example/"), AppConfig.fromBuildConfig(context))
    }

    @Test
    fun aNegativeIdOrBlankTokenOrNameIsNoSession() {
        val store = SessionStore(context)
        assertNull(store.load())
        for (session in listOf(Session(-1, "t", "Juan", null), Session(1, " ", "Juan", null), Session(1, "t", "", null))) {
            store.save(session)
            assertNull(store.load())
        }
        // An id of zero is valid, and the expiry string comes back unchanged.
        store.save(Session(0, "t", "Juan", "2026-12-16T20:00:00Z"))
        assertEquals(Session(0, "t", "Juan", "2026-12-16T20:00:00Z"), store.load())
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun maskNameKeepsEachWordsFirstLetter() {
        assertEquals("J*** D*** C***", maskName(" Juan  Dela Cruz "))
        // Leading, trailing and repeated spaces are dropped, and a blank name gives an empty
        // string.
        assertEquals("", maskName(" "))
    }
}

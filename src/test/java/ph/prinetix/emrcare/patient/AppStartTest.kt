/*
 * Boots the app under Robolectric the way a launcher would, checks that the login screen shows the
 * configured server, and saves a picture of the screen. Rule order matters: ServerSetting writes
 * the preferences before anything creates the app, which @LazyApplication allows. Only after that
 * does the empty compose rule attach to whatever activity gets launched.
 */
package ph.prinetix.emrcare.patient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The start (README): Robolectric hosts the app. It launches the manifest's launcher activity, with
 * the app's server setting pointed at the stubs/ server on this machine (port 8080, or -Dstub.url),
 * and saves what the screen shows to target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val serverUrl = System.getProperty("stub.url", "http://localhost:8080/")

    @get:Rule(order = 0)
    val host = ServerSetting { serverUrl }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheLoginScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Resolving the launch intent through the package manager exercises the manifest's
        // launcher entry; the !! fails the test if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.onNodeWithText("Citizen code").assertIsDisplayed()
            compose.onNodeWithText("Server: $serverUrl").assertIsDisplayed()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Native graphics mode makes this draw real pixels into the bitmap rather than
                // leaving it blank.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}

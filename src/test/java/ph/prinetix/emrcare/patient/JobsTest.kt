/*
 * Drives the real MainActivity through each user task against the shared stub server, whose
 * address ServerSetting writes before the app is created. The tasks are login, record, advisories,
 * QR, teleconsult, settings and logout. The helpers log in and then wait, up to ten seconds, for a
 * text that proves the next screen loaded. Failures are provoked by ending the session's token at
 * the server directly, after which the app's next refresh shows the session-ended message with
 * Retry. The tall screen qualifier keeps content on screen for the display assertions.
 */
package ph.prinetix.emrcare.patient

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.CitizenApi
import stubs.CitizenStubServer

/** Each job through MainActivity, with the app's server setting pointed at the stubs/ server. */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h1600dp")
class JobsTest {
    @get:Rule(order = 0)
    val host = ServerSetting { stub.url }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the live app, so tests can inspect the same SessionStore and CitizenApi that the
     * screens use.
     */
    private val app get() = compose.activity.application as EmrCareApp
    private val ended = "Your session has ended. Please log in again."

    /**
     * The defaults are an account the stub accepts. The shows parameter names the text that proves
     * the login finished, which for a failed login is the error.
     */
    private fun logIn(code: String = "QC-2024-0001", pin: String = "1234", shows: String = "Recent encounters") {
        compose.onNodeWithText("Citizen code").performTextInput(code)
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.onNodeWithText("Log in").performClick()
        waitFor(shows)
    }

    /**
     * Polls the semantics tree instead of asserting once, because login and loads finish on
     * coroutines after the click returns.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Ends the logged-in session's token at the server, so the app's next call fails. */
    private fun endTokenAtServer(server: CitizenStubServer = stub) = runBlocking {
        val session = app.sessionStore.load()!!
        // Uses a client of its own, with an empty web base since logout needs only the API
        // address, so the token ends without touching the app's screens.
        CitizenApi(AppConfig(server.url, "")).logout(session.citizenId, session.token)
    }

    /** With the token ended at the server, Refresh reloads, and the failure shows with Retry. */
    private fun refreshFailsWithRetry() {
        endTokenAtServer()
        compose.onNodeWithText("Refresh").performClick()
        waitFor("Retry")
    }

    @Test
    fun logInShowsServerErrorThenRecordAndStaysLoggedIn() {
        // A wrong PIN shows the server's own error text, and the entered code stays in its field
        // for the second try.
        logIn(pin = "0000", shows = "Wrong citizen code or PIN.")
        compose.onNodeWithText("PIN").performTextClearance()
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Log in").performClick()
        waitFor("Recent encounters")
        compose.onNodeWithText("J*** D*** C***").assertIsDisplayed()

        // Recreating the activity must restore the session from SessionStore rather than return to
        // the login screen.
        compose.activityRule.scenario.recreate()
        waitFor("Recent encounters")
        compose.onNodeWithText("J*** D*** C***").assertIsDisplayed()
        // This host has no keystore, so the token is kept in memory and in no preferences file.
        val token = app.sessionStore.load()!!.token
        assertTrue(File(app.dataDir, "shared_prefs").walk().none { it.isFile && token in it.readText() })
    }

    @Test
    fun recordShowsDetailsAndSectionsAndAFailedRefreshOffersRetry() {
        logIn()
        listOf(
            "Code QC-2024-0001 · Male · Age 34 · PhilHealth XX-XXXXXXX45-6", "Blood type: O+",
            "Allergies: Penicillin", "Conditions: Hypertension", "ENC-0091", "Blood pressure follow-up",
            "RX-5521", "Amlodipine 5 mg, Losartan 50 mg", "Fasting blood sugar", "5.4 mmol/L Normal",
            "Influenza", "Dose 1",
        ).forEach { compose.onNodeWithText(it).assertIsDisplayed() }

        refreshFailsWithRetry()
        compose.onNodeWithText(ended).assertIsDisplayed()
    }

    @Test
    fun emptyRecordSectionsAndNoAdvisoriesShowTheirMessages() {
        logIn("QC-2024-0002", "5678", shows = "ENC-0107")
        // Three record sections are empty for this account, and each shows the same placeholder.
        assertEquals(3, compose.onAllNodesWithText("None on file.").fetchSemanticsNodes().size)
        compose.onNodeWithText("Advisories").performClick()
        waitFor("No advisories right now. Pull down or tap refresh to check again.")
    }

    @Test
    fun advisoriesShowEachRowAndRefreshReloads() {
        logIn()
        compose.onNodeWithText("Advisories").performClick()
        waitFor("Flu vaccination drive")
        compose.onNodeWithText("Free flu shots at the barangay health center every Saturday.").assertIsDisplayed()
        compose.onNodeWithText("2026-12-01 08:00 · SMS").assertIsDisplayed()
        compose.onNodeWithText("Your blood pressure check is due next week.").assertIsDisplayed()
        compose.onNodeWithText("2026-12-10 10:30").assertIsDisplayed()

        refreshFailsWithRetry()
        compose.onNodeWithText(ended).assertIsDisplayed()
    }

    @Test
    fun qrShowsTheHealthCardAndRefreshReloads() {
        logIn()
        compose.onNodeWithText("QR").performClick()
        // The QR shows as an image, so the wait matches its content description instead of text.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("Health card QR").fetchSemanticsNodes().isNotEmpty()
        }
        refreshFailsWithRetry()
    }

    @Test
    fun teleconsultOpensTheJoinAddressInTheBrowser() {
        logIn()
        compose.onNodeWithText("Teleconsult").performClick()
        compose.onNodeWithText("Join").assertIsNotEnabled()
        compose.onNodeWithText("Room code").performTextInput("RHU-42")
        compose.onNodeWithText("Join").performClick()
        // Robolectric records the started activity instead of opening a browser, so the intent's
        // action and address can be checked.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://demo.clinic.example/Teleconsult/PatientJoin?roomCode=RHU-42", intent.dataString)
    }

    @Test
    fun settingsSaveMovesEveryCallResetRestoresAndBackKeeps() {
        val other = CitizenStubServer()
        compose.onNodeWithContentDescription("Server address").performClick()
        compose.onNodeWithText("API base URL").performTextClearance()
        // Typed without its trailing slash; the Server line then shows the stub's address with
        // one, since AppConfig adds it.
        compose.onNodeWithText("API base URL").performTextInput(other.url.trimEnd('/'))
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Server: ${other.url}").assertIsDisplayed()
        logIn()
        // The token is the other server's, so login and record both went there.
        assertTrue(endTokenAtServer(other).isSuccess)

        compose.onNodeWithContentDescription("Server address").performClick()
        compose.onNodeWithText(other.url).assertIsDisplayed()
        compose.onNodeWithText("Web base URL").performTextClearance()
        // Settings reopen with the saved address. Back after clearing the web field discards that
        // edit, so the web base still holds its default, and Reset to default then brings the API
        // address back to its default as well.
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithContentDescription("Server address").performClick()
        compose.onNodeWithText("https://demo.clinic.example/").assertIsDisplayed()
        compose.onNodeWithText("Reset to default").performClick()
        compose.onNodeWithContentDescription("Server address").performClick()
        compose.onNodeWithText("https://api.clinic.example/").assertIsDisplayed()
        other.stop()
    }

    @Test
    fun logOutCancelKeepsTheSessionAndYesEndsIt() {
        logIn()
        compose.onNodeWithText("QR").performClick()
        val session = app.sessionStore.load()!!
        compose.onNodeWithContentDescription("Log out").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Cancel closes the dialog without touching the stored session.
        assertNotNull(app.sessionStore.load())

        compose.onNodeWithContentDescription("Log out").performClick()
        compose.onNodeWithText("Yes").performClick()
        waitFor("Citizen code")
        assertNull(app.sessionStore.load())
        // The old token no longer works at the server, which shows that logout reached the server
        // and did not only clear local storage.
        assertTrue(runBlocking { app.citizenApi.getRecord(session.citizenId, session.token) }.isFailure)
        // Logging in again afterwards checks that the login screen still works after a logout.
        logIn()
    }
}

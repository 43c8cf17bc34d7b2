/*
 * Runs CitizenApi against a MockWebServer that answers queued responses in order. The tests check
 * how failures become ApiException messages and how logout treats a 401.
 */
package ph.prinetix.emrcare.patient

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ph.prinetix.emrcare.patient.data.ApiException
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.CitizenApi

class CitizenApiTest {
    private val server = MockWebServer()
    private val api = CitizenApi(AppConfig(server.url("/").toString(), "https://web.example/"))

    @After
    fun stop() = server.shutdown()

    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Queues one reply and returns the failure from a record call, so each assertion sees the
     * error for its own reply.
     */
    private fun recordError(code: Int, body: String) = runBlocking {
        answer(code, body)
        api.getRecord(7, "token").exceptionOrNull() as ApiException
    }

    @Test
    fun errorTextComesFromTheErrorFieldThenTheRawBodyThenTheStatus() {
        assertEquals("Wrong PIN", recordError(401, """{"error":"Wrong PIN"}""").message)
        assertEquals("Service down", recordError(503, "Service down").message)
        val blank = recordError(500, "")
        assertEquals("HTTP 500", blank.message)
        assertEquals(500, blank.statusCode)
        // takeRequest hands back recorded requests oldest first, so this checks the first call's
        // path and the next line checks the second call's token header.
        assertEquals("/api/citizen/7/record", server.takeRequest().path)
        assertEquals("token", server.takeRequest().getHeader(CitizenApi.TOKEN_HEADER))
    }

    @Test
    fun logoutTakes401AsDoneButNotOtherErrors() = runBlocking {
        answer(401)
        // A 401 on logout counts as success, while other statuses still fail with the body as the
        // message.
        assertTrue(api.logout(7, "token").isSuccess)
        answer(500, "boom")
        assertEquals("boom", api.logout(7, "token").exceptionOrNull()?.message)
    }
}

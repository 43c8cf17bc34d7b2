/*
 * Wraps a citizen-facing HTTP API over OkHttp: login posts a citizen code and PIN as JSON, and the
 * other calls send a token in the X-Citizen-Token header to log out, fetch a record, list
 * advisories or download a QR image. Each public method runs its blocking call on the IO
 * dispatcher inside runCatching, so failures come back as a failed Result rather than being
 * thrown. Non-success responses become ApiException with the status code and a message. JSON
 * decoding goes through one shared Json instance.
 */
package ph.prinetix.emrcare.patient.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CitizenApi(private val config: AppConfig) {

    /**
     * Unknown keys are ignored, so extra server fields do not break decoding of the response
     * classes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * One client is shared by every call, so its connection pool and these timeouts apply to all
     * requests.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun login(citizenCode: String, pin: String): Result<LoginResponse> = withContext(Dispatchers.IO) {
        val bodyJson = buildString {
            append('{')
            // Encoding a String yields a quoted, escaped JSON literal, so a pin of ab"c becomes
            // "ab\"c" and the body stays valid JSON.
            append("\"citizenCode\":").append(json.encodeToString(citizenCode)).append(',')
            append("\"pin\":").append(json.encodeToString(pin))
            append('}')
        }
        // The base URL is joined by plain concatenation, so it must end with a slash for the path
        // to attach correctly.
        val req = Request.Builder()
            .url(config.apiBaseUrl + "api/citizen/login")
            .post(bodyJson.toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read once before this check because the stream cannot be reread. For
                // {"error":"Invalid PIN"} with 401 the message is Invalid PIN, a non-JSON body is
                // used as is, and an empty body gives "HTTP 401".
                if (!resp.isSuccessful) {
                    val msg = runCatching { json.decodeFromString<ApiErrorBody>(body).error }.getOrNull()
                        ?: body.ifBlank { "HTTP ${resp.code}" }
                    throw ApiException(resp.code, msg)
                }
                json.decodeFromString<LoginResponse>(body)
            }
        }
    }

    suspend fun logout(citizenId: Int, token: String): Result<Unit> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(config.apiBaseUrl + "api/citizen/$citizenId/logout")
            .post(ByteArray(0).toRequestBody(null))
            .header(TOKEN_HEADER, token)
            .header("Accept", "application/json")
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                // A 401 response is also accepted as a completed logout.
                if (resp.isSuccessful || resp.code == 401) Unit
                else throw ApiException(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    suspend fun getRecord(citizenId: Int, token: String): Result<CitizenRecord> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(config.apiBaseUrl + "api/citizen/$citizenId/record")
            .get()
            .header(TOKEN_HEADER, token)
            .header("Accept", "application/json")
            .build()
        // This is called inside withContext, so the blocking execute stays on the IO dispatcher.
        executeJson(req)
    }

    suspend fun getAdvisories(citizenId: Int, token: String): Result<List<AdvisoryItem>> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(config.apiBaseUrl + "api/citizen/$citizenId/advisories")
            .get()
            .header(TOKEN_HEADER, token)
            .header("Accept", "application/json")
            .build()
        executeJson(req)
    }

    suspend fun getQrPng(citizenId: Int, token: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(config.apiBaseUrl + "api/citizen/$citizenId/qr.png")
            .get()
            .header(TOKEN_HEADER, token)
            .header("Accept", "image/png")
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (!resp.isSuccessful) {
                    throw ApiException(resp.code, bytes.decodeToString())
                }
                bytes
            }
        }
    }

    /**
     * Reified T lets decodeFromString pick the serializer at each call site, which requires the
     * function to be inline.
     */
    private inline fun <reified T> executeJson(req: Request): Result<T> = runCatching {
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { json.decodeFromString<ApiErrorBody>(body).error }.getOrNull()
                    ?: body.ifBlank { "HTTP ${resp.code}" }
                throw ApiException(resp.code, msg)
            }
            json.decodeFromString<T>(body)
        }
    }

    companion object {
        /**
         * Sent on every call except login.
         */
        const val TOKEN_HEADER = "X-Citizen-Token"
    }
}

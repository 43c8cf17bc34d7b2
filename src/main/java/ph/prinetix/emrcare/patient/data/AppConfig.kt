/*
 * Resolves the API and web base URLs from private shared preferences, falling back to fixed
 * defaults, and makes each end in a trailing slash. saveOverrides writes the values that
 * fromBuildConfig later reads.
 */
package ph.prinetix.emrcare.patient.data

import android.content.Context

data class AppConfig(
    val apiBaseUrl: String,
    val webBaseUrl: String
) {
    fun patientJoinUrl(roomCode: String): String =
        "${webBaseUrl.trimEnd('/')}/Teleconsult/PatientJoin?roomCode=${roomCode.trim()}"

    companion object {
        private const val PREFS = "emrcare_config"
        private const val KEY_API = "api_base_url"
        private const val KEY_WEB = "web_base_url"

        fun fromBuildConfig(context: Context): AppConfig {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A blank stored value counts as unset and falls back to the default.
            val api = prefs.getString(KEY_API, null)?.takeIf { it.isNotBlank() }
                ?: "https://api.clinic.example/"
            val web = prefs.getString(KEY_WEB, null)?.takeIf { it.isNotBlank() }
                ?: "https://demo.clinic.example/"
            return AppConfig(
                apiBaseUrl = api.normalizeBase(),
                webBaseUrl = web.normalizeBase()
            )
        }

        // A blank or null value clears the stored override.
        fun saveOverrides(context: Context, apiBaseUrl: String?, webBaseUrl: String?) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .apply {
                    if (apiBaseUrl.isNullOrBlank()) remove(KEY_API) else putString(KEY_API, apiBaseUrl.normalizeBase())
                    if (webBaseUrl.isNullOrBlank()) remove(KEY_WEB) else putString(KEY_WEB, webBaseUrl.normalizeBase())
                }
                .apply()
        }

        private fun String.normalizeBase(): String =
            trim().let { if (it.endsWith("/")) it else "$it/" }
    }
}

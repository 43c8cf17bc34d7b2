/*
 * Session with the same fields as LoginResponse, but not serializable; expiresAt has no default,
 * so callers must pass it.
 */
package ph.prinetix.emrcare.patient.data

data class Session(
    val citizenId: Int,
    val token: String,
    val fullName: String,
    val expiresAt: String?,
)

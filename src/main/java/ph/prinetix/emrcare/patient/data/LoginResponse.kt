/*
 * Serializable login reply; a missing expiresAt field decodes to null through its default.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val citizenId: Int,
    val token: String,
    val fullName: String,
    val expiresAt: String? = null,
)

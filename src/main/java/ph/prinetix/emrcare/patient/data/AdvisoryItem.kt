/*
 * Holds one advisory from JSON; absent fields decode as null.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class AdvisoryItem(
    val subject: String? = null,
    val body: String? = null,
    val sentAt: String? = null,
    val channel: String? = null,
)

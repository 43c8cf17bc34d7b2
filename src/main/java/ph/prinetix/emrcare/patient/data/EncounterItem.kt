/*
 * Serializable encounter summary in which every field is an optional nullable string defaulting to
 * null.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class EncounterItem(
    val encounterCode: String? = null,
    val startedAt: String? = null,
    val status: String? = null,
    val reason: String? = null
)

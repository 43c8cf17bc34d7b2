/*
 * Holds one vaccine dose for serialization, and its fields default to null, so input may omit any
 * of them.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class ImmunizationItem(
    val vaccine: String? = null,
    val administeredAt: String? = null,
    val doseNumber: Int? = null,
)

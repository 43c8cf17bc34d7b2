/*
 * Holds one lab test result for serialization, and all five fields default to null, so input may
 * omit any of them.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class LabItem(
    val orderNumber: String? = null,
    val test: String? = null,
    val resultValue: String? = null,
    val units: String? = null,
    val flag: String? = null,
)

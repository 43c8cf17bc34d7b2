/*
 * Serializable API error body whose error text defaults to null when absent.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: String? = null)

/*
 * Serializable prescription record; any absent field decodes to its default, which is null or an
 * empty items list.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

@Serializable
data class PrescriptionItem(
    val prescriptionNumber: String? = null,
    val issuedAt: String? = null,
    val prescriber: String? = null,
    val items: List<String> = emptyList(),
)

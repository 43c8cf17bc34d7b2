/*
 * Holds one citizen's health summary for kotlinx serialization. Missing clinical fields become
 * null, and the four recent-history lists become empty.
 */
package ph.prinetix.emrcare.patient.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; all other properties may be absent.
 */
@Serializable
data class CitizenRecord(
    val id: Int,
    val citizenCode: String? = null,
    val fullName: String? = null,
    val sex: String? = null,
    val age: Int? = null,
    val philHealthPinMasked: String? = null,
    val bloodType: String? = null,
    val knownAllergies: String? = null,
    val knownConditions: String? = null,
    val recentEncounters: List<EncounterItem> = emptyList(),
    val recentPrescriptions: List<PrescriptionItem> = emptyList(),
    val recentLabResults: List<LabItem> = emptyList(),
    val immunizations: List<ImmunizationItem> = emptyList(),
)

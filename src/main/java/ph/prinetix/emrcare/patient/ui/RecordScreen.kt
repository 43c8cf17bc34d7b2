/*
 * Shows a citizen's health record fetched through CitizenApi as a spinner, an error with a retry
 * button, or a scrolling list of sections. RecordScreen keeps the record, error text, loading flag
 * and a reload counter in remembered state. A LaunchedEffect keyed on the citizen id and that
 * counter runs the fetch and writes the outcome back, which recomposes the screen. Retry and
 * Refresh bump the counter to start the fetch again. SectionTitle, EmptyLine and InfoCard are
 * small shared renderers used by every list section.
 */
package ph.prinetix.emrcare.patient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.CitizenRecord
import ph.prinetix.emrcare.patient.data.Session

@Composable
fun RecordScreen(api: CitizenApi, session: Session) {
    var record by remember { mutableStateOf<CitizenRecord?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Incrementing this counter changes an effect key, which cancels any running fetch and starts
    // a new one; its value itself is never read.
    var reloadToken by remember { mutableIntStateOf(0) }

    // Keyed only on session.citizenId and reloadToken, so a change to session.token alone does not
    // trigger a refetch.
    LaunchedEffect(session.citizenId, reloadToken) {
        loading = true
        error = null
        val result = api.getRecord(session.citizenId, session.token)
        // Cleared before the result is inspected, so both branches leave loading false.
        loading = false
        result
            .onSuccess {
                record = it
            }
            .onFailure {
                // A failure drops any record already shown, so a failed Refresh falls back to the
                // full-screen error view instead of keeping the old data.
                error = it.message ?: "Failed to load record"
                record = null
            }
    }

    // The spinner replaces the screen only when no record exists yet; during a Refresh with a
    // record loaded, the list stays visible while loading is true.
    if (loading && record == null) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
        }
        return
    }

    if (error != null && record == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Delegated state cannot be smart-cast, so the null check above is repeated with !!.
            Text(error!!, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { reloadToken += 1 }) { Text("Retry") }
        }
        return
    }

    // If there is no record, no error and no load in progress, nothing is composed.
    val rec = record ?: return

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(rec.fullName ?: session.fullName, style = MaterialTheme.typography.headlineSmall)
            // Joins only the fields that are present; for example, code C1, null sex, age 40 and
            // no PIN give "Code C1 · Age 40".
            Text(
                listOfNotNull(
                    rec.citizenCode?.let { "Code $it" },
                    rec.sex,
                    rec.age?.let { "Age $it" },
                    rec.philHealthPinMasked?.let { "PhilHealth $it" }
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium
            )
            if (!rec.bloodType.isNullOrBlank()) {
                Text("Blood type: ${rec.bloodType}")
            }
            if (!rec.knownAllergies.isNullOrBlank()) {
                Text("Allergies: ${rec.knownAllergies}")
            }
            if (!rec.knownConditions.isNullOrBlank()) {
                Text("Conditions: ${rec.knownConditions}")
            }
            TextButton(onClick = { reloadToken += 1 }) { Text("Refresh") }
        }

        item { SectionTitle("Recent encounters") }
        // Each section shows a title item, then either one placeholder line or one card per entry.
        if (rec.recentEncounters.isEmpty()) item { EmptyLine() }
        items(rec.recentEncounters) { item ->
            InfoCard(
                item.encounterCode ?: "Encounter",
                listOfNotNull(
                    item.startedAt,
                    item.status,
                    item.reason
                )
            )
        }

        item { SectionTitle("Prescriptions") }
        if (rec.recentPrescriptions.isEmpty()) item { EmptyLine() }
        items(rec.recentPrescriptions) { item ->
            InfoCard(
                item.prescriptionNumber ?: "Rx",
                listOfNotNull(
                    item.issuedAt,
                    item.prescriber?.let { "By $it" },
                    item.items.takeIf { it.isNotEmpty() }?.joinToString(", ")
                )
            )
        }

        item { SectionTitle("Lab results") }
        if (rec.recentLabResults.isEmpty()) item { EmptyLine() }
        items(rec.recentLabResults) { item ->
            val value = listOfNotNull(item.resultValue, item.units, item.flag).joinToString(" ")
            InfoCard(
                item.test ?: item.orderNumber ?: "Lab",
                listOfNotNull(item.orderNumber, value.ifBlank { null })
            )
        }

        item { SectionTitle("Immunizations") }
        if (rec.immunizations.isEmpty()) item { EmptyLine() }
        items(rec.immunizations) { item ->
            InfoCard(
                item.vaccine ?: "Vaccine",
                listOfNotNull(item.administeredAt, item.doseNumber?.let { "Dose $it" })
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun EmptyLine() {
    Text("None on file.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
}

@Composable
private fun InfoCard(title: String, lines: List<String>) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // Each string becomes its own line under the title; an empty list shows only the
            // title.
            lines.forEach { line ->
                Text(line, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/*
 * Shows a citizen's advisories loaded through CitizenApi with the Session's citizen id and token,
 * and picks one of three views: a spinner, an error with Retry, or the list. AdvisoriesScreen owns
 * all load state. Retry and the header's Refresh share one integer counter, and bumping it
 * restarts the fetch. AdvisoryItemRow draws each item as a card.
 */
package ph.prinetix.emrcare.patient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ph.prinetix.emrcare.patient.data.AdvisoryItem
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.Session

@Composable
fun AdvisoriesScreen(
    api: CitizenApi,
    session: Session,
) {
    // Null means no successful load yet. This is kept apart from an empty list, which shows the
    // "no advisories" message instead of the spinner or error view.
    val items = remember { mutableStateOf<List<AdvisoryItem>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Only the change in this value matters, as a LaunchedEffect key. Each increment cancels any
    // running fetch and starts a new one.
    val retry = remember { mutableIntStateOf(0) }

    // Reloads whenever the citizen changes or retry is bumped
    LaunchedEffect(session.citizenId, retry.intValue) {
        loading.value = true
        // Clearing the old error first means a failed attempt's message does not linger once a
        // reload begins.
        error.value = null
        val result = api.getAdvisories(session.citizenId, session.token)
        loading.value = false
        result
            .onSuccess {
                items.value = it
            }
            .onFailure { err ->
                error.value = err.message ?: "Failed to load advisories"
                // Dropping the items makes the error branch below reachable, since it requires
                // items to be null. A failed refresh after a successful load therefore replaces
                // the list with the error view.
                items.value = null
            }
    }

    when {
        // The spinner shows only before any items exist. On a refresh after success, loading is
        // true but items is non-null, so the old list stays on screen while the new fetch runs.
        loading.value && items.value == null -> {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }
        }

        // This branch is reached after a failure, when loading is false, error is set and items is
        // null.
        error.value != null && items.value == null -> {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The `!!` cannot fail here because this branch's condition already checked that
                // error is non-null.
                Text(
                    text = error.value!!,
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onClick = { retry.intValue++ }) {
                    Text("Retry")
                }
            }
        }

        else -> {
            // `orEmpty()` turns a null items value into an empty list, so the list code never
            // handles null.
            val list = items.value.orEmpty()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header is added even when the list is empty, so Refresh stays reachable.
                item { AdvisoriesScreenHeader(retry) }

                if (list.isEmpty()) {
                    item {
                        Text(
                            text = "No advisories right now. Pull down or tap refresh to check again.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                items(list) { advisory ->
                    AdvisoryItemRow(advisory)
                }
            }
        }
    }
}

@Composable
fun AdvisoriesScreenHeader(retry: MutableIntState) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Advisories", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        // Bumps the same counter as Retry, which reruns the fetch.
        TextButton(onClick = { retry.intValue++ }) { Text("Refresh") }
    }
}

@Composable
fun AdvisoryItemRow(advisory: AdvisoryItem) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Absent fields are skipped rather than left as gaps.
            advisory.subject?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            advisory.body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // With sentAt "09:00" and channel "SMS", this gives "09:00 · SMS". With only one of
            // them, it gives that value alone. With neither, the string is empty and the line
            // below is skipped.
            val meta = listOfNotNull(advisory.sentAt, advisory.channel).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

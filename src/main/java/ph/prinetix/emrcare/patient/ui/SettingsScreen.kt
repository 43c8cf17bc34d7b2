/*
 * Compose screen for editing the API and web base URLs held in AppConfig, starting from the config
 * the caller passes in. Edits live only in local Compose state until a button is pressed. Save
 * passes both field texts to AppConfig.saveOverrides, and Reset passes null for both. Both then
 * rebuild the config with fromBuildConfig and hand it to onSaved, while Back only calls onBack.
 */
package ph.prinetix.emrcare.patient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ph.prinetix.emrcare.patient.data.AppConfig

@Composable
fun SettingsScreen(
    current: AppConfig,
    onSaved: (AppConfig) -> Unit,
    onBack: () -> Unit,
) {
    // Read during composition so the click lambdas below, which run outside composition, can use
    // it.
    val context = LocalContext.current
    // remember has no key, so if the caller later passes a different current, the fields keep
    // their text for as long as this screen stays in composition.
    var apiBaseUrl by remember { mutableStateOf(current.apiBaseUrl) }
    var webBaseUrl by remember { mutableStateOf(current.webBaseUrl) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Server URLs", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Only change these if your health unit gave you a different address. " +
                "It must start with https://.",
            style = MaterialTheme.typography.bodySmall,
        )

        OutlinedTextField(
            value = apiBaseUrl,
            onValueChange = { apiBaseUrl = it },
            label = { Text("API base URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = webBaseUrl,
            onValueChange = { webBaseUrl = it },
            label = { Text("Web base URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Button(
            onClick = {
                AppConfig.saveOverrides(context, apiBaseUrl, webBaseUrl)
                onSaved(AppConfig.fromBuildConfig(context))
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save")
        }

        TextButton(
            onClick = {
                AppConfig.saveOverrides(context, null, null)
                onSaved(AppConfig.fromBuildConfig(context))
            },
        ) {
            Text("Reset to default")
        }

        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onBack) { Text("Back") }
    }
}

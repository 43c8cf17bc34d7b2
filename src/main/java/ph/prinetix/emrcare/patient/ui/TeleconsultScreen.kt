/*
 * Lets the patient type a room code and opens the join address that AppConfig.patientJoinUrl
 * builds from it, leaving the call itself to the browser. Nothing here talks to the API or needs a
 * session; the only state is the typed code.
 */
package ph.prinetix.emrcare.patient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import ph.prinetix.emrcare.patient.data.AppConfig

@Composable
fun TeleconsultScreen(config: AppConfig) {
    // Opens the join address in the device's browser (an ACTION_VIEW intent).
    val uriHandler = LocalUriHandler.current
    // Starts empty on each entry into composition, so switching to another tab and back clears it.
    var roomCode by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Teleconsult", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Enter the room code that your health unit gave you. The consult opens in your browser.",
            style = MaterialTheme.typography.bodySmall,
        )

        OutlinedTextField(
            value = roomCode,
            onValueChange = { roomCode = it },
            label = { Text("Room code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Join stays disabled until the code has a non-space character. The code is passed
        // untrimmed, and JobsTest expects it to appear as the roomCode query value of the opened
        // address.
        Button(
            onClick = { uriHandler.openUri(config.patientJoinUrl(roomCode)) },
            enabled = roomCode.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Join")
        }
    }
}

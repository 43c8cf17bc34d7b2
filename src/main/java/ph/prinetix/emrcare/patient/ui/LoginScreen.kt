/*
 * Collects a citizen code and PIN and sends them through CitizenApi.login. On success it turns the
 * response into a Session, hands it first to SessionStore and then to onLoggedIn, and leaves the
 * choice of the next screen to the parent. While a request is in flight, loading disables the
 * button and swaps its label for a spinner. Any failure message is kept in error and shown above
 * the button until the next attempt clears it. The settings gear only calls onOpenSettings.
 */
package ph.prinetix.emrcare.patient.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ph.prinetix.emrcare.patient.R
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.Session
import ph.prinetix.emrcare.patient.data.SessionStore

@Composable
fun LoginScreen(
    api: CitizenApi,
    store: SessionStore,
    config: AppConfig,
    onLoggedIn: (Session) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Field contents live in remembered state, so they survive recomposition but start empty each
    // time this screen re-enters composition.
    var citizenCode by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.server_address))
            }
        }
        // Shows the API base the client was built for. AppStartTest matches this exact text, so
        // changing the wording breaks that test.
        Text("Server: ${config.apiBaseUrl}", style = MaterialTheme.typography.bodySmall)

        OutlinedTextField(
            value = citizenCode,
            onValueChange = { citizenCode = it },
            label = { Text("Citizen code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The session is saved before it is handed on, so a new MainActivity restores it.
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // Only the code is trimmed; the PIN is sent exactly as typed, so a stray space
                    // becomes part of the PIN.
                    api.login(citizenCode.trim(), pin)
                        .onSuccess {
                            // Copies the four fields the app keeps from the login response.
                            // RulesTest shows that the store drops a session with a negative id or
                            // a blank token or name, so such a response would not be restored
                            // after a restart.
                            val session = Session(it.citizenId, it.token, it.fullName, it.expiresAt)
                            store.save(session)
                            onLoggedIn(session)
                        }
                        .onFailure { error = it.message ?: "Login failed" }
                    // Runs after either branch, so the button comes back whether the login worked
                    // or not.
                    loading = false
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Log in")
        }
    }
}

/*
 * Chooses which screen the patient app shows and keeps the login state, the server settings and
 * the selected tab in remembered Compose state. The checks run in a fixed order: settings first,
 * then login when there is no session, then the tabbed main screen. Saving settings rebuilds the
 * API client and passes the new config up to the caller. Logging out goes through a confirm dialog
 * whose coroutine ends the server session, clears the stored one and returns to the login screen.
 */
package ph.prinetix.emrcare.patient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.Session
import ph.prinetix.emrcare.patient.data.SessionStore
import ph.prinetix.emrcare.patient.ui.AdvisoriesScreen
import ph.prinetix.emrcare.patient.ui.LoginScreen
import ph.prinetix.emrcare.patient.ui.QrScreen
import ph.prinetix.emrcare.patient.ui.RecordScreen
import ph.prinetix.emrcare.patient.ui.SettingsScreen
import ph.prinetix.emrcare.patient.ui.TeleconsultScreen

/**
 * Top-level navigation:
 *   login -> [Record | Advisories | QR | Teleconsult tabs] + settings gear
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmrCareRoot(
    store: SessionStore,
    api: CitizenApi,
    config: AppConfig,
    onConfigChange: (AppConfig) -> Unit,
) {
    // The stored session is read once, on first composition; a null value here is what sends the
    // user to the login screen below.
    var session by remember { mutableStateOf(store.load()) }
    // Both cfg and apiRef start from the parameters but are then owned locally, because remember
    // ignores later changes to config or api passed in by the caller.
    var cfg by remember { mutableStateOf(config) }
    var apiRef by remember { mutableStateOf(api) }
    var showSettings by remember { mutableStateOf(false) }
    // Tab starts at Record, and logout resets it to Record so the next login opens the same tab.
    var tab by remember { mutableStateOf(Tab.Record) }
    var confirmLogout by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Settings is checked before the session so the gear opens it from both the login screen and
    // the main screen; the return that follows skips everything below, including the logout
    // dialog.
    if (showSettings) {
        // On save, a new CitizenApi is built from the saved config so later calls reach the new
        // server, and onConfigChange hands the config to the caller.
        SettingsScreen(
            current = cfg,
            onSaved = {
                cfg = it
                apiRef = CitizenApi(it)
                onConfigChange(it)
                showSettings = false
            },
            onBack = { showSettings = false },
        )
        return
    }

    // Copying the delegated session into a local val lets Kotlin smart-cast it to non-null for the
    // rest of the function, including inside the logout coroutine.
    val s = session
    if (s == null) {
        // onLoggedIn sets session, which recomposes this function and moves past this branch into
        // the Scaffold.
        LoginScreen(
            api = apiRef,
            store = store,
            config = cfg,
            onLoggedIn = { session = it },
            onOpenSettings = { showSettings = true },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium)
                        // A missing fullName falls back to the fixed label, and that label is also
                        // passed through maskName.
                        Text(maskName(s.fullName ?: "Portal Pasyente"), style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    IconButton(onClick = { showSettings = true }) {
                        // The gear icon's description reuses the server_address string because
                        // settings holds the server config.
                        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.server_address))
                    }
                    IconButton(onClick = { confirmLogout = true }) {
                        Icon(Icons.Default.Logout, contentDescription = stringResource(R.string.log_out))
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == Tab.Record,
                    onClick = { tab = Tab.Record },
                    icon = { Icon(Icons.Default.FolderShared, null) },
                    label = { Text(stringResource(R.string.tab_record)) },
                )
                NavigationBarItem(
                    selected = tab == Tab.Advisories,
                    onClick = { tab = Tab.Advisories },
                    icon = { Icon(Icons.Default.Campaign, null) },
                    label = { Text(stringResource(R.string.tab_advisories)) },
                )
                NavigationBarItem(
                    selected = tab == Tab.Qr,
                    onClick = { tab = Tab.Qr },
                    icon = { Icon(Icons.Default.QrCode, null) },
                    label = { Text(stringResource(R.string.tab_qr)) },
                )
                NavigationBarItem(
                    selected = tab == Tab.Teleconsult,
                    onClick = { tab = Tab.Teleconsult },
                    icon = { Icon(Icons.Default.VideoCall, null) },
                    label = { Text(stringResource(R.string.tab_teleconsult)) },
                )
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // The record, advisory and QR tabs get the current apiRef and session, while
            // Teleconsult only needs cfg.
            when (tab) {
                Tab.Record -> RecordScreen(apiRef, s)
                Tab.Advisories -> AdvisoriesScreen(apiRef, s)
                Tab.Qr -> QrScreen(apiRef, s)
                Tab.Teleconsult -> TeleconsultScreen(cfg)
            }
        }
    }

    // The dialog is composed after the Scaffold so it draws over it, and it is reachable only
    // while a session exists.
    if (confirmLogout) {
        // The confirm button clears confirmLogout before launching the coroutine, so the dialog
        // closes at once while logout runs.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.log_out)) },
            text = { Text(stringResource(R.string.confirm_logout)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        scope.launch {
                            // Steps run in order: the server logout, then clearing the stored
                            // session, then setting session to null, which recomposes into the
                            // login screen.
                            apiRef.logout(s.citizenId, s.token)
                            store.clear()
                            session = null
                            tab = Tab.Record
                        }
                    },
                ) { Text(stringResource(R.string.yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Masks a name for the top bar: each word keeps its first letter and the rest turn to "*", so
 * "Juan Dela Cruz" reads "J*** D*** C***".
 */
fun maskName(name: String): String =
    name.trim().split(Regex("\\s+")).joinToString(" ") { it.take(1) + "*".repeat((it.length - 1).coerceAtLeast(0)) }

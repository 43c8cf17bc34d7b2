/*
 * Hosts the whole Compose UI in one activity, giving it the store, API client and config held by
 * the application object.
 */
package ph.prinetix.emrcare.patient

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.ui.theme.EmrCareTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as EmrCareApp
        setContent {
            EmrCareTheme {
                EmrCareRoot(
                    store = app.sessionStore,
                    api = app.citizenApi,
                    config = app.appConfig,
                    onConfigChange = { cfg ->
                        app.appConfig = cfg
                        app.citizenApi = CitizenApi(cfg)
                    },
                )
            }
        }
    }
}

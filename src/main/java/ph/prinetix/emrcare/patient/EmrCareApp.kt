/*
 * Creates the shared config, session store and API client once at process start; the client is
 * built from the config, so order matters.
 */
package ph.prinetix.emrcare.patient

import android.app.Application
import ph.prinetix.emrcare.patient.data.AppConfig
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.SessionStore

class EmrCareApp : Application() {
    lateinit var appConfig: AppConfig
    lateinit var sessionStore: SessionStore
        /**
         * Other classes may read the store but not replace it.
         */
        private set
    lateinit var citizenApi: CitizenApi

    override fun onCreate() {
        super.onCreate()
        appConfig = AppConfig.fromBuildConfig(this)
        sessionStore = SessionStore(this)
        citizenApi = CitizenApi(appConfig)
    }
}

package ph.prinetix.emrcare.patient

import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.CitizenStubServer

/** The stubs/ server, started once in this JVM on a free loopback port. */
val stub by lazy { CitizenStubServer() }

/**
 * The host's part before the app starts: writes the app's server setting (the emrcare_config
 * preferences that AppConfig reads in EmrCareApp.onCreate) into the app's data directory, as a
 * device would hold it. Needs @LazyApplication(ON), so that the app is created after this.
 */
class ServerSetting(private val apiBaseUrl: () -> String) : ExternalResource() {
    override fun before() {
        val prefs = RuntimeEnvironment.getTempDirectory()
            .createIfNotExists("ph.prinetix.emrcare.patient-dataDir").resolve("shared_prefs")
        Files.createDirectories(prefs)
        Files.writeString(
            prefs.resolve("emrcare_config.xml"),
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n" +
                "<map><string name=\"api_base_url\">${apiBaseUrl()}</string></map>\n",
        )
    }
}

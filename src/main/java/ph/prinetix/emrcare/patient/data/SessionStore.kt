/*
 * Keeps one login session in an encrypted preferences file or, when that file cannot be opened, in
 * a field that lasts only as long as this object. Each of load, save and clear picks its backend
 * by whether prefs is null, so one instance never mixes the two stores.
 */
package ph.prinetix.emrcare.patient.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    // Null when the keystore is unavailable: the session is then kept in memory only, so the
    // bearer token is never written to storage unencrypted.
    private val prefs: SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "emrcare_citizen_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        null
    }
    private var memory: Session? = null

    fun load(): Session? {
        val prefs = prefs ?: return memory
        val id = prefs.getInt(KEY_ID, -1)
        val token = prefs.getString(KEY_TOKEN, null)
        val name = prefs.getString(KEY_NAME, null)
        // A missing or negative id, or a blank token or name, counts as no session even when other
        // keys are present; expiresAt is optional and may come back null.
        if (id < 0 || token.isNullOrBlank() || name.isNullOrBlank()) return null
        return Session(
            citizenId = id,
            token = token,
            fullName = name,
            expiresAt = prefs.getString(KEY_EXPIRES, null),
        )
    }

    fun save(session: Session) {
        // Without encryption, saving only replaces the in-memory copy, so the session is gone once
        // this object is discarded.
        val prefs = prefs ?: run { memory = session; return }
        // apply updates the preferences' in-memory view at once and writes to disk in the
        // background, so a load straight after save already sees the new values.
        prefs.edit()
            .putInt(KEY_ID, session.citizenId)
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_NAME, session.fullName)
            .putString(KEY_EXPIRES, session.expiresAt)
            .apply()
    }

    /**
     * Empties the encrypted file, or the session kept in memory, so load returns null afterwards.
     */
    fun clear() {
        memory = null
        prefs?.edit()?.clear()?.apply()
    }

    companion object {
        private const val KEY_ID = "citizen_id"
        private const val KEY_TOKEN = "token"
        private const val KEY_NAME = "full_name"
        private const val KEY_EXPIRES = "expires_at"
    }
}

/*
 * Shows a health card screen with the citizen's name and a QR image fetched as PNG bytes using the
 * session token. A LaunchedEffect keyed on the citizen id and a retry counter runs the fetch, and
 * Retry or Refresh restarts it by bumping that counter. Four remembered states decide whether the
 * column shows a spinner, an error with Retry, or the decoded image.
 */
package ph.prinetix.emrcare.patient.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import ph.prinetix.emrcare.patient.data.CitizenApi
import ph.prinetix.emrcare.patient.data.Session

@Composable
fun QrScreen(api: CitizenApi, session: Session) {
    var png by remember { mutableStateOf<ByteArray?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Only used as an effect key; its value matters only in that it changes.
    var retry by remember { mutableIntStateOf(0) }

    // Reloads the QR image whenever the citizen changes or a retry is requested
    LaunchedEffect(session.citizenId, retry) {
        loading = true
        error = null
        // png is not cleared before the call, so during a refresh the previous image stays on
        // screen until the new result arrives.
        val result = api.getQrPng(session.citizenId, session.token)
        loading = false
        result
            .onSuccess { png = it }
            .onFailure { error = it.message ?: "Failed to load QR"; png = null }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Health card", style = MaterialTheme.typography.headlineSmall)
        Text(session.fullName, modifier = Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyLarge)
        // The spinner shows only when there is no image yet; a refresh keeps the old image and
        // button visible instead.
        if (loading && png == null) CircularProgressIndicator()
        else if (error != null && png == null) {
            Text(error!!, color = MaterialTheme.colorScheme.error)
            // Changing retry restarts the effect, cancelling any fetch still running and starting
            // a new one.
            TextButton({ retry++ }) { Text("Retry") }
        } else if (png != null) {
            // Decoding happens once per new byte array rather than on every recomposition;
            // decodeByteArray returns null for bytes that are not a valid image, which the next
            // line handles.
            val bmp = remember(png) { BitmapFactory.decodeByteArray(png, 0, png!!.size) }
            if (bmp != null) Image(bmp.asImageBitmap(), "Health card QR", Modifier.size(260.dp))
            else Text("Could not decode QR image.", color = MaterialTheme.colorScheme.error)
            TextButton({ retry++ }) { Text("Refresh") }
        }
    }
}

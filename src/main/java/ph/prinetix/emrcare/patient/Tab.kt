/*
 * Defines four app sections, each pairing a display label with a Material icon.
 */
package ph.prinetix.emrcare.patient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Record("Record", Icons.Default.Description),
    Advisories("Advisories", Icons.AutoMirrored.Filled.List),
    /**
     * The label differs from the constant name, so use label for display text.
     */
    Qr("QR", Icons.Default.QrCode2),
    Teleconsult("Teleconsult", Icons.Default.Videocam),
}

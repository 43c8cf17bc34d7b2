/*
 * Wraps content in a Material 3 theme with one fixed light color scheme of greens and near-neutral
 * surfaces, which composables then read through MaterialTheme.colorScheme.
 */
package ph.prinetix.emrcare.patient.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF0B6E4F)
private val GreenDark = Color(0xFF084C37)
private val Surface = Color(0xFFF4F7F5)
private val OnSurface = Color(0xFF1B2420)

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val Scheme = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3EDE3),
    onPrimaryContainer = GreenDark,
    secondary = GreenDark,
    onSecondary = Color.White,
    background = Surface,
    onBackground = OnSurface,
    surface = Color.White,
    onSurface = OnSurface,
    error = Color(0xFFB3261E),
)

@Composable
fun EmrCareTheme(content: @Composable () -> Unit) {
    // Every call gets the same Scheme, whatever the system dark-mode setting.
    MaterialTheme(colorScheme = Scheme, content = content)
}

/*
 * Builds one fixed dark Material 3 color scheme of teal accents on a near-black background and
 * wraps content in it. No light scheme is defined.
 */
package com.ixvirel.scanner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF14B8A6)
private val TealDark = Color(0xFF0F766E)
private val Ink = Color(0xFF0B1220)
private val Mist = Color(0xFFE2E8F0)
private val Danger = Color(0xFFEF4444)
private val Success = Color(0xFF22C55E)

private val DarkColors = darkColorScheme(
    primary = Teal,
    onPrimary = Ink,
    secondary = TealDark,
    tertiary = Success,
    background = Ink,
    onBackground = Mist,
    surface = Color(0xFF111827),
    onSurface = Mist,
    error = Danger,
)

@Composable
fun StamperTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content,
    )
}

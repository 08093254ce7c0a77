/*
 * Builds a light and a dark Material 3 color scheme from the shared palette and wraps the given
 * content in MaterialTheme with whichever one applies. The dark scheme reuses the same colors,
 * with background and surface swapped against their On* partners, so dark screens take the light
 * text colors and the reverse.
 */
package com.zalritro.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColorScheme: ColorScheme =
  darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    secondary = Secondary,
    onSecondary = OnSecondary,
    background = OnBackground,
    onBackground = Background,
    surface = OnSurfaceColor,
    onSurface = SurfaceColor,
  )

private val LightColorScheme: ColorScheme =
  lightColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    secondary = Secondary,
    onSecondary = OnSecondary,
    background = Background,
    onBackground = OnBackground,
    surface = SurfaceColor,
    onSurface = OnSurfaceColor,
  )

@Composable
fun Old6Theme(
  useDarkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  // Defaults to the system setting, but a caller can force either scheme by passing useDarkTheme
  // explicitly.
  val colorScheme: ColorScheme =
    if (useDarkTheme) DarkColorScheme else LightColorScheme

  MaterialTheme(
    colorScheme = colorScheme,
    typography = Typography,
    content = content,
  )
}

/*
 * Fixed brand palette of Compose colors; each On* value is the content color for its paired base,
 * and the theme maps these into Material color schemes.
 */
package com.zalritro.android.ui.theme

import androidx.compose.ui.graphics.Color

val Primary: Color = Color(0xFF00305A)
val OnPrimary: Color = Color(0xFFFFFFFF)
val Secondary: Color = Color(0xFF0EA5E9)
val OnSecondary: Color = Color(0xFF00233F)
val Background: Color = Color(0xFFF7FAFC)
val OnBackground: Color = Color(0xFF0F172A)
val SurfaceColor: Color = Color(0xFFFFFFFF)
val OnSurfaceColor: Color = Color(0xFF1F2937)
val Accent: Color = Color(0xFFFBBF24)
val AccentContainer: Color = Color(0xFFFFF3C4)

/*
 * Builds the app's dark Material 3 theme from the shared colour constants and the bundled
 * Montserrat fonts, and exposes it as ArchipelagoTheme for screens to wrap their content in. The
 * colour scheme maps the palette onto Material roles. The typography takes each of the fifteen
 * default Material text styles and copies it with only the font family swapped, so sizes, weights
 * and line heights stay those of Material's defaults. Both values are built once and handed to
 * MaterialTheme on every call.
 */
package com.ralvetix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.ralvetix.app.R

/**
 * Only the Medium, SemiBold, Bold and ExtraBold weights are bundled, so a style asking for another
 * weight is matched to one of these four by Compose's font matching.
 */
private val Montserrat = FontFamily(
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_bold, FontWeight.Bold),
    Font(R.font.montserrat_extrabold, FontWeight.ExtraBold),
)

/**
 * Roles not named here keep the values of Material's default dark scheme.
 */
private val ArchipelagoColors = darkColorScheme(
    primary = BitcoinOrange,
    onPrimary = SurfaceBlack,
    primaryContainer = BitcoinOrangeDark,
    onPrimaryContainer = TextPrimary,
    secondary = BitcoinOrangeLight,
    onSecondary = SurfaceBlack,
    background = SurfaceBlack,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceCard,
    onSurfaceVariant = TextSecondary,
    surfaceContainer = SurfaceCard,
    surfaceContainerHigh = SurfaceCardHover,
    surfaceContainerHighest = SurfaceElevated,
    outline = BorderDefault,
    outlineVariant = BorderSubtle,
    error = ErrorRed,
)

private fun TextStyle.montserrat() = copy(fontFamily = Montserrat)

/**
 * run reads each stock style from a default Typography, so bodyLarge, for example, keeps its size
 * and weight and only its font family changes.
 */
private val ArchipelagoTypography = Typography().run {
    Typography(
        displayLarge = displayLarge.montserrat(), displayMedium = displayMedium.montserrat(),
        displaySmall = displaySmall.montserrat(), headlineLarge = headlineLarge.montserrat(),
        headlineMedium = headlineMedium.montserrat(), headlineSmall = headlineSmall.montserrat(),
        titleLarge = titleLarge.montserrat(), titleMedium = titleMedium.montserrat(),
        titleSmall = titleSmall.montserrat(), bodyLarge = bodyLarge.montserrat(),
        bodyMedium = bodyMedium.montserrat(), bodySmall = bodySmall.montserrat(),
        labelLarge = labelLarge.montserrat(), labelMedium = labelMedium.montserrat(),
        labelSmall = labelSmall.montserrat(),
    )
}

/** The app's dark Material theme: black surfaces, BitcoinOrange accents, Montserrat text. */
@Composable
fun ArchipelagoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ArchipelagoColors, typography = ArchipelagoTypography, content = content)
}

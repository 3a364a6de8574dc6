package net.welvilin.vpn.ng.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import net.welvilin.vpn.ng.R

/**
 * The app's Material 3 theme. Brand colors come from R.color.welvilin*; every other role keeps
 * the Material default of the light or dark scheme, chosen by the system setting.
 */
@Composable
fun WelvilinVPNTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val brand = colorResource(R.color.welvilin)
    val brandDark = colorResource(R.color.welvilin_dark)
    val brandLight = colorResource(R.color.welvilin_light)
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = brandLight,
            onPrimary = brandDark,
            primaryContainer = brandDark,
            onPrimaryContainer = brandLight,
        )
    } else {
        lightColorScheme(
            primary = brand,
            onPrimary = Color.White,
            primaryContainer = brandLight,
            onPrimaryContainer = brandDark,
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/**
 * Each lambda is stored once on this object, so every caller passes the same instance instead of
 * building a new one.
 */
internal object UiSignUpScreenComposables {
    val lambda1: @Composable (() -> Unit) =
        UiSignUpScreenLambda1

    val lambda2: @Composable (() -> Unit) =
        UiSignUpScreenLambda2

    val lambda3: @Composable (() -> Unit) =
        UiSignUpScreenLambda3

    val lambda4: @Composable (RowScope.() -> Unit) =
        UiSignUpScreenLambda4

    val lambda5: @Composable (RowScope.() -> Unit) =
        UiSignUpScreenLambda5

    val lambda6: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.diagnostics_copy_pending))
    }
}

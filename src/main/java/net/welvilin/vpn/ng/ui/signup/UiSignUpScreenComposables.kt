/*
 * Holds composable lambdas as single stored values, so the sign-up screen can pass the same
 * instances as slot content instead of building new ones on each recomposition.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiSignUpScreenComposables {
    val lambda1: @Composable (() -> Unit) =
        { SignUpBackIcon() }

    val lambda2: @Composable (() -> Unit) =
        { SignUpUsernameLabel() }

    val lambda3: @Composable (() -> Unit) =
        { SignUpEmailLabel() }

    /**
     * The RowScope receiver matches the content slot of TextButton, which SignUpLinkButtons fills
     * with lambda4 and lambda5.
     */
    val lambda4: @Composable (RowScope.() -> Unit) =
        { SignUpTermsOfServiceText() }

    val lambda5: @Composable (RowScope.() -> Unit) =
        { SignUpPrivacyPolicyText() }

    val lambda6: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(R.string.sign_up))
    }
}

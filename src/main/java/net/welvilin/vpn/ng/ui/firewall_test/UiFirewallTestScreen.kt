/*
 * Runs a firewall test and shows its progress. The screen composable starts the test once through
 * the view model and passes the published state string to a stateless content composable. That
 * composable turns the string into a title, a spinner while testing and a detail message on
 * failure.
 */
package net.welvilin.vpn.ng.ui.firewall_test

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiFirewallTestScreen(
    view: UiModelAppView = viewModel(),
    controller: NavHostController = rememberNavController(),
) {

    // Delegating with getValue re-reads the collected StateFlow value, so each new uiState
    // emission recomposes the screen with the latest firewallTestState.
    val uiState by view.uiState.collectAsState()

    // Keyed on Unit, the effect starts the test once when the screen enters composition, not on
    // every recomposition; it starts again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) {
        view.firewallTestStart()
    }

    UiFirewallTestContent(firewallTestState = uiState.firewallTestState)
}

@Composable
fun UiFirewallTestContent(
    firewallTestState: String,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the exact, case-sensitive strings "Testing", "Success" and "Failed" are recognised;
        // any other value, including an empty string, shows the unknown-status title with no
        // spinner or detail text.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 테스트 상태에 따른 제목 표시
            val statusText = when (firewallTestState) {
                "Testing" -> stringResource(R.string.checking_firewall_status)
                "Success" -> stringResource(R.string.firewall_test_completed_status)
                "Failed" -> stringResource(R.string.firewall_test_failed_status)
                else -> stringResource(R.string.unknown_status)
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.headlineMedium
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 테스트 중일 때 로딩 인디케이터 표시
            if (firewallTestState == "Testing") {
                CircularProgressIndicator()
            }

            // This spacer is always drawn, so with no spinner the failure message sits 16 + 16 =
            // 32dp below the title.
            Spacer(modifier = Modifier.height(16.dp))

            // 실패 시 상세 메시지 표시
            if (firewallTestState == "Failed") {
                Text(
                    text = stringResource(R.string.firewall_test_failed_detailed_message),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/*
 * Shows an automatic sign-in screen that starts sign-in on the view model once on entry and then
 * redraws from the view model's state. The autoLoginStatus string picks the heading, shows a
 * spinner only while it is "SigningIn", and adds an error line only when it is "Failed";
 * cancelling is passed back to the view model.
 */
package net.welvilin.vpn.ng.ui.signin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
fun UiSignInAutoScreen(
  view: UiModelAppView = viewModel(),
  controller: NavHostController = rememberNavController()
) {
  // collectAsState subscribes to the uiState flow, so each new state recomposes this screen and
  // every status check below reads the latest value.
  val state by view.uiState.collectAsState()

  // 로그인 프로세스 시작
  LaunchedEffect(Unit) {
    // Keying the effect on Unit runs sign-in once per entry into composition, not on each
    // recomposition triggered by state changes.
    view.signInAutoStart()
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .padding(16.dp),
    contentAlignment = Alignment.Center
  ) {
    Column(
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Statuses match as exact strings, so any other value, including "failed" in lower case,
      // shows the unknown-status text.
      Text(
        text = when (state.autoLoginStatus) {
          "Failed" -> stringResource(R.string.sign_in_failed_status)
          "Success" -> stringResource(R.string.sign_in_completed_status)
          "SigningIn" -> stringResource(R.string.signing_in_status)
          else -> stringResource(R.string.unknown_status)
        },
        style = MaterialTheme.typography.headlineMedium
      )

      Spacer(Modifier.height(16.dp))

      if (state.autoLoginStatus == "SigningIn") {
        CircularProgressIndicator()
      }

      Spacer(Modifier.height(16.dp))

      // The cancel button shows in every status, including Success and Failed.
      TextButton(
        content = { Text(text = stringResource(R.string.cancel)) },
        onClick = { view.cancelAutoSignIn() }
      )

      // 에러 메시지 표시
      if (state.autoLoginStatus == "Failed") {
        Text(
          text = stringResource(R.string.auto_sign_in_failed_message),
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}

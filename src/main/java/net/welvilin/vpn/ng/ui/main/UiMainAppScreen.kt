package net.welvilin.vpn.ng.ui.main

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Menu2
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.serverRoleTitleResource
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * 메인 화면용 앱 바(TopAppBar) 컴포넌트.
 *
 * 현재 화면 상태(`UiMainScreenRoute`)를 기반으로
 * 일관된 톱 앱 바 UI를 구성하며, 네비게이션 제어와 Drawer 동작을 처리합니다.
 *
 * @param viewModel UIModelAppView로부터 후보 스냅샷 등 상태를 참조합니다.
 * @param currentScreen 현재 내비게이션 목적지 또는 화면 유형입니다.
 * @param canNavigateBack 뒤로 가기 기능 활성화 여부를 나타냅니다.
 * @param navigateUp 뒤로 가기 명령 실행 시 호출되는 콜백입니다.
 * @param modifier TopAppBar에 적용할 선택적 Modifier입니다.
 * @param drawerState Drawer의 열림/닫힘 상태입니다.
 * @param navController 현재 백스택 항목의 인자를 읽기 위한 NavHostController입니다.
 *
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UiMainAppBar(
    viewModel: UiModelAppView,
    currentScreen: UiMainScreenRoute,
    canNavigateBack: Boolean,
    navigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    drawerState: DrawerState,
    navController: NavHostController
) {
    val mainScope = rememberCoroutineScope()
    val candidateSnapshot by viewModel.candidateSnapshot.collectAsState()

    val currentEntry by navController.currentBackStackEntryAsState()
    // On these screens the title depends on the candidate snapshot's node mode.
    val isSelectionScreen =
        currentScreen == UiMainScreenRoute.DashboardSnapshotNodeSelectionOne ||
            currentScreen == UiMainScreenRoute.ConnectionNode

    val titleRes =
        if (currentScreen == UiMainScreenRoute.Dashboard) {
            // The dashboard always shows the app name, whatever the snapshot holds.
            R.string.app_name
        } else if (isSelectionScreen && candidateSnapshot != null) {
            // A delegated property cannot be smart-cast, so the value is read again with !! after
            // the null check above.
            val nodeMode = candidateSnapshot!!.nodeMode
            serverRoleTitleResource(
                nodeMode,
                currentEntry?.arguments?.getString("isSecondary")?.toBoolean() ?: false
            )
        } else {
            // Selection screens use their own route title while no candidate snapshot is loaded
            // yet.
            currentScreen.title
        }

    TopAppBar(
        title = { Text(stringResource(titleRes)) },
        modifier = modifier,
        navigationIcon = {
            if (canNavigateBack) {
                IconButton(onClick = navigateUp) {
                    Icon(
                        imageVector = TablerIcons.ArrowLeft,
                        contentDescription = stringResource(R.string.back_navigation)
                    )
                }
            } else {
                // Opening the drawer is a suspend call, so it runs in the composition's scope.
                IconButton(onClick = {
                    mainScope.launch { drawerState.open() }
                }) {
                    Icon(
                        imageVector = TablerIcons.Menu2,
                        contentDescription = stringResource(R.string.open_drawer)
                    )
                }

            }
        }
    )
}

/**
 * 메인 앱 스캐폴드를 구성하는 Composable.
 *
 * 상단 앱바, 하단 바(대시보드 화면에서만), 스낵바 호스트, 콘텐츠 영역 등
 * 전체 레이아웃 구조를 정의합니다. IME 표시 여부에 따라 UI를 동적으로 조정합니다.
 *
 * @param viewModel UI 모델에서 파생된 앱 상태를 제공하는 뷰 모델입니다.
 * @param navController 현재 화면 내비게이션을 제어하기 위한 NavHostController입니다.
 * @param drawerState 사이드 드로어의 열림/닫힘 상태를 관리하는 객체입니다.
 * @param snackbarHostState 스낵바 메시지 표시 및 제어를 담당하는 객체입니다.
 *
 */
@Composable
fun UiMainAppScaffold(
    viewModel: UiModelAppView,
    navController: NavHostController,
    drawerState: DrawerState,
    snackbarHostState: SnackbarHostState,
) {

    val mainScope = rememberCoroutineScope()

    // 화면이 재개될 때마다 갱신을 시작하고, 일시 정지/해제 시 취소합니다.
    LifecycleResumeEffect(viewModel) {
        // Refresh runs only while the screen is resumed and is cancelled on pause or disposal, so
        // it does not keep running in the background. Changing viewModel restarts the effect.
        val refresh = mainScope.launch { refreshAccount(viewModel) }
        onPauseOrDispose {
            refresh.cancel()
        }
    }
    val backStackEntry by navController.currentBackStackEntryAsState()

    // Remembered so registered back handlers survive recomposition. The same map goes to the top
    // bar and, through LocalMainBackHandlers, to the content.
    val backHandlers = remember { mutableStateMapOf<LifecycleOwner, () -> Unit>() }

    // Route strings can carry query arguments, so only the part before "?" is matched against enum
    // names; "ConnectionNode?isSecondary=true" becomes "ConnectionNode". A null or unknown route
    // falls back to Dashboard.
    val currentRoute = backStackEntry?.destination?.route?.substringBefore("?")
    val currentScreen = UiMainScreenRoute.entries
        .find { it.name == currentRoute }
        ?: UiMainScreenRoute.Dashboard


    // True only on the listed input screens and only while the keyboard adds a bottom inset; other
    // screens always report false even with the keyboard open.
    val isImeVisible =
        currentScreen in setOf(
            UiMainScreenRoute.ConnectionSetup,
            UiMainScreenRoute.ConnectionApps,
            UiMainScreenRoute.DashboardSnapshotAppSelection,
            UiMainScreenRoute.ConnectionNode,
            UiMainScreenRoute.Nodes,
            UiMainScreenRoute.DashboardSnapshotNodeSelectionOne,
            UiMainScreenRoute.ConnectionDestination,
            UiMainScreenRoute.DashboardSnapshotNodeSelectionDestinationHint
        )
                && WindowInsets.ime.getBottom(LocalDensity.current) > 0

    Scaffold(
        topBar = {
            UiMainAppScaffoldAppBar(
                compactSearchOpen = isImeVisible,
                viewModel = viewModel,
                currentScreen = currentScreen,
                navController = navController,
                drawerState = drawerState,
                backHandlers = backHandlers
            )()
        },
        bottomBar = {
            if (currentScreen == UiMainScreenRoute.Dashboard) {
                // The bottom bar exists only on the dashboard. Other screens get no bottom inset
                // from it.
                Surface(
                    shadowElevation = 4.dp
                ) {
                    UiMainAppScaffoldFab(
                        viewModel,
                        snackbarHostState,
                        navController
                    )()
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        content = { innerPadding ->
            CompositionLocalProvider(LocalMainBackHandlers provides backHandlers) {
                UiMainAppNavHostContent(navController, innerPadding, viewModel, snackbarHostState)
            }
        }
    )
}

/**
 * UIMainAppScreen
 *
 * 애플리케이션의 메인 화면을 구성하는 루트 Composable 함수입니다.
 *
 * NavHostController를 외부에서 전달받을 수 있으며, 전달되지 않으면
 * rememberNavController()로 생성한 컨트롤러를 사용합니다.
 *
 * This is the root Composable function for the main screen.
 * A NavHostController may be provided externally; otherwise one is
 * created with rememberNavController().
 *
 * @param viewModel UIModel에서 파생된 app 상태를 제공하는 ViewModel입니다.
 * @param snackbarHostState 전역적으로 스낵바 메시지를 표시하고 제어하는 상태 객체입니다.
 * @param controller 메인 화면 네비게이션 그래프를 관리하는 NavHostController
 */
@Composable
fun UiMainAppScreen(
    viewModel: UiModelAppView,
    snackbarHostState: SnackbarHostState,
    controller: NavHostController = rememberNavController()
) {

    // Starts closed. The same state object goes to the drawer content and the scaffold, so either
    // side can open or close it.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    ModalNavigationDrawer(
        // 1. DrawerState 전달
        drawerState = drawerState,
        // 2. 서랍 내용 전달
        drawerContent = {
            UiMainAppDrawer(
                viewModel,
                controller,
                drawerState,
                snackbarHostState
            )
        },
        // 3. 화면 본체 전달
        content = {
            UiMainAppScaffold(viewModel, controller, drawerState, snackbarHostState)
        }
    )
}

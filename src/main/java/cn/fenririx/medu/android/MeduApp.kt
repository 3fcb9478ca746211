/*
 * Sets up the app's root. MeduApp creates the single MeduRootViewModel with its repository, then
 * wraps everything in a light Material theme and a full-screen surface that clears input focus on
 * outside taps. MeduAndroidApp reads that same view model without a factory and collects its
 * persisted state. It turns that state into a scaffold with a top bar, bottom tabs, the selected
 * tab's screen, snackbars for the view model's toasts, and the drawer and project editor overlays.
 * Small setters and an extension property wrap the MutableState holders for the top-level flags.
 */
package cn.fenririx.medu.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.fenririx.medu.android.data.MeduRepository
import cn.fenririx.medu.android.ui.MeduRootViewModel
import kotlinx.coroutines.flow.filterNotNull

/**
 * The activity's whole content. Creates the one MeduRootViewModel (over a MeduRepository on the
 * application context) in the activity's ViewModelStore, then runs the surface chain.
 */
@Composable
fun MeduApp() {
    // The application context outlives the activity, so the repository does not keep the activity
    // alive.
    val appContext = LocalContext.current.applicationContext
    // The return value is dropped; this call only makes sure the instance exists in the store. It
    // must run before MeduAndroidApp's factory-less viewModel() call so that call finds this
    // instance.
    viewModel<MeduRootViewModel>(
        factory = viewModelFactory { initializer { MeduRootViewModel(MeduRepository(appContext)) } }
    )
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AppBlue,
            secondary = AppAccent,
            background = AppBackground,
            surface = AppBackground,
            onBackground = PrimaryText,
            onSurface = PrimaryText,
            error = DangerRed,
        ),
    ) {
        MeduAppSurface()
    }
}

/** Clears the focused input and hides the keyboard. */
@Composable
internal fun rememberClearInputFocusAction(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on both values, so a new lambda is built only when the focus manager or keyboard
    // controller changes.
    return remember(focusManager, keyboard) {
        {
            focusManager.clearFocus()
            // The keyboard controller can be null; hiding is then skipped, but focus is still
            // cleared.
            keyboard?.hide()
        }
    }
}

/** Taps that no child consumes (i.e. outside buttons and inputs) run clearFocus. */
internal fun Modifier.clearFocusOnOutsideTap(clearFocus: () -> Unit): Modifier =
    pointerInput(clearFocus) { detectTapGestures(onTap = { clearFocus() }) }

/**
 * Reading the tab during composition subscribes the caller to tab changes.
 */
internal val MutableState<MainTab>.selectedTab: MainTab
    get() = value

internal fun setSelectedTab(state: MutableState<MainTab>, tab: MainTab) {
    state.value = tab
}

internal fun setShowCreateProject(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowProjectDrawer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Top bar (title, drawer button, create-project button), bottom tab bar, the selected tab's
 * screen, the project drawer and the project editor over it, and the view model's messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeduAndroidApp() {
    // The instance MeduApp created in the same ViewModelStore.
    val viewModel: MeduRootViewModel = viewModel()
    // Each new state from the view model recomposes this function and every screen below it.
    val appState by viewModel.appState.collectAsState()
    val language = appState.settings.appLanguage
    // Null when no project matches the selected id, including when that id is null; each screen
    // handles the null case itself.
    val selectedProject = appState.projects.firstOrNull { it.id == appState.selectedProjectId }
    val selectedTabState = remember(calculation = MeduAndroidAppSelectedTabInit)
    val showCreateProject = remember(calculation = MeduAndroidAppShowCreateProjectInit)
    // Plain remember, so the drawer closes when the activity is recreated.
    val showProjectDrawer = remember { mutableStateOf(false) }
    // Keyed on the flag's state holder, so the same action object is reused across recompositions.
    val onCreateProject = remember(showCreateProject) { MeduAndroidAppCreateProjectAction(showCreateProject) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on viewModel, so the collector starts once and restarts only if the instance changes.
    LaunchedEffect(viewModel) {
        // filterNotNull skips empty toasts. Messages are handled one at a time, because
        // showSnackbar suspends until the snackbar is dismissed or times out.
        viewModel.toast.filterNotNull().collect { message ->
            viewModel.consumeToast()
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(
        containerColor = AppBackground,
        topBar = {
            TopAppBar(
                title = { MeduAndroidAppTitleContent(selectedProject, language, selectedTabState).invoke() },
                navigationIcon = { MeduAndroidAppDrawerButton(showProjectDrawer).invoke() },
                actions = { with(MeduAndroidAppCreateProjectButton(showCreateProject, selectedTabState)) { invoke() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppBackground),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = CardBackground) {
                with(MeduAndroidAppNavBar(selectedTabState, language)) { invoke() }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The when covers every MainTab value, and only the Learn screen gets the
            // create-project action.
            when (selectedTabState.selectedTab) {
                MainTab.Learn -> LearnScreen(appState, selectedProject, language, viewModel, onCreateProject = onCreateProject)
                MainTab.Detail -> DetailScreen(appState, selectedProject, language, viewModel)
                MainTab.Maps -> MapsScreen(appState, selectedProject, language, viewModel)
                MainTab.Settings -> SettingsScreen(appState, language, viewModel)
            }
        }
    }

    // Drawn after the scaffold so it overlays the whole app.
    if (showProjectDrawer.value) {
        ProjectDrawerHost(
            appState, selectedProject, language, viewModel,
            onCreateProject = onCreateProject,
            onDismiss = { setShowProjectDrawer(showProjectDrawer, false) },
        )
    }
    // Placed after the drawer so the editor shows above it when the drawer's create action is
    // used; forced is true while there are no projects.
    if (showCreateProject.value) {
        ProjectEditorSheet(
            project = null,
            language = language,
            viewModel = viewModel,
            forced = appState.projects.isEmpty(),
            onDismiss = { setShowCreateProject(showCreateProject, false) },
        )
    }
}

/*
 * Chooses the top-level screen from the authentication state and, once signed in, hosts a
 * navigation graph. In that graph, tab destinations are wrapped in a shared frame with a top bar,
 * while the detail, releases and player destinations fill the screen. container() reaches the
 * AppContainer through the application context, and evdevikViewModel builds view models from it.
 * openTab switches tabs by popping back to Home with saved state, and on Home, MainFrame sends the
 * back key first to the nav bar and then to an exit dialog.
 */
package com.evdevik.player.tv.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.evdevik.player.tv.EvdevikApplication
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.player.PlayerScreen
import com.evdevik.player.tv.ui.components.EvdevikDialog
import com.evdevik.player.tv.ui.components.CenteredMessage
import com.evdevik.player.tv.ui.components.DialogAction
import com.evdevik.player.tv.ui.components.Tab
import com.evdevik.player.tv.ui.components.TopBarStyle
import com.evdevik.player.tv.ui.components.TopNav
import com.evdevik.player.tv.ui.screens.CatalogScreen
import com.evdevik.player.tv.ui.screens.DetailScreen
import com.evdevik.player.tv.ui.screens.DownloadsScreen
import com.evdevik.player.tv.ui.screens.HomeScreen
import com.evdevik.player.tv.ui.screens.LoginScreen
import com.evdevik.player.tv.ui.screens.ReleasesScreen
import com.evdevik.player.tv.ui.screens.SearchScreen
import com.evdevik.player.tv.ui.screens.SettingsScreen
import com.evdevik.player.tv.ui.theme.EvdevikColors
import kotlinx.coroutines.launch

/**
 * This cast fails if the application class is not EvdevikApplication.
 */
@Composable fun container(): AppContainer =
    (LocalContext.current.applicationContext as EvdevikApplication).container

/** Crée un ViewModel dont le factory reçoit l'AppContainer. */
@Composable
inline fun <reified VM : ViewModel> evdevikViewModel(
    key: String? = null,
    crossinline create: (AppContainer) -> VM,
): VM {
    // The container is read here, during composition, because container() is composable and the
    // initializer lambda runs later, outside composition.
    val app = container()
    // A new factory is built on every recomposition, but viewModel only uses it when no instance
    // exists yet for this key and VM type in the current owner, so create runs once per stored
    // instance.
    val factory = viewModelFactory { initializer { create(app) } }
    // key separates several instances of the same VM type within one owner; with null, the default
    // key for VM is used.
    return viewModel<VM>(key = key, factory = factory)
}

@Composable
fun EvdevikApp() {
    val app = container()
    // Every change of app.auth.state recomposes this and can swap the whole screen below.
    val authState by app.auth.state.collectAsStateWithLifecycle()

    Box(Modifier.fillMaxSize().background(EvdevikColors.background)) {
        // Binding s lets the Unreachable branch read its message and hands LoginScreen the exact
        // state value.
        when (val s = authState) {
            AuthState.Starting -> CenteredMessage("Connexion à Evdevik…")
            AuthState.NeedsServer, is AuthState.SignedOut -> LoginScreen(s)
            is AuthState.SignedIn -> SignedInApp()
            is AuthState.Unreachable -> CenteredMessage(
                s.message,
                action = "Réessayer",
                focusAction = true,
                onAction = { app.appScope.launch { app.auth.restore(app.savedOrigin()) } },
            )
        }
    }
}

@Composable
private fun SignedInApp() {
    // The controller is remembered inside SignedInApp, so when the state leaves SignedIn this
    // composable leaves composition with its back stack, and a later sign-in starts again at
    // HomeRoute.
    val nav = rememberNavController()

    NavHost(navController = nav, startDestination = HomeRoute) {
        composable<HomeRoute> {
            // Only Home forwards the scroll callback it to its screen; the other tabs never report
            // scrolling.
            MainFrame(Tab.Home, nav) { HomeScreen(nav, it) }
        }
        composable<MoviesRoute> {
            // The movie and series tabs share CatalogScreen and differ only by this kind string.
            MainFrame(Tab.Movies, nav) { CatalogScreen("movie", nav) }
        }
        composable<SeriesRoute> {
            MainFrame(Tab.Series, nav) { CatalogScreen("series", nav) }
        }
        composable<SearchRoute> {
            MainFrame(Tab.Search, nav) { SearchScreen(nav) }
        }
        composable<DownloadsRoute> {
            MainFrame(Tab.Downloads, nav) { DownloadsScreen(nav) }
        }
        composable<SettingsRoute> {
            MainFrame(Tab.Settings, nav) { SettingsScreen() }
        }
        // Destinations plein écran, hors barre d'onglets.
        composable<DetailRoute> { entry ->
            DetailScreen(entry.toRoute<DetailRoute>().id, nav)
        }
        composable<ReleasesRoute> { entry ->
            ReleasesScreen(entry.toRoute<ReleasesRoute>(), nav)
        }
        composable<PlayerRoute> { entry ->
            val route = entry.toRoute<PlayerRoute>()
            // Exiting the player pops its own entry, returning to whichever screen navigated to
            // it.
            PlayerScreen(route.mediaId, route.title, route.startMs, onExit = { nav.popBackStack() })
        }
    }
}

fun NavHostController.openTab(tab: Tab) {
    // The when is an expression with no else, so it compiles only while every Tab value maps to a
    // route.
    val route: Any = when (tab) {
        Tab.Home -> HomeRoute; Tab.Movies -> MoviesRoute; Tab.Series -> SeriesRoute
        Tab.Search -> SearchRoute; Tab.Downloads -> DownloadsRoute; Tab.Settings -> SettingsRoute
    }
    navigate(route) {
        // Example: with the stack Home, Movies, opening Series pops Movies while saving its state,
        // giving Home, Series; reopening Movies later restores the saved state, and
        // launchSingleTop prevents a duplicate of the current tab.
        popUpTo(HomeRoute) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Cadre commun des onglets : barre supérieure persistante et invite de confirmation de sortie sur Home.
 */
@Composable
private fun MainFrame(tab: Tab, nav: NavHostController, content: @Composable (onScrolledChange: (Boolean) -> Unit) -> Unit) {
    // The same requester is given to TopNav as its initial focus target and reused by the back
    // handler and the dialog to return focus to the bar.
    val navRequester = remember { FocusRequester() }
    // Uses hasFocus, so this is true whenever the bar or any element inside it holds focus.
    var navFocused by remember { mutableStateOf(false) }
    var scrolled by remember { mutableStateOf(false) }
    var askExit by remember { mutableStateOf(false) }
    val activity = LocalActivity.current

    val bar: @Composable (TopBarStyle) -> Unit = { style ->
        TopNav(tab, onSelect = { if (it != tab) nav.openTab(it) },
            modifier = Modifier.onFocusChanged { e -> navFocused = e.hasFocus },
            initialFocusRequester = navRequester, style = style)
    }

    // Retour sur Home : ramène d'abord le focus sur la barre de navigation ;
    // depuis la barre elle‑même, demande la confirmation avant de quitter.
    val backEnabled = tab == Tab.Home && !askExit
    // On other tabs the handler is off, so back pops the stack normally; it is also off while the
    // exit dialog is showing, so it cannot fire again then.
    BackHandler(enabled = backEnabled) {
        // runCatching swallows a failing requestFocus, for example before the requester is
        // attached.
        if (!navFocused) runCatching { navRequester.requestFocus() } else { askExit = true }
    }

    Box(Modifier.fillMaxSize()) {
        if (tab == Tab.Home) {
            // Content is drawn before the bar inside the Box, so the bar is painted over the
            // banner.
            content { scrolledFromTop -> scrolled = scrolledFromTop }
            // Barre supérieure dessinée par‑dessus la bannière tant que la page n'a pas défilé.
            bar(if (scrolled) TopBarStyle.Scrolled else TopBarStyle.OverBanner)
        } else {
            Column(Modifier.fillMaxSize()) {
                bar(TopBarStyle.Solid)
                // weight(1f) gives the content the height left under the bar; a no-op callback
                // ignores scroll reports.
                Box(Modifier.weight(1f)) { content {} }
            }
        }

        if (askExit) {
            // Cancel and dismiss both clear askExit and refocus the bar, so the next back press
            // asks again; Quit does nothing when no activity is available.
            EvdevikDialog(
                title = "Quitter Evdevik Player ?", actions = listOf(
                    DialogAction("Quitter", destructive = true) { activity?.finish() },
                    DialogAction("Annuler") { askExit = false; runCatching { navRequester.requestFocus() } },
                ),
                onDismiss = { askExit = false; runCatching { navRequester.requestFocus() } },
            )
        }
    }
}

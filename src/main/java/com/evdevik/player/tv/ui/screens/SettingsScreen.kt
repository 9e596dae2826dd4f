/*
 * Builds the TV settings screen as a lazy vertical list of three keyed items: account, playback
 * and application. The account lines read the session from the container's auth state flow,
 * collected with lifecycle awareness so the list recomposes when the session changes. Playback
 * text and the logout busy flag come from a SettingsViewModel built with the same container. Every
 * block goes through Section, which stacks a title, a gap and its content, with Line for muted
 * info text and Actions for a spaced row of buttons.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.Text
import coil3.SingletonImageLoader
import com.evdevik.player.tv.BuildConfig
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.data.ServerConfig
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.RowTitle
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

// Réglages : compte, lecture, application. Les blocs sont séparés par des
// en-têtes de section plutôt que par des cartes.
@Composable
fun SettingsScreen() {
    val app = container()
    // The factory runs only when no SettingsViewModel exists yet for the current
    // ViewModelStoreOwner, so recompositions reuse the same instance.
    val vm: SettingsViewModel = viewModel(factory = viewModelFactory {
        initializer { SettingsViewModel(app) }
    })
    val context = LocalContext.current
    val state by app.auth.state.collectAsStateWithLifecycle()
    // The safe cast gives null for any state other than SignedIn, so the account lines fall back
    // to "—" instead of failing.
    val signedIn = state as? AuthState.SignedIn
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = rem(6))
    ) {
        item("account") {
            Section("Compte") {
                val who = signedIn?.user?.username ?: "—"
                // Only the exact role string "admin" adds the suffix; any other role, or no user,
                // shows the name alone.
                val admin = if (signedIn?.user?.role == "admin") " (administrateur)" else ""
                Line("Connecté en tant que $who$admin")
                Line("Serveur : ${signedIn?.origin?.let { ServerConfig.display(it) } ?: "—"}")
                Line("Un seul profil par compte Evdevik : le serveur ne propose pas de profils multiples.")
                Actions {
                    // The label and enabled flag both read vm.busy, so the button cannot be
                    // pressed again while a logout is in progress.
                    EvdevikButton(
                        if (vm.busy) "Déconnexion…" else "Se déconnecter",
                        onClick = {
                            // À la déconnexion, on vide les caches d'image (mémoire et disque).
                            vm.logout {
                                // The callback uses the context captured during composition; both
                                // caches are nullable, so a loader without one simply skips that
                                // clear.
                                val loader = SingletonImageLoader.get(context)
                                loader.memoryCache?.clear()
                                loader.diskCache?.clear()
                            }
                        },
                        enabled = !vm.busy
                    )
                }
            }
        }
        item("playback") {
            Section("Lecture") {
                Line("Décodeurs vidéo déclarés au serveur : ${vm.decoders}")
                // Any hevc value other than "off" counts as automatic, here and in the button
                // label below.
                Line(
                    if (vm.hevc == "off")
                        "HEVC désactivé : le serveur convertit les vidéos HEVC en H.264 (plus de charge pour lui)."
                    else
                        "HEVC automatique : déclaré seulement si le téléviseur a un décodeur matériel."
                )
                Actions {
                    EvdevikButton(
                        if (vm.hevc == "off") "Réactiver HEVC" else "Désactiver HEVC",
                        onClick = vm::toggleHevc
                    )
                }
            }
        }
        item("app") {
            Section("Application") {
                Line("Evdevik Player TV ${BuildConfig.VERSION_NAME}")
            }
        }
    }
}

/** Une section = un titre de bloc + son contenu, sans carte autour. */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.padding(start = screenPadding, top = rem(2), end = screenPadding)
    ) {
        // The title's 0.25 rem bottom padding plus the 0.75 rem spacer give a 1 rem gap before the
        // content.
        RowTitle(title, Modifier.padding(bottom = rem(0.25f)))
        Spacer(Modifier.height(rem(0.75f)))
        content()
    }
}

/** Ligne d'info de section, texte atténué. */
@Composable
internal fun Line(text: String) {
    // Each line's 0.75 rem bottom padding plus the Actions row's 0.25 rem top padding give the
    // same 1 rem gap before the buttons.
    Text(
        text = text,
        style = vidaaText(size = 2f, line = 2.75f, color = EvdevikColors.muted),
        modifier = Modifier.padding(bottom = rem(0.75f))
    )
}

/** Ligne d'actions, boutons espacés. */
@Composable
private fun Actions(content: @Composable () -> Unit) {
    // spacedBy puts 1.25 rem only between buttons, not at the row's ends, and top alignment lines
    // up buttons of different heights.
    Row(
        modifier = Modifier.padding(top = rem(0.25f)),
        horizontalArrangement = Arrangement.spacedBy(rem(1.25f)),
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}

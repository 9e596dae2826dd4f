/*
 * Builds the TV login form: a centered, scrollable column with the logo, the title, a note that
 * the password is not stored, an optional warning from the signed-out state, three text fields, an
 * error message and a submit button. The server, username and password values, along with the busy
 * and error flags, live in LoginViewModel. Each field reads its value from the view model and
 * writes edits back through its setter. Submitting from the password field's Go action or from the
 * button calls the same vm::submit. After the first composition, focus moves to the server field.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.Text
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.EvdevikLogo
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.MessageTone
import com.evdevik.player.tv.ui.components.TvTextField
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

@Composable
fun LoginScreen(state: AuthState) {
    val container = container()
    // viewModel returns the instance already stored for this owner, so the initializer and its
    // capture of container apply only on first creation. Field values survive recomposition.
    val vm: LoginViewModel = viewModel(factory = viewModelFactory { initializer { LoginViewModel(container) } })
    // The remembered FocusRequester keeps the same instance across recompositions. The server
    // field receives it, and the effect at the end of the screen uses it.
    val firstField = remember { FocusRequester() }
    // Only a SignedOut state yields a message here. Any other AuthState, or SignedOut with a null
    // message, gives null, so no warning is shown.
    val signedOutMessage = (state as? AuthState.SignedOut)?.message

    // verticalScroll lets the form scroll when it is taller than the screen, for example when both
    // the warning and the error message are shown.
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(vertical = rem(3)).width(rem(70)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The negative x offset shifts the logo 0.75 rem left of the column's start edge.
            EvdevikLogo(height = rem(8), modifier = Modifier.offset(x = -rem(0.75f)).padding(bottom = rem(1.5f)))
            Text(
                "Connexion",
                style = vidaaText(size = 3f, line = 3.75f, weight = FontWeight.SemiBold, serif = true),
                modifier = Modifier.padding(bottom = rem(1)),
            )
            Text(
                "Connectez-vous avec votre compte Evdevik. Le mot de passe n’est jamais enregistré sur le téléviseur.",
                style = vidaaText(size = 1.875f, line = 2.5f, color = EvdevikColors.muted),
                modifier = Modifier.padding(bottom = rem(1.5f)),
            )

            signedOutMessage?.let { Message(it, Modifier.padding(bottom = rem(1)), MessageTone.Warning, false) }

            TvTextField(vm.server, { vm.server = it }, "Adresse du serveur (HTTPS)", keyboard = KeyboardType.Uri, imeAction = ImeAction.Next, focusRequester = firstField)
            TvTextField(vm.username, { vm.username = it }, "Identifiant", imeAction = ImeAction.Next)
            // The Go action calls the same submit as the button, so confirming on the keyboard
            // submits without first moving focus to the button.
            TvTextField(vm.password, { vm.password = it }, "Mot de passe", isPassword = true, keyboard = KeyboardType.Password, imeAction = ImeAction.Go, onAction = vm::submit)

            vm.error?.let { Message(it, Modifier.padding(bottom = rem(1)), MessageTone.Danger, false) }

            Row(modifier = Modifier.padding(top = rem(1))) {
                // While vm.busy is true, the button is disabled and its label changes, so it
                // cannot be clicked again during a request.
                EvdevikButton(
                    text = if (vm.busy) "Connexion…" else "Se connecter",
                    onClick = vm::submit,
                    primary = true,
                    enabled = !vm.busy,
                )
            }
        }
    }

    // With Unit as its key, this effect runs once when the screen enters composition, not on each
    // recomposition. runCatching swallows any exception thrown by requestFocus, such as when the
    // requester is not yet attached.
    LaunchedEffect(Unit) {
        runCatching { firstField.requestFocus() }
    }
}

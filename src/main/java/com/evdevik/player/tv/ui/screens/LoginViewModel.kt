/*
 * Holds the Compose login form and runs one sign-in attempt at a time. The fields start from the
 * stored settings, with trailing slashes removed from the server origin. submit validates the
 * input synchronously, then launches a coroutine that clears the library when the origin changes,
 * logs in on the IO dispatcher, and on success saves the username and the display form of the
 * server. Failures become French messages in error, chosen by exception type and HTTP status.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import javax.net.ssl.SSLException

/** Saisie de l'adresse serveur puis authentification. */
class LoginViewModel(private val app: AppContainer) : ViewModel() {

    var server by mutableStateOf(app.settings.serverOrigin?.trimEnd('/').orEmpty())
    var username by mutableStateOf(app.settings.lastUsername.orEmpty())
    var password by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun submit() {
        // A second submit is ignored until the finally block resets busy.
        if (busy) return
        val origin = when (val r = ServerConfig.parse(server)) {
            is ServerConfig.Result.Invalid -> { error = r.message; return }
            is ServerConfig.Result.Valid -> r.origin
        }
        if (username.isBlank() || password.isEmpty()) {
            error = "Indiquez votre identifiant et votre mot de passe."
            return
        }
        busy = true
        error = null
        // The password is captured before launch, so the request uses the value present at submit
        // time.
        val typedPassword = password
        viewModelScope.launch {
            try {
                // Un changement de serveur invalide les IDs de la bibliothèque précédente.
                if (app.settings.serverOrigin != origin.toString()) {
                    // The library is cleared and the new origin saved before login, so a failed
                    // login still leaves the new origin stored.
                    app.library.clear()
                    app.settings.serverOrigin = origin.toString()
                }
                withContext(Dispatchers.IO) { app.auth.login(origin, username.trim(), typedPassword) }
                app.settings.lastUsername = username.trim()
                server = ServerConfig.display(origin)
            } catch (e: ApiException) {
                // The exact statuses are checked before the range, so 503 gives the unavailable
                // message and 403 falls to else.
                error = when {
                    e.status == 401 -> "Identifiant ou mot de passe incorrect."
                    e.status == 429 -> "Trop de tentatives. Patientez une minute avant de réessayer."
                    e.status == 404 -> "Aucun serveur Evdevik à cette adresse."
                    e.status >= 500 -> "Le service de connexion d’Evdevik est indisponible pour le moment."
                    else -> "Connexion refusée par le serveur."
                }
            } catch (e: SSLException) {
                // SSLException is a subclass of IOException, so this catch must stay above that
                // one.
                error = "Le certificat HTTPS du serveur n’est pas valide : la connexion est refusée."
            } catch (e: IOException) {
                error = "Serveur injoignable. Vérifiez l’adresse et la connexion du téléviseur."
            } catch (e: Exception) {
                error = "Réponse inattendue : est-ce bien l’adresse d’un serveur Evdevik ?"
            } finally {
                // Le mot de passe saisi est effacé une fois la tentative terminée.
                password = ""
                busy = false
            }
        }
    }
}

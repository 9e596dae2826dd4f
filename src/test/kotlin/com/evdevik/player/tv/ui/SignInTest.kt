/*
 * Signs in through the login screen as a user would, starting signed out. An empty form, a wrong
 * password and an unreachable address each bring up their French message. Retyping only the
 * password then opens the home screen, with the auth state signed in and the origin and username
 * saved in settings.
 */
package com.evdevik.player.tv.ui

import com.evdevik.player.tv.TestSupport
import com.evdevik.player.tv.data.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign in from the login screen, and its error paths. */
class SignInTest : UiTestBase(user = null) {
    private fun submit(server: String, username: String, password: String) {
        // Each type fills the next empty field, so the three values go in the form's order.
        type(server); type(username); type(password)
    }

    @Test fun wrongPasswordThenSignInOpensHome() {
        see("Connexion")
        click("Se connecter")
        see("Indiquez l’adresse du serveur Evdevik.")
        submit(TestSupport.serverUrl, "admin", "faux")
        see("Identifiant ou mot de passe incorrect.")
        // The address and the username stay; only the password is typed again.
        type(TestSupport.passwords.getValue("admin"))
        see("Ajouts récents")
        assertTrue(app.auth.state.value is AuthState.SignedIn)
        assertEquals(TestSupport.origin.toString(), app.settings.serverOrigin)
        assertEquals("admin", app.settings.lastUsername)
    }

    @Test fun unreachableServerIsReported() {
        see("Connexion")
        submit("https://localhost:1", "admin", "x")
        see("Serveur injoignable. Vérifiez l’adresse et la connexion du téléviseur.")
    }
}

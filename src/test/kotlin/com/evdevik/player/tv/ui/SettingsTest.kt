/*
 * Checks the Settings screen for the signed-in admin: the account, server and version lines, HEVC
 * turned off then back on with the text each state shows, and logging out back to the sign-in
 * screen.
 */
package com.evdevik.player.tv.ui

import com.evdevik.player.tv.BuildConfig
import com.evdevik.player.tv.TestSupport
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.data.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings: account lines, HEVC off and on, version line, log out. */
class SettingsTest : UiTestBase() {
    @Test fun hevcToggleThenLogOut() {
        see("Ajouts récents")
        click("Réglages")
        see("Connecté en tant que admin (administrateur)")
        see("Serveur : ${ServerConfig.display(TestSupport.origin)}")
        see("Evdevik Player TV ${BuildConfig.VERSION_NAME}")
        see("Décodeurs vidéo déclarés au serveur", substring = true)

        click("Désactiver HEVC")
        see("HEVC désactivé : le serveur convertit les vidéos HEVC en H.264 (plus de charge pour lui).")
        // Disabling stores the preference as "off".
        assertEquals("off", app.settings.hevcPreference)
        click("Réactiver HEVC")
        see("HEVC automatique : déclaré seulement si le téléviseur a un décodeur matériel.")

        click("Se déconnecter")
        see("Connexion")
        assertTrue(app.auth.state.value is AuthState.SignedOut)
        // Logging out also clears the library entries, leaving null rather than an empty list.
        assertNull(app.library.entries.value)
    }
}

/*
 * Checks start-up sign-in after process death. A session is saved the way an earlier process
 * leaves it, then MainActivity is built with a non-null saved-state Bundle, and the test waits for
 * the container's AuthManager to report SignedIn. TestSupport.reset must run first, so the
 * keystore stub is installed and the stub server is back to its data.
 */
package com.evdevik.player.tv

import android.os.Bundle
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.evdevik.player.tv.data.AuthManager
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.data.KeystoreTokenVault
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the saved session is restored, also when the activity comes back with saved state in a new process. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun activityRestoredInANewProcessSignsIn() {
        TestSupport.reset()
        val application = RuntimeEnvironment.getApplication() as EvdevikApplication
        // A session saved by an earlier process: the address in the settings, the refresh token in the vault.
        application.container.settings.serverOrigin = TestSupport.origin.toString()
        AuthManager(KeystoreTokenVault(application), OkHttpClient())
            .login(TestSupport.origin, "admin", TestSupport.passwords.getValue("admin"))

        // Passing a Bundle to setup sends saved state into onCreate, which is the path the system
        // takes when it recreates the activity in a new process.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle())
        rule.waitUntil(20_000) { application.container.auth.state.value is AuthState.SignedIn }
        activity.pause().stop().destroy()
    }
}

/*
 * Checks KeystoreTokenVault with the keystore stub installed. A token written by one instance is
 * read back by a new instance, for the same origin only. The preferences file never holds the
 * plain token. Once the keystore keys are gone, the stored token reads as null instead of failing.
 */
package com.evdevik.player.tv.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evdevik.stubs.host.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeystoreTokenVaultTest {
    @Test fun keepsTheRefreshTokenOfOneOriginEncrypted() {
        AndroidKeyStoreStub.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val origin = "https://evdevik.example.org/"
        KeystoreTokenVault(context).write(origin, "refresh-token-secret")

        val vault = KeystoreTokenVault(context)
        assertEquals("refresh-token-secret", vault.read(origin))
        assertNull(vault.read("https://other.example.org/"))
        // Joins every stored preference value, so a field holding the token in plain text would
        // fail the check.
        val stored = context.getSharedPreferences("evdevik_vault", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("refresh-token-secret"))

        AndroidKeyStoreStub.keys.clear() // key lost: the token no longer decrypts
        assertNull(vault.read(origin))
        vault.write(origin, "second")
        vault.clear()
        assertNull(vault.read(origin))
    }
}

package com.evdevik.player.tv

import android.app.Application
import com.evdevik.player.tv.data.EvdevikApi
import com.evdevik.player.tv.data.AppSettings
import com.evdevik.player.tv.data.AuthManager
import com.evdevik.player.tv.data.ClientCapabilities
import com.evdevik.player.tv.data.KeystoreTokenVault
import com.evdevik.player.tv.data.LibraryRepository
import com.evdevik.player.tv.player.DeviceCapabilities
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/** Manual DI container, scoped to the application. */
class AppContainer(application: Application) {
    val settings = AppSettings(application)

    /** Long-lived scope for app-wide work. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Plain client handed to the auth layer, without the auth interceptor and authenticator.
    private val baseClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    /**
     * Must come before client, which takes auth.interceptor and auth.authenticator, because
     * property initialisers run in declaration order.
     */
    val auth = AuthManager(KeystoreTokenVault(application), baseClient)

    val client: OkHttpClient = baseClient.newBuilder()
        .addInterceptor(auth.interceptor)
        .authenticator(auth.authenticator)
        .build()

    /** Client with a longer read timeout for media fetches. */
    val mediaClient: OkHttpClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The origin is read through a lambda on each use, so requests follow whatever origin auth
     * holds at that moment.
     */
    val api = EvdevikApi(client) { auth.origin }

    /** Server origin saved in the settings, if any. */
    fun savedOrigin(): HttpUrl? = settings.serverOrigin?.toHttpUrlOrNull()

    val library = LibraryRepository(api)

    /**
     * Detected device capabilities, cached together with the HEVC preference
     * they were detected for. Re-detects only when that preference changes.
     */
    private var capabilities: Pair<String, ClientCapabilities>? = null

    /**
     * Serialises callers so the cached pair is read and replaced as one step, and detection does
     * not run twice concurrently.
     */
    @Synchronized
    fun capabilities(): ClientCapabilities {
        val preference = settings.hevcPreference
        val cached = capabilities
        if (cached != null && cached.first == preference) return cached.second
        // Every preference value other than "off" enables HEVC detection.
        val fresh = DeviceCapabilities.detect(preference != "off")
        capabilities = preference to fresh
        return fresh
    }
}

/*
 * Gives the tests a single stub server per JVM sandbox, started lazily the first time serverUrl is
 * read, and two entry points. reset installs the keystore stub and restores the server's state.
 * signIn stores the origin and logs in through the container, as the login screen does.
 * StubServerRule chains them in that order before each test.
 */
package com.evdevik.player.tv

import com.evdevik.player.tv.data.ServerConfig
import com.evdevik.stubs.host.AndroidKeyStoreStub
import com.evdevik.stubs.server.EvdevikStubServer
import okhttp3.HttpUrl
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/** Shared test support: the server stand-in (started once per JVM sandbox), the host stand-ins, sign-in. */
object TestSupport {
    /** Users of stubs/server/evdevik-data.json. */
    val passwords = mapOf("admin" to "evdevik-admin", "membre" to "evdevik-membre")

    /** Base URL of the server stand-in, https://localhost:PORT. */
    val serverUrl: String by lazy { EvdevikStubServer.start() }

    /**
     * The cast is unchecked, so a serverUrl that ServerConfig.parse rejects throws
     * ClassCastException here.
     */
    val origin: HttpUrl get() = (ServerConfig.parse(serverUrl) as ServerConfig.Result.Valid).origin

    /** Installs the Android Keystore stand-in and puts the server back to its data file (state, clock). */
    fun reset() {
        AndroidKeyStoreStub.install()
        // Read only to trigger the lazy start, so that EvdevikStubServer.reset acts on a running
        // server.
        serverUrl
        EvdevikStubServer.reset()
    }

    /** Signs in as the login screen does: origin saved in AppSettings, then the container's AuthManager. */
    fun signIn(username: String = "admin"): AppContainer {
        val app = (RuntimeEnvironment.getApplication() as EvdevikApplication).container
        app.settings.serverOrigin = origin.toString()
        app.auth.login(origin, username, passwords.getValue(username))
        app.settings.lastUsername = username
        return app
    }
}

/**
 * `@get:Rule(order = 0) val server = StubServerRule("admin")` ahead of the compose rule: reset before the
 * activity starts, then signed in (user null: signed out, with the server's origin not yet typed).
 */
class StubServerRule(private val user: String? = null) : ExternalResource() {
    override fun before() {
        TestSupport.reset()
        user?.let(TestSupport::signIn)
    }
}

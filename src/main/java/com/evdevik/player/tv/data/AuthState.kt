/*
 * Closed set of authentication states; every state except Starting and NeedsServer carries the
 * server origin as an HttpUrl.
 */
package com.evdevik.player.tv.data

import okhttp3.HttpUrl

sealed interface AuthState {
    data object Starting : AuthState
    data object NeedsServer : AuthState
    data class SignedOut(
        val origin: HttpUrl,
        val message: String? = null,
    ) : AuthState
    data class SignedIn(
        val origin: HttpUrl,
        val user: AuthUser,
    ) : AuthState
    /**
     * Message is required here, unlike the optional one on SignedOut.
     */
    data class Unreachable(
        val origin: HttpUrl,
        val message: String,
    ) : AuthState
}

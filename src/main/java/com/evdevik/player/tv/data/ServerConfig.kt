/*
 * Checks a typed server address and reduces it to a scheme, host and port origin; parse returns
 * Valid or Invalid with a French message, and the other helpers compare or print origins.
 */
package com.evdevik.player.tv.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerConfig {
    sealed interface Result {
        data class Valid(
            val origin: HttpUrl,
        ) : Result

        data class Invalid(
            val message: String,
        ) : Result
    }

    fun parse(input: String): Result {
        var value = input.trim()
        if (value.isEmpty()) return Result.Invalid("Indiquez l’adresse du serveur Evdevik.")
        if (value.any { it.isWhitespace() }) return Result.Invalid("L’adresse ne doit pas contenir d’espace.")
        if (!value.contains("://")) value = "https://$value"
        val parsed = value.toHttpUrlOrNull() ?: return Result.Invalid("Adresse invalide.")
        if (parsed.scheme != "https") return Result.Invalid(
            "Le serveur doit être joint en HTTPS : la session et les vidéos ne passent jamais en clair.",
        )
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
            return Result.Invalid("L’adresse ne doit pas contenir d’identifiant ni de mot de passe.")
        }
        if (parsed.query != null || parsed.fragment != null) {
            return Result.Invalid("Indiquez seulement l’adresse du serveur, sans paramètre.")
        }
        val path = parsed.encodedPath.trimEnd('/')
        if (path.isNotEmpty() && path != "/api") {
            return Result.Invalid("Indiquez l’adresse racine du serveur (par exemple https://evdevik.example.org).")
        }
        return Result.Valid(origin(parsed))
    }

    /**
     * Keeps scheme, host and port only, discarding any path.
     */
    fun origin(url: HttpUrl): HttpUrl =
        HttpUrl
            .Builder()
            .scheme(url.scheme)
            .host(url.host)
            .port(url.port)
            .build()

    /**
     * Port 8443 against 443 on the same host counts as another origin.
     */
    fun sameOrigin(
        origin: HttpUrl,
        url: HttpUrl,
    ): Boolean = url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port

    /**
     * Drops the trailing slash HttpUrl prints for an empty path.
     */
    fun display(origin: HttpUrl): String = origin.toString().trimEnd('/')
}

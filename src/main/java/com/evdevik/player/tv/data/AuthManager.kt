package com.evdevik.player.tv.data

import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * Propriétaire de la session. Le jeton de rafraîchissement vit uniquement dans le coffre ; l’access
 * token vit en mémoire et expire sans persistance. N’ajoute l’en‑tête Authorization qu’aux URL de même
 * origine que le serveur configuré.
 */
class AuthManager(
  private val vault: TokenVault,
  // Client nu : pas d'interceptor d'autorisation (évite la récursion).
  private val plainClient: OkHttpClient,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  // Serialises refresh(), so concurrent 401s lead to a single network refresh; the rest reuse its
  // token.
  private val lock = ReentrantLock()

  private class Access(val token: String, val expiresAtMillis: Long)

  private val mutableState = MutableStateFlow<AuthState>(AuthState.Starting)
  val state: StateFlow<AuthState> = mutableState.asStateFlow()

  // Écrit sous lock.withLock, lu sans verrou par les interceptors : @Volatile garantit la visibilité.
  @Volatile
  var origin: HttpUrl? = null
    private set
  @Volatile private var access: Access? = null

  /** Nombre de requêtes de rafraîchissement émises. */
  @Volatile
  var refreshCount: Int = 0
    private set

  val interceptor: Interceptor =
    Interceptor { chain ->
      val request = chain.request()
      // Read origin once so the check and the decision see the same value.
      val target = origin
      // Never adds a bearer for another origin, over a header the caller already set, or on
      // login/refresh/logout.
      if (target == null || !ServerConfig.sameOrigin(target, request.url) || request.header("Authorization") != null || request.url.encodedPath in SELF_AUTHENTICATED) {
        chain.proceed(request)
      } else {
        // May block on a refresh call; with no stored refresh token the request goes out
        // unauthenticated.
        val token = accessToken() ?: return@Interceptor chain.proceed(request)
        chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
      }
    }

  val authenticator: Authenticator =
    object : Authenticator {
      override fun authenticate(route: Route?, response: Response): Request? {
        val target = origin ?: return null
        // A prior response means this request was already retried once; returning null stops a 401
        // loop.
        if (!ServerConfig.sameOrigin(target, response.request.url) || response.priorResponse != null) return null
        val self = response.request
        if (self.url.encodedPath in SELF_AUTHENTICATED) return null // ne jamais rafraîchir un flux d'authentification
        // The rejected token lets refresh() see whether another thread has already replaced it.
        val rejected = self.header("Authorization")?.removePrefix("Bearer ")
        val fresh = refresh(rejected) ?: return null
        return self.newBuilder().header("Authorization", "Bearer $fresh").build()
      }
    }

  fun restore(target: HttpUrl?) {
    lock.withLock {
      origin = target
      access = null
      if (target == null) {
        mutableState.value = AuthState.NeedsServer
        return
      }
      if (vault.read(target.toString()) == null) {
        mutableState.value = AuthState.SignedOut(target)
        return
      }
    }
    // Rafraîchissement de démarrage, hors du verrou ; refresh() le reprend elle‑même.
    try {
      refresh(null)
    } catch (e: Exception) {
      mutableState.value = AuthState.Unreachable(target!!, "Le serveur Evdevik ne répond pas. Vérifiez la connexion du téléviseur.")
    }
  }

  fun login(target: HttpUrl, username: String, password: String): AuthUser {
    val body = evdevikJson.encodeToString(LoginRequest.serializer(), LoginRequest(username, password))
    val request =
      Request.Builder()
        .url(target.resolve("/api/auth/login")!!).post(body.toRequestBody(JSON))
        .build()
    val tokens =
      plainClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw ApiException.from(response)
        evdevikJson.decodeFromString(TokenResponse.serializer(), response.body!!.string())
      }
    // Vault, access token and state change together under the lock, so a refresh cannot
    // interleave.
    lock.withLock {
      origin = target
      vault.write(target.toString(), tokens.refreshToken)
      access = Access(tokens.accessToken, expiry(tokens))
      mutableState.value = AuthState.SignedIn(target, tokens.user)
    }
    return tokens.user
  }

  fun logout() {
    val target = origin
    // Le logout serveur n’est tenté qu’avec un access token en mémoire ; les erreurs réseau sont ignorées.
    val bearer = access?.token
    if (target != null && bearer != null) {
      val req =
        Request.Builder()
          .url(target.resolve("/api/auth/logout")!!).header("Authorization", "Bearer $bearer").post(ByteArray(0).toRequestBody(null))
          .build()
      try {
        plainClient.newCall(req).execute().close()
      } catch (e: IOException) {
      }
    }
    forget(null)
  }

  fun forget(message: String?) {
    lock.withLock {
      access = null
      vault.clear()
      val target = origin
      mutableState.value = if (target == null) AuthState.NeedsServer else AuthState.SignedOut(target, message)
    }
  }

  @Throws(IOException::class)
  fun accessToken(): String? {
    // Reused only while more than REFRESH_MARGIN_MS remain: with expiry at 600_000, a clock above
    // 540_000 forces a refresh.
    val cached = access; if (cached != null && cached.expiresAtMillis - REFRESH_MARGIN_MS > clock()) return cached.token
    return refresh(cached?.token)
  }

  /**
   * Porte de rafraîchissement, sous verrou.
   * Avec jeton rejeté : rafraîchit sauf si l’access token a déjà été remplacé entre‑temps ; si aucun
   * jeton n’est stocké → null.
   * HTTP 401/400 → coffre vidé + SignedOut ; autre code → IOException (état inchangé) ; succès →
   * persiste refresh+access.
   */
  @Throws(IOException::class)
  fun refresh(rejected: String?): String? = lock.withLock {
    val current = access
    // A different, still fresh token means another caller already refreshed, so no network call is
    // made.
    if (current != null && (current.token != rejected) && current.expiresAtMillis - REFRESH_MARGIN_MS > clock()) {
      return@withLock current.token
    }
    val target = origin ?: return@withLock null
    val refreshToken = vault.read(target.toString()) ?: return@withLock null
    val body = evdevikJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
    val request = Request.Builder().url(target.resolve("/api/auth/refresh")!!).post(body.toRequestBody(JSON)).build()
    // Counts attempts, including failed ones.
    refreshCount++
    plainClient.newCall(request).execute().use { response ->
      if (response.isSuccessful) {
        val t = evdevikJson.decodeFromString(TokenResponse.serializer(), response.body!!.string())
        // The refresh token is replaced by the new one from each response.
        vault.write(target.toString(), t.refreshToken)
        access = Access(t.accessToken, expiry(t))
        mutableState.value = AuthState.SignedIn(target, t.user)
        return@withLock t.accessToken
      }
      // Only 400/401 end the session; other codes throw and keep the vault for a retry.
      if (response.code == 401 || response.code == 400) {
        access = null
        vault.clear()
        mutableState.value = AuthState.SignedOut(target, "Votre session a expiré. Connectez-vous à nouveau.")
        return@withLock null
      }
      throw IOException("refresh_unavailable_${response.code}")
    }
  }

  private fun expiry(tokens: TokenResponse): Long {
    val accessExpires = IsoTime.parseMillis(tokens.expiresAt)
    // lastActiveAt is preferred; createdAt is used only when it is missing.
    val sessionStart = IsoTime.parseMillis(tokens.session.lastActiveAt) ?: IsoTime.parseMillis(tokens.session.createdAt)
    // Durée de vie déduite de expires_at − début de session ; repli sur un défaut si un horodatage
    // manque, puis bornée entre MIN_LIFETIME_MS et MAX_LIFETIME_MS.
    val derived = if (accessExpires != null && sessionStart != null) accessExpires - sessionStart else DEFAULT_LIFETIME_MS
    // 900_000 ms stays as is, 30_000 rises to 120_000 and 3 h drops to 1 h. The lifetime is
    // counted from the local clock, not the server's expires_at.
    val lifetime = derived.coerceIn(MIN_LIFETIME_MS, MAX_LIFETIME_MS)
    return clock() + lifetime
  }

  companion object {
    /**
     * Must stay below MIN_LIFETIME_MS, so every new token is reused for at least 60 s before
     * refreshing.
     */
    const val REFRESH_MARGIN_MS = 60_000L
    const val MIN_LIFETIME_MS = 120_000L
    const val MAX_LIFETIME_MS = 60 * 60_000L // 1 h
    const val DEFAULT_LIFETIME_MS = 10 * 60_000L // 10 min
    val JSON = "application/json; charset=utf-8".toMediaType()
    val SELF_AUTHENTICATED = setOf("/api/auth/login", "/api/auth/refresh", "/api/auth/logout")
  }
}

package com.evdevik.player.tv.data

import java.io.IOException
import okhttp3.Response

/**
 * Erreur métier renvoyée par l’API Evdevik. Seul un code d’erreur court ([a-z0-9_]) est exposé ;
 * jamais le corps brut de la réponse.
 */
class ApiException(
  val status: Int,
  val code: String?,
) : IOException("HTTP $status${if (code != null) " ($code)" else ""}") {

  companion object {
    fun from(response: Response): ApiException {
      val code = try {
        // Bodies over 4096 characters, unparsable JSON and codes outside [a-z0-9_]{1,80} all leave
        // the code null while keeping the HTTP status.
        response.body?.string()?.takeIf { it.length <= 4096 }
          ?.let { evdevikJson.decodeFromString(ApiError.serializer(), it).error }
      } catch (_: Exception) {
        null
      }?.takeIf { it.matches(Regex("[a-z0-9_]{1,80}")) }
      return ApiException(response.code, code)
    }
  }
}

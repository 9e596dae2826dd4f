package com.evdevik.player.tv.data

import android.content.Context

/** Préférences de l’application ; l’adresse du serveur et l’identifiant ne sont pas des secrets. */
class AppSettings(context: Context) {
  /**
   * Setters use apply(), so the disk write is asynchronous, but later getters already see the new
   * value.
   */
  private val preferences =
    context.getSharedPreferences("evdevik_settings", Context.MODE_PRIVATE)

  /**
   * Setting null removes the key, so the getter returns null again.
   */
  var serverOrigin: String?
    get() = preferences.getString(KEY_SERVER, null)
    set(value) = preferences.edit().putString(KEY_SERVER, value).apply()

  var lastUsername: String?
    get() = preferences.getString(KEY_USERNAME, null)
    set(value) = preferences.edit().putString(KEY_USERNAME, value).apply()

  /** Préférence de décodage HEVC ; « auto » par défaut. */
  var hevcPreference: String
    get() = preferences.getString(KEY_HEVC, "auto") ?: "auto"
    set(value) = preferences.edit().putString(KEY_HEVC, value).apply()

  private companion object {
    const val KEY_SERVER = "server_origin"
    const val KEY_USERNAME = "last_username"
    const val KEY_HEVC = "hevc"
  }
}

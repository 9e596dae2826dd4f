/*
 * Holds the Compose state for the settings screen: the HEVC preference, a text description of the
 * device decoders and a busy flag for logout. The decoder text is built on the Default dispatcher
 * when the ViewModel is created and again after each HEVC toggle, then written back as state.
 * Logout runs on the app-wide scope as one ordered sequence.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.player.DeviceCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(private val app: AppContainer) : ViewModel() {
    var hevc by mutableStateOf(app.settings.hevcPreference)
        private set
    /**
     * Shows a placeholder until the first describe call in init finishes.
     */
    var decoders by mutableStateOf("…")
        private set
    var busy by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            decoders = withContext(Dispatchers.Default) {
                DeviceCapabilities.describe(app.capabilities())
            }
        }
    }

    fun toggleHevc() {
        // Only "off" becomes "auto"; any other stored value, including "auto", becomes "off".
        hevc = if (hevc == "off") "auto" else "off"
        app.settings.hevcPreference = hevc
        // Launched after the new value is stored, so capabilities() is read with it in place.
        viewModelScope.launch {
            decoders = withContext(Dispatchers.Default) {
                DeviceCapabilities.describe(app.capabilities())
            }
        }
    }

    fun logout(clearImages: () -> Unit) {
        if (busy) return
        busy = true
        // Uses appScope rather than viewModelScope, which is cancelled when this ViewModel is
        // cleared; auth, library and then image clearing run in that order.
        app.appScope.launch {
            app.auth.logout()
            app.library.clear()
            clearImages()
        }
    }
}

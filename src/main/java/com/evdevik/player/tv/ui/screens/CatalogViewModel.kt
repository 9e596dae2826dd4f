/*
 * Exposes the catalogue load state to Compose: construction starts a non-forced load, and each
 * load call launches a coroutine that replaces entries with the library result or a failure.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.domain.Entry
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val app: AppContainer,
) : ViewModel() {

    var entries by mutableStateOf<Load<List<Entry>>>(Load.Loading)
        private set

    init {
        load(force = false)
    }

    fun load(force: Boolean) {
        viewModelScope.launch {
            entries = try {
                Load.Ready(app.library.load(force))
            } catch (e: Exception) {
                // Any exception also replaces entries that were previously Ready.
                Load.Failed("Le catalogue n’a pas pu être chargé. Vérifiez la connexion puis réessayez.")
            }
        }
    }
}

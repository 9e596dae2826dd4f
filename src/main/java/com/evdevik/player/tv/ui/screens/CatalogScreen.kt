/*
 * Shows one catalog type as a grid of posters. Entries come from a view model keyed by that type.
 * They are narrowed to the type, filtered by local availability and optionally reordered. They are
 * drawn after a full-width header that holds the filter and sort chips and a status line. The
 * filter, the sort and the clicked poster id are held in rememberSaveable state so they survive
 * recreation, and a click stores the id before navigating to the detail route.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.tv.material3.Text
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.ChipRow
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.MessageTone
import com.evdevik.player.tv.ui.components.Poster
import com.evdevik.player.tv.ui.components.posterWidth
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.DetailRoute

/**
 * Vue liste (films ou séries) : grille de posters avec filtres, tri, compteur, état vide
 * et état d'erreur avec Réessayer.
 */
@Composable
fun CatalogScreen(type: String, navController: NavHostController) {
    val container = container()
    // The key "catalog-$type" gives each type its own view model instance in the same owner, each
    // built from the shared container.
    val model: CatalogViewModel = viewModel(key = "catalog-$type", factory = viewModelFactory {
        initializer { CatalogViewModel(container) }
    })
    val api = container.api
    val filtre = rememberSaveable { mutableStateOf(Filter.All) }
    val tri = rememberSaveable { mutableStateOf(Sort.Title) }
    // Id du dernier poster sélectionné, -1 si aucun.
    val focusedIdState = rememberSaveable { mutableStateOf(-1L) }

    // Read once into a local val so every branch below sees the same state, and so the Load.Failed
    // branch can smart-cast to read its message; anything but Load.Ready yields an empty list.
    val etat = model.entries
    val tout = when (val e = etat) {
        is Load.Ready -> e.value
        else -> emptyList()
    }

    // The type is matched as an exact string, so a value like "series" must equal the entries' own
    // type field.
    val source = tout.filter { it.type == type }
    val filtres = source.filter {
        when (filtre.value) {
            Filter.All -> true
            Filter.Available -> it.localAvailable
            Filter.Missing -> !it.localAvailable
        }
    }
    // Sort.Title keeps the incoming order untouched; the other two sort descending with null
    // mapped to 0, so years 2020, null, 2023 become 2023, 2020, null, and ties keep their prior
    // order because sortedWith is stable.
    val ordonnes = when (tri.value) {
        Sort.Title -> filtres
        Sort.Recent -> filtres.sortedWith(compareByDescending { it.addedAtMillis ?: 0L })
        Sort.Year -> filtres.sortedWith(compareByDescending { it.year ?: 0 })
    }

    // Fixed-width columns mean the column count follows the available width; focusRestorer hands
    // focus back to the previously focused item when the grid regains focus.
    LazyVerticalGrid(
        columns = GridCells.FixedSize(posterWidth),
        modifier = Modifier
            .fillMaxSize()
            .focusRestorer(),
        contentPadding = PaddingValues(start = screenPadding, end = screenPadding, bottom = rem(6)),
        verticalArrangement = Arrangement.spacedBy(rem(2.5f)),
        horizontalArrangement = Arrangement.spacedBy(rem(2)),
    ) {
        // Spanning maxLineSpan keeps the header alone on the first row; its String key cannot
        // clash with the poster ids.
        item(key = "chips", span = { GridItemSpan(maxLineSpan) }) {
            Column {
                ChipRow(Filter.entries, filtre.value, { it.label }, { filtre.value = it }, Modifier, 0.dp)
                ChipRow(Sort.entries, tri.value, { "Tri : " + it.label }, { tri.value = it }, Modifier, 0.dp)

                // Loading and failure must be tested before emptiness, since both leave the list
                // empty and would otherwise show the "none in this selection" text.
                when {
                    etat is Load.Loading -> Message(
                        "Chargement du catalogue…",
                        Modifier.padding(vertical = rem(2)),
                        centered = false,
                    )
                    etat is Load.Failed -> Column {
                        Message(etat.message, Modifier.padding(vertical = rem(2)), MessageTone.Danger, false)
                        // Retry calls load with force = true to request the catalog again.
                        EvdevikButton("Réessayer", { model.load(force = true) }, Modifier, true)
                    }
                    // Reached only when the list is Ready but empty after filtering; any type
                    // other than "series" gets the film wording.
                    ordonnes.isEmpty() -> Message(
                        if (type == "series") "Aucune série dans cette sélection." else "Aucun film dans cette sélection.",
                        Modifier.padding(vertical = rem(2)),
                        centered = false,
                    )
                    else -> Text(
                        "${ordonnes.size} " + if (type == "series") "série(s)" else "film(s)",
                        style = vidaaText(2.0f, 2.75f, color = EvdevikColors.muted),
                        modifier = Modifier.padding(top = rem(0.5f)),
                    )
                }
            }
        }

        // Keying items by id keeps each poster's identity across filter and sort changes, which
        // lets focus restoration find the same item.
        items(
            ordonnes,
            key = { it.id }, // clés stables pour la restauration du focus
        ) { ref ->
            Poster(
                entry = ref,
                image = api.absolute(ref.posterPath),
                onClick = {
                    // Mémorise l'id du poster actif, puis navigue.
                    focusedIdState.value = ref.id
                    navController.navigate(DetailRoute(ref.id))
                },
            )
        }
    }
}

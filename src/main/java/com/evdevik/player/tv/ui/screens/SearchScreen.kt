/*
 * Builds the TV search screen as one lazy column: a title field bound to the model's query, then
 * sections for catalogue posters, a status message, a retry button and found works, each emitted
 * only while its model state is non-empty or non-null. The column recomposes as the model's state
 * changes, so sections appear and disappear without explicit calls. Opening a work first stores
 * its releases in SearchHandoff under the work key, then navigates to a releases route carrying
 * that same key. WorkRow condenses a work's releases into one summary line on a focusable card.
 */
package com.evdevik.player.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.tv.material3.Text
import com.evdevik.player.tv.domain.Releases
import com.evdevik.player.tv.domain.SearchWork
import com.evdevik.player.tv.ui.DetailRoute
import com.evdevik.player.tv.ui.ReleasesRoute
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.ListCard
import com.evdevik.player.tv.ui.components.Message
import com.evdevik.player.tv.ui.components.PosterRow
import com.evdevik.player.tv.ui.components.TvTextField
import com.evdevik.player.tv.ui.components.screenPadding
import com.evdevik.player.tv.ui.components.vidaaText
import com.evdevik.player.tv.ui.container
import com.evdevik.player.tv.ui.theme.EvdevikColors
import com.evdevik.player.tv.ui.theme.rem

private const val HINT = "Appuyez sur OK pour saisir un titre, puis validez pour chercher les versions sur C411."

@Composable
fun SearchScreen(navController: NavHostController) {
  val appContainer = container()
  // The factory captures appContainer so the model gets the container, and viewModel hands back
  // the same instance on every recomposition for this owner.
  val model = viewModel<SearchViewModel>(factory = viewModelFactory {
    initializer { SearchViewModel(appContainer) }
  })
  val api = appContainer.api
  // Remembered so the requester attached to the text field stays the one the LaunchedEffect below
  // asks for focus.
  val fieldFocus = remember { FocusRequester() }

  LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = rem(6))) {
    // Fixed string keys keep each section's identity stable while the sections around it come and
    // go.
    item("field") {
      TvTextField(
        value = model.query,
        onValueChange = model::onQueryChange,
        label = "Titre d’un film ou d’une série",
        modifier = Modifier.padding(start = screenPadding, top = rem(2), end = screenPadding).width(rem(96)),
        imeAction = ImeAction.Search,
        onAction = model::submit,
        focusRequester = fieldFocus
      )
    }
    if (model.local.isNotEmpty()) {
      item("local") {
        PosterRow(
          "Dans votre catalogue",
          model.local,
          api::absolute,
          { navController.navigate(DetailRoute(it.id)) }
        )
      }
    }
    // remote is destructured into a text and a tone; null means no status row at all.
    model.remote?.let { (text, tone) ->
      item("status") {
        Message(text, Modifier.padding(start = screenPadding, end = screenPadding, top = rem(1), bottom = rem(1)), tone, false)
      }
    }
    // Retry calls the same submit as the field's search IME action.
    if (model.failed) {
      item("retry") {
        EvdevikButton("Réessayer", onClick = model::submit, modifier = Modifier.padding(start = screenPadding, bottom = rem(1)))
      }
    }
    if (model.works.isNotEmpty()) {
      item("works-title") {
        Row(
          modifier = Modifier.fillMaxWidth().padding(start = screenPadding, end = screenPadding, bottom = rem(0.75f)),
          horizontalArrangement = Arrangement.SpaceBetween
        ) {
          Text("Œuvres trouvées", style = vidaaText(1.5f, 2.125f, FontWeight.SemiBold))
          Text("Version rapide par œuvre", style = vidaaText(1.5f, 2.125f, color = EvdevikColors.muted))
        }
      }
      // Works are keyed by work.key, so keys must be unique across works and differ from the fixed
      // section keys, since LazyColumn rejects duplicate keys.
      items(model.works, key = { it.key }) { work ->
        WorkRow(work = work, onClick = {
          // The work's releases are handed to its versions page, which shows them without a new search.
          SearchHandoff.put(work.key, work.results)
          navController.navigate(ReleasesRoute(work.title, work.year ?: 0, work.type ?: "movie", 0, work.title, work.key))
        })
      }
    }
  }

  // Focus initial sur la saisie tant qu’aucune requête n’a été tapée.
  LaunchedEffect(Unit) {
    // Focus is requested only when the query is empty, so coming back with a typed query does not
    // move focus; runCatching absorbs the error requestFocus throws if the requester is not yet
    // attached.
    if (model.query.isEmpty()) {
      runCatching { fieldFocus.requestFocus() }
    }
  }
}

@Composable
private fun WorkRow(work: SearchWork, onClick: () -> Unit) {
  // Any type other than the two known values, including null, gets the unknown label.
  val kind = when (work.type) {
    "series" -> "Série"
    "movie" -> "Film"
    else -> "Type inconnu"
  }
  val inLibrary = work.results.any { it.alreadyInLibrary }
  // Only series count seasons: null and non-positive seasons are dropped and duplicates merged, so
  // seasons 1, 1, 2 and 0 give [1, 2] and "2 saisons".
  val seasons = if (work.type == "series") Releases.groupBySeason(work.results).mapNotNull { it.season }.filter { it > 0 }.distinct() else emptyList()
  // The resolution rank falls back to quality when resolution is null; with no results best is
  // null and the "jusqu’à" part is left out.
  val best = work.results.maxByOrNull { Releases.resolutionRank(it.resolution ?: it.quality) }
  // Keeps at most three distinct non-blank language badges, in first-seen order.
  val language = work.results.flatMap { it.languageBadges }.filter { it.isNotBlank() }.distinct().take(3).joinToString(", ")
  val seeders = work.results.mapNotNull { it.seeders }.maxOrNull()
  // listOfNotNull drops absent parts, so 3 releases, best label 1080p, badges VF and VOSTFR, no
  // seasons and 42 top seeders give "3 versions · jusqu’à 1080p · VF, VOSTFR · jusqu’à 42
  // sources".
  val details = listOfNotNull(
    "${work.results.size} version" + if (work.results.size > 1) "s" else "",
    (best?.let { it.qualityLabel ?: it.resolution ?: it.quality })?.let { "jusqu’à $it" },
    language.ifEmpty { null },
    seasons.size.takeIf { it > 0 }?.let { "$it saison" + if (it > 1) "s" else "" },
    seeders?.let { "jusqu’à $it sources" }
  ).joinToString(" · ")

  ListCard(
    onClick = onClick,
    modifier = Modifier.padding(start = screenPadding, end = screenPadding, bottom = rem(1)),
    background = Color(0x0FFFFFFF),
    contentPadding = PaddingValues(horizontal = rem(1.75f), vertical = rem(1.125f))
  ) { focused ->
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The badge shows the title's first character uppercased, empty for an empty title, on a
      // gradient that turns solid accent while the card is focused.
      Text(
        text = work.title.take(1).uppercase(),
        modifier = Modifier.size(rem(4.5f))
          .background(
            Brush.linearGradient(if (focused) listOf(EvdevikColors.accent, EvdevikColors.accent) else listOf(Color(0xFF232A44), Color(0xFF141826))),
            RoundedCornerShape(rem(1))
          )
          .padding(top = rem(0.75f)),
        textAlign = TextAlign.Center,
        style = vidaaText(2.25f, 3f, FontWeight.Bold, if (focused) EvdevikColors.onAccent else EvdevikColors.text2, serif = true)
      )
      Column(modifier = Modifier.padding(start = rem(1.75f))) {
        // Kind, year when present and the library flag form one uppercased line; the flag shows if
        // any release is already in the library.
        Text(listOfNotNull(kind, work.year?.toString(), if (inLibrary) "déjà dans la bibliothèque" else null).joinToString(" · ").uppercase(),
          style = vidaaText(1.25f, 1.75f, FontWeight.SemiBold, EvdevikColors.muted, letterSpacing = 0.1.em))
        Text(work.title, modifier = Modifier.padding(vertical = rem(0.125f)), style = vidaaText(2.125f, 2.75f, FontWeight.SemiBold, Color.White), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(details, style = vidaaText(1.5f, 2.125f, color = EvdevikColors.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

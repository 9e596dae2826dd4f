/*
 * Search tests against the stub server. The library filter and C411 works are grouped with their
 * version counts, and a release is picked and sent as a download. Another source lists its own
 * versions, and the downloads board follows the stub's clock. A failing search shows each retry
 * wait before offering Réessayer.
 */
package com.evdevik.player.tv.ui

import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.CreateDownloadRequest
import com.evdevik.player.tv.domain.Releases
import com.evdevik.stubs.server.EvdevikStubServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Search, a work's versions with a download sent, the downloads board. */
class SearchTest : UiTestBase() {
    override fun seed(app: AppContainer, test: String) {
        if (test == "downloadsShowTheBoardAndOpenTheTitle") runBlocking {
            // The first C411 result for the query is sent as a download under its validated URI;
            // the !! fails the seed if validation rejects it.
            val release = app.api.search("dernier relais", "c411", "movie").results.first()
            app.api.createDownload(CreateDownloadRequest(Releases.validatedDownloadUri(release)!!, "movie", "c411", release.resultId))
        }
    }

    private fun search(query: String) {
        see("Ajouts récents")
        click("Recherche")
        type(query)
    }

    @Test fun searchFindsWorksAndSendsADownload() {
        search("nuit polaire")
        // The library filter, then the C411 works grouped by title and year.
        see("Dans votre catalogue")
        scrollTo("3 versions", substring = true)
        scrollTo("1 version · jusqu’à DVDRip", substring = true)
        click("Nuit Polaire")
        see("Versions de Nuit Polaire")
        see("WEB-DL 1080p")
        // Only the releases of this work, best first, handed over by the search.
        assertEquals(0, count("DVDRip", substring = true))
        click("Nuit.Polaire.2024.MULTi.1080p.WEB-DL.x264-EVD")
        see("Télécharger cette version ?")
        click("Télécharger")
        see("Release envoyée au serveur. Suivez sa progression dans Téléchargements.")
        see("Envoyée")
        click("Voir les téléchargements")
        see("Nuit Polaire · 2024")
    }

    @Test fun versionsSearchAnotherSource() {
        search("relais")
        scrollTo("1 version", substring = true)
        click("Le Dernier Relais")
        see("Versions de Le Dernier Relais")
        click("YggReborn")
        see("Le Dernier Relais 2022 MULTi 2160p WEB-DL x265", substring = true)
    }

    @Test fun downloadsShowTheBoardAndOpenTheTitle() {
        see("Ajouts récents")
        click("Téléchargements")
        val row = "Le.Dernier.Relais.2022.FRENCH.1080p.BluRay.x264-EVD · 2022"
        see(row)
        see("En attente")
        // Ten seconds into the download, at the next poll.
        val start = System.currentTimeMillis()
        // The stub server's clock is set 13 s past now, and idling the main looper for 10 s lets
        // the board poll again and see the download running.
        EvdevikStubServer.clock = { start + 13_000 }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        see("En cours")
        see("6 % · reste 2 min")
        click(row)
        see("Télécharger")
    }

    @Test fun failedSearchRetriesThenOffersRetry() {
        see("Ajouts récents")
        click("Recherche")
        down()
        type("nuit polaire")
        // The first temporary failure shows attempt 2 of 4 after 3 s, matching Retry's first
        // delay.
        see("C411 ne répond pas pour le moment. Nouvelle tentative (2/4) dans 3 s…")
        // The app's clock runs a second on at each look, past the 3, 8 and 20 s waits.
        rule.waitUntil(20_000) {
            // Each check advances the main looper one second, so the 31 s of waits pass within the
            // loop and end on the final failure message.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            count("La recherche n’a pas abouti. Vérifiez la connexion puis réessayez.") > 0
        }
        up()
        click("Réessayer")
        scrollTo("3 versions", substring = true)
    }
}

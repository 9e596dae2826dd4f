/*
 * Walks the Films and Séries tabs against the stub catalogue, checking that the counts follow the
 * availability filters and that a card opens its title page.
 */
package com.evdevik.player.tv.ui

import org.junit.Test

/** Films and Séries tabs: poster grid per type, filters, sort, count, opening a title. */
class CatalogTest : UiTestBase() {
    @Test fun filmsAndSeriesFilterAndOpenTitles() {
        see("Ajouts récents")
        click("Films")
        see("5 film(s)")
        click("À télécharger")
        see("2 film(s)")
        click("Disponibles")
        see("3 film(s)")
        click("Tri : Année")
        clickCard("Orbite Basse")
        see("Autres versions")
        back()
        // The filter chosen before opening a title still applies after Back.
        see("3 film(s)")

        click("Séries")
        see("2 série(s)")
        click("À télécharger")
        see("1 série(s)")
        clickCard("Marée Haute")
        see("Saisons")
    }
}

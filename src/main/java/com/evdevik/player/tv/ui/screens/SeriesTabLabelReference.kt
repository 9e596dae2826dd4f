/*
 * Function object that maps a prefilter to tabLabel over the held counts.
 */
package com.evdevik.player.tv.ui.screens

private class SeriesTabLabelReference(private val counts: LinkedHashMap<String, Int>) : (String) -> String {
    override fun invoke(prefilter: String) = tabLabel(counts, prefilter)
}

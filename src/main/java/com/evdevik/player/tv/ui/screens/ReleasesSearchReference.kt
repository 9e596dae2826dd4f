/*
 * Function object that forwards each Source to the held ReleasesViewModel's search.
 */
package com.evdevik.player.tv.ui.screens

private class ReleasesSearchReference(private val receiver: ReleasesViewModel) : (Source) -> Unit {
    override fun invoke(value: Source) = receiver.search(value)
}

/*
 * Six tone constants, with no colors or other data attached.
 */
package com.evdevik.player.tv.ui.components

enum class Tone { Accent, Glass, Muted, Warning, Success, Danger }

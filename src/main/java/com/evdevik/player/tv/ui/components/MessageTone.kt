/*
 * Three message tones as plain constants, carrying no colors or data.
 */
package com.evdevik.player.tv.ui.components

enum class MessageTone { Muted, Danger, Warning }

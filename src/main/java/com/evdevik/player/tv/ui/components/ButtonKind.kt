/*
 * Six named button variants, with no data or behavior attached.
 */
package com.evdevik.player.tv.ui.components

enum class ButtonKind { Glass, Primary, Chip, Icon, OnVideo, Track }

/*
 * Three top bar styles as plain constants carrying no data.
 */
package com.evdevik.player.tv.ui.components

enum class TopBarStyle { Solid, OverBanner, Scrolled }

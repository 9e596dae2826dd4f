package com.evdevik.player.tv.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The screens' length unit: 1 rem is 8 dp, so a 1920 × 1080 layout of 16 px rems fills the TV's
 * 960 × 540 dp screen. Example: rem(6) is 48 dp, rem(2.5f) is 20 dp.
 */
fun rem(value: Number): Dp = (value.toFloat() * 8f).dp

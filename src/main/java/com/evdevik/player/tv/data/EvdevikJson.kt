package com.evdevik.player.tv.data

import kotlinx.serialization.json.Json

/** JSON setup of the API: keys the models don't know are skipped, absent keys take the defaults. */
val evdevikJson = Json { ignoreUnknownKeys = true }

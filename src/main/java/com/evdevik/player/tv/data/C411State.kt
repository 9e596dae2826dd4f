package com.evdevik.player.tv.data

import kotlinx.serialization.Serializable

/** State of the C411 source in the sources list; the app reads none of its keys. */
@Serializable
class C411State

package com.evdevik.player.tv.player

/**
 * The coarse lifecycle of a playback attempt, surfaced to the UI so it can show a loading
 * indicator and a recoverable error.
 */
sealed interface PlayerPhase {
    /**
     * Shown while playback is starting up. The UI uses it for the loading indicator.
     */
    data object Preparing : PlayerPhase
    data object Ready : PlayerPhase

    /**
     * Playback could not start. [message] is user-facing; [canRetry] tells whether a retry
     * may be offered.
     */
    data class Failed(val message: String, val canRetry: Boolean = true) : PlayerPhase
}

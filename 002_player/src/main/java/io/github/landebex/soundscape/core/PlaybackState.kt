package io.github.landebex.soundscape.core

/**
 * Lifecycle state of a player, computed by the player's state machine.
 */
sealed interface PlaybackState {
    data object Idle : PlaybackState
    data object Buffering : PlaybackState
    data object Ready : PlaybackState
    data object Playing : PlaybackState
    data object Paused : PlaybackState
    data object Ended : PlaybackState
    data class Error(val cause: SoundscapeException) : PlaybackState
}

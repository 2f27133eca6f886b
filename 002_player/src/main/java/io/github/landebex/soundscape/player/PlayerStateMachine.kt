/*
 * Computes the next PlaybackState from the current one and an event, with no side effects; an
 * event that does not apply to the current state returns that state unchanged.
 */
package io.github.landebex.soundscape.player

import io.github.landebex.soundscape.core.PlaybackState

/**
 * Pure reducer: given a current [PlaybackState] and an incoming [PlayerEvent],
 * compute the next [PlaybackState].
 */
object PlayerStateMachine {

    fun transition(current: PlaybackState, event: PlayerEvent): PlaybackState = when (event) {
        PlayerEvent.Prepare -> if (current is PlaybackState.Idle) PlaybackState.Buffering else current
        PlayerEvent.BufferReady -> if (current == PlaybackState.Buffering) PlaybackState.Ready else current
        PlayerEvent.Play -> when (current) {
            // Play resumes from Paused and restarts from Ended; any other state, such as Idle,
            // Buffering or Error, is left as is.
            PlaybackState.Ready, PlaybackState.Paused, PlaybackState.Ended -> PlaybackState.Playing
            else -> current
        }
        PlayerEvent.Pause -> if (current == PlaybackState.Playing) PlaybackState.Paused else current
        // Stop, Completed and Failed apply from any state, including Error.
        PlayerEvent.Stop -> PlaybackState.Idle
        PlayerEvent.Completed -> PlaybackState.Ended
        is PlayerEvent.Failed -> PlaybackState.Error(event.cause)
    }
}

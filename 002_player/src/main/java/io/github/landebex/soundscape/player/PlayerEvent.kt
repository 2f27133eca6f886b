/*
 * Lists the inputs that PlayerStateMachine.transition reduces over; six are payload-free
 * singletons matched directly in its when branches.
 */
package io.github.landebex.soundscape.player

import io.github.landebex.soundscape.core.SoundscapeException

/**
 * Events consumed by [PlayerStateMachine] to compute the next
 * [io.github.landebex.soundscape.core.PlaybackState].
 */
sealed interface PlayerEvent {
    data object Prepare : PlayerEvent
    data object BufferReady : PlayerEvent
    data object Play : PlayerEvent
    data object Pause : PlayerEvent
    data object Stop : PlayerEvent
    data object Completed : PlayerEvent
    /**
     * Its cause is carried into PlaybackState.Error.
     */
    data class Failed(val cause: SoundscapeException) : PlayerEvent
}

package io.github.landebex.soundscape.core

/**
 * A playback failure, carried by [PlaybackState.Error].
 */
class SoundscapeException(message: String, cause: Throwable? = null) : Exception(message, cause)

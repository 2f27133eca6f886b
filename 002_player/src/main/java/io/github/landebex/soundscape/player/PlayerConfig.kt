package io.github.landebex.soundscape.player

/**
 * Configuration applied at player construction time.
 */
data class PlayerConfig(
    val handleAudioFocus: Boolean = true,
    val bufferTargetMs: Long = 5_000L,
    val pauseOnBecomeNoisy: Boolean = true,
    val preferLowLatency: Boolean = false,
)

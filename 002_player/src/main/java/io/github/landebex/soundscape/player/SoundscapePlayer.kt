package io.github.landebex.soundscape.player

import android.content.Context
import io.github.landebex.soundscape.core.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * Public playback engine. Constructed via [SoundscapePlayer.create].
 *
 * The player exposes its state as observable [StateFlow]s and is
 * driven by command methods.
 */
interface SoundscapePlayer : AutoCloseable {

    /** Current lifecycle state. */
    val state: StateFlow<PlaybackState>

    /** Current playback position. */
    val position: Flow<Duration>

    /** Current item's duration. */
    val duration: StateFlow<Duration>

    /** Current item, or null when there is none. */
    val currentItem: StateFlow<MediaItem?>

    /** Current volume. */
    val volume: StateFlow<Float>

    fun setQueue(items: List<MediaItem>, startAt: Int = 0)

    fun play()

    fun pause()

    fun stop()

    fun seekTo(position: Duration)

    fun skipToNext()

    fun skipToPrev()

    fun setSpeed(rate: Float)

    fun setVolume(volume: Float)

    /**
     * Sets the duration over which the player fades out the outgoing track while fading in the next one.
     */
    fun setCrossfade(duration: Duration)

    /**
     * Attaches an effects chain handle for audio processing.
     *
     * Pass null to detach / disable the chain.
     */
    fun setEffectsChainHandle(handle: Any?)

    companion object {
        // Defaults to PlayerConfig(), which handles audio focus, pauses on becoming noisy and
        // targets a 5000 ms buffer. Settings are fixed here at construction, so changing them
        // means creating a new player.
        fun create(context: Context, config: PlayerConfig = PlayerConfig()): SoundscapePlayer =
            createPlatformPlayer(context, config)
    }
}

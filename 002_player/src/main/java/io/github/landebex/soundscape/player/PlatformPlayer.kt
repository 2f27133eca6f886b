package io.github.landebex.soundscape.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import io.github.landebex.soundscape.core.PlaybackState
import io.github.landebex.soundscape.core.SoundscapeException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal fun createPlatformPlayer(context: Context, config: PlayerConfig): SoundscapePlayer =
    MediaPlayerSoundscapePlayer(context, config)

/**
 * [SoundscapePlayer] on Android's [MediaPlayer]. Its state changes only through
 * [PlayerStateMachine]; it is driven from the main thread.
 */
internal class MediaPlayerSoundscapePlayer(
    private val context: Context,
    private val config: PlayerConfig,
) : SoundscapePlayer {

    private val queue = PlayerQueue()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val _duration = MutableStateFlow(Duration.ZERO)
    override val duration: StateFlow<Duration> = _duration.asStateFlow()

    private val _currentItem = MutableStateFlow<MediaItem?>(null)
    override val currentItem: StateFlow<MediaItem?> = _currentItem.asStateFlow()

    private val _volume = MutableStateFlow(1f)
    override val volume: StateFlow<Float> = _volume.asStateFlow()

    override val position: Flow<Duration> = flow {
        while (true) {
            emit(currentPosition())
            delay(POSITION_INTERVAL)
        }
    }

    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .apply { if (config.preferLowLatency) setFlags(AudioAttributes.FLAG_LOW_LATENCY) }
        .build()

    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        // Every kind of focus loss is negative.
        .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
        .build()

    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = pause()
    }

    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false
    private var speed = 1f
    /** Playing, or about to once the item is prepared. */
    private val playing get() = _state.value == PlaybackState.Playing || playWhenReady
    private var crossfade = Duration.ZERO
    private var effectsChain: Any? = null

    init {
        if (config.pauseOnBecomeNoisy) {
            context.registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        }
    }

    override fun setQueue(items: List<MediaItem>, startAt: Int) {
        queue.set(items, startAt)
        load(play = false)
    }

    override fun play() {
        when (_state.value) {
            // After stop() the item was released, so it is loaded again.
            PlaybackState.Idle -> if (queue.current != null) load(play = true)
            PlaybackState.Buffering -> playWhenReady = true
            PlaybackState.Ready, PlaybackState.Paused, PlaybackState.Ended -> start()
            else -> Unit
        }
    }

    override fun pause() {
        playWhenReady = false
        if (_state.value != PlaybackState.Playing) return
        player?.pause()
        dispatch(PlayerEvent.Pause)
    }

    override fun stop() {
        releasePlayer()
        abandonFocus()
        dispatch(PlayerEvent.Stop)
    }

    override fun seekTo(position: Duration) {
        if (prepared) player?.seekTo(position.inWholeMilliseconds.toInt())
    }

    override fun skipToNext() {
        if (queue.next() != null) load(play = playing)
    }

    override fun skipToPrev() {
        if (queue.prev() != null) load(play = playing)
    }

    override fun setSpeed(rate: Float) {
        speed = rate
        // Setting a speed starts a paused MediaPlayer, so it is set now only while playing.
        if (_state.value == PlaybackState.Playing) player?.playbackParams = PlaybackParams().setSpeed(rate)
    }

    override fun setVolume(volume: Float) {
        _volume.value = volume
        player?.setVolume(volume, volume)
    }

    override fun setCrossfade(duration: Duration) {
        crossfade = duration
    }

    override fun setEffectsChainHandle(handle: Any?) {
        effectsChain = handle
    }

    override fun close() {
        releasePlayer()
        abandonFocus()
        if (config.pauseOnBecomeNoisy) context.unregisterReceiver(noisyReceiver)
    }

    private fun dispatch(event: PlayerEvent) {
        _state.value = PlayerStateMachine.transition(_state.value, event)
    }

    /** Loads the queue's current item, starting it once prepared when [play] is set. */
    private fun load(play: Boolean) {
        releasePlayer()
        dispatch(PlayerEvent.Stop)
        val item = queue.current
        _currentItem.value = item
        _duration.value = Duration.ZERO
        playWhenReady = play
        if (item == null) return
        dispatch(PlayerEvent.Prepare)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(attributes)
            mp.setVolume(_volume.value, _volume.value)
            mp.setOnPreparedListener { onPrepared(it) }
            mp.setOnCompletionListener { onCompletion() }
            mp.setOnErrorListener { _, what, extra -> fail(SoundscapeException("MediaPlayer error $what ($extra)")); true }
            mp.setDataSource(context, item.uri)
            mp.prepareAsync()
        } catch (e: Exception) {
            fail(SoundscapeException("Cannot open ${item.uri}", e))
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        prepared = true
        _duration.value = mp.duration.milliseconds
        dispatch(PlayerEvent.BufferReady)
        if (playWhenReady) start()
    }

    private fun start() {
        val mp = player ?: return
        if (config.handleAudioFocus &&
            audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) return
        playWhenReady = false
        mp.start()
        mp.playbackParams = PlaybackParams().setSpeed(speed)
        dispatch(PlayerEvent.Play)
    }

    private fun onCompletion() {
        if (queue.next() != null) load(play = true) else dispatch(PlayerEvent.Completed)
    }

    private fun fail(cause: SoundscapeException) {
        releasePlayer()
        dispatch(PlayerEvent.Failed(cause))
    }

    private fun currentPosition(): Duration =
        if (prepared) player?.currentPosition?.milliseconds ?: Duration.ZERO else Duration.ZERO

    private fun releasePlayer() {
        player?.release()
        player = null
        prepared = false
        playWhenReady = false
    }

    private fun abandonFocus() {
        if (config.handleAudioFocus) audioManager.abandonAudioFocusRequest(focusRequest)
    }

    private companion object {
        val POSITION_INTERVAL: Duration = 200.milliseconds
    }
}

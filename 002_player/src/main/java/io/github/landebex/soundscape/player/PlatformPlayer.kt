/*
 * Plays a queue of media items with Android's MediaPlayer and publishes the state, duration,
 * current item, volume and position as flows. Each public call releases, loads or starts a
 * MediaPlayer and then passes a PlayerEvent to PlayerStateMachine through dispatch, the only
 * writer of the state. While playing, a 50 ms tick on the main looper sets the volume from the
 * chain's fade. When a crossfade is set, the tick also starts the next item's player near the end
 * of the current one, and onCompletion then swaps that player in or loads the next item.
 */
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
import android.os.Handler
import android.os.Looper
import io.github.landebex.soundscape.core.PlaybackState
import io.github.landebex.soundscape.core.SoundscapeException
import io.github.landebex.soundscape.effects.AndroidEffectsBridge
import io.github.landebex.soundscape.effects.Effect
import io.github.landebex.soundscape.effects.EffectsChain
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
 * [PlayerStateMachine]; it is driven from the main thread, where a tick ramps the volumes for fades
 * and crossfades. Every MediaPlayer it creates shares one audio session, which holds the effects.
 */
internal class MediaPlayerSoundscapePlayer(
    private val context: Context,
    private val config: PlayerConfig,
) : SoundscapePlayer {

    private val queue = PlayerQueue()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    // One session id serves the player's whole lifetime. Every MediaPlayer joins it in open, so
    // the effects on it cover each item and both sides of a crossfade.
    private val sessionId = audioManager.generateAudioSessionId()
    private val effects = AndroidEffectsBridge(sessionId)

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val _duration = MutableStateFlow(Duration.ZERO)
    override val duration: StateFlow<Duration> = _duration.asStateFlow()

    private val _currentItem = MutableStateFlow<MediaItem?>(null)
    override val currentItem: StateFlow<MediaItem?> = _currentItem.asStateFlow()

    private val _volume = MutableStateFlow(1f)
    override val volume: StateFlow<Float> = _volume.asStateFlow()

    // A cold flow: each collector polls the position every 200 ms for as long as it collects.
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

    // Requested on each start when handleAudioFocus is set, and abandoned by stop and close.
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        // Every kind of focus loss is negative.
        .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
        .build()

    // Registered in init only when pauseOnBecomeNoisy is set, and unregistered in close under the
    // same condition.
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = pause()
    }

    private var player: MediaPlayer? = null
    // Seeks, position reads and volume changes on the main player wait for this flag;
    // releasePlayer clears it.
    private var prepared = false
    // Set by load and by play while buffering, and cleared by start, pause and releasePlayer.
    // onPrepared starts playback only while it is still set.
    private var playWhenReady = false
    private var speed = 1f
    /** Playing, or about to once the item is prepared. */
    private val playing get() = _state.value == PlaybackState.Playing || playWhenReady
    private var crossfade = Duration.ZERO
    private var fade = Effect.Fade()

    /** The next item's player during a crossfade, created [crossfade] before the current one ends. */
    private var incoming: MediaPlayer? = null
    // Set once the incoming player is prepared and started. Until then fadingIn is null and the
    // current player is not ramped down.
    private var incomingStarted = false
    private val fadingIn get() = incoming?.takeIf { incomingStarted }

    private val tick = object : Runnable {
        override fun run() {
            // The tick stops itself when no player is loaded.
            val mp = player ?: return
            val next = queue.nextItem
            // Example: with a 3 s item and a 1 s crossfade, the first tick at or after 2 s creates
            // the incoming player. The incoming == null check keeps later ticks from creating
            // another.
            if (crossfade > Duration.ZERO && incoming == null && next != null &&
                (mp.duration - mp.currentPosition).milliseconds <= crossfade
            ) {
                MediaPlayer().also { incoming = it }.open(next) {
                    incomingStarted = true
                    it.startAtSpeed()
                    applyVolume()
                }
            }
            applyVolume()
            // start removes pending callbacks before it runs the tick, so only one chain of ticks
            // exists.
            handler.postDelayed(this, TICK.inWholeMilliseconds)
        }
    }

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
        // Playing and Error fall to the else branch and do nothing.
        when (_state.value) {
            // After stop() the item was released, so it is loaded again.
            PlaybackState.Idle -> if (queue.current != null) load(play = true)
            // The item is still preparing, so onPrepared starts playback once it is ready.
            PlaybackState.Buffering -> playWhenReady = true
            PlaybackState.Ready, PlaybackState.Paused, PlaybackState.Ended -> start()
            else -> Unit
        }
    }

    override fun pause() {
        // Cleared before the state check, so a pause while buffering cancels the pending start.
        playWhenReady = false
        if (_state.value != PlaybackState.Playing) return
        // A crossfade in progress is abandoned, and the outgoing player stays current.
        releaseIncoming()
        handler.removeCallbacks(tick)
        player?.pause()
        dispatch(PlayerEvent.Pause)
    }

    override fun stop() {
        // The queue keeps its position, so play() from Idle reloads the same item.
        releasePlayer()
        abandonFocus()
        dispatch(PlayerEvent.Stop)
    }

    override fun seekTo(position: Duration) {
        // Any incoming player is dropped; a later tick creates a new one if the new position is
        // within the crossfade of the end.
        releaseIncoming()
        // A seek made before the item is prepared is ignored; milliseconds are narrowed to Int for
        // MediaPlayer.
        if (prepared) player?.seekTo(position.inWholeMilliseconds.toInt())
    }

    override fun skipToNext() {
        // The new item keeps the old one's playing or paused intent. At either end of the queue
        // nothing changes.
        if (queue.next() != null) load(play = playing)
    }

    override fun skipToPrev() {
        if (queue.prev() != null) load(play = playing)
    }

    override fun setSpeed(rate: Float) {
        // Kept for startAtSpeed, which applies it on every start.
        speed = rate
        // Setting a speed starts a paused MediaPlayer, so it is set now only while playing.
        if (_state.value == PlaybackState.Playing) {
            listOfNotNull(player, fadingIn).forEach { it.playbackParams = PlaybackParams().setSpeed(rate) }
        }
    }

    override fun setVolume(volume: Float) {
        _volume.value = volume
        applyVolume()
    }

    override fun setCrossfade(duration: Duration) {
        crossfade = duration
    }

    override fun setEffectsChainHandle(handle: Any?) {
        // A non-null handle that is not an EffectsChain throws ClassCastException here.
        val chain = handle as EffectsChain?
        fade = chain?.items?.filterIsInstance<Effect.Fade>()?.lastOrNull() ?: Effect.Fade()
        if (chain == null) effects.release() else effects.apply(chain)
        applyVolume()
    }

    override fun close() {
        releasePlayer()
        effects.release()
        abandonFocus()
        if (config.pauseOnBecomeNoisy) context.unregisterReceiver(noisyReceiver)
    }

    private fun dispatch(event: PlayerEvent) {
        // Every state change goes through the state machine's rules here.
        _state.value = PlayerStateMachine.transition(_state.value, event)
    }

    /** Loads the queue's current item, starting it once prepared when [play] is set. */
    private fun load(play: Boolean) {
        // Order matters here. releasePlayer clears playWhenReady, so playWhenReady is set only
        // afterwards. Stop moves any state, Error included, back to Idle before preparing.
        releasePlayer()
        dispatch(PlayerEvent.Stop)
        val item = queue.current
        _currentItem.value = item
        _duration.value = Duration.ZERO
        playWhenReady = play
        // An empty queue leaves the player Idle with no item.
        if (item == null) return
        dispatch(PlayerEvent.Prepare)
        MediaPlayer().also { player = it }.open(item) { onPrepared(it) }
    }

    private fun MediaPlayer.open(item: MediaItem, onPrepared: (MediaPlayer) -> Unit) {
        try {
            // The session is set before setDataSource, which is where MediaPlayer requires it.
            audioSessionId = sessionId
            setAudioAttributes(attributes)
            setOnPreparedListener(onPrepared)
            setOnCompletionListener { onCompletion() }
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // onCompletion.
            setOnErrorListener { _, what, extra -> fail(SoundscapeException("MediaPlayer error $what ($extra)")); true }
            setDataSource(context, item.uri)
            prepareAsync()
        } catch (e: Exception) {
            // The setters and setDataSource can throw, for example for a missing source; the
            // failure becomes the Error state.
            fail(SoundscapeException("Cannot open ${item.uri}", e))
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        // Only the main player's preparation arrives here. The incoming player's own callback
        // leaves prepared alone.
        prepared = true
        _duration.value = mp.duration.milliseconds
        dispatch(PlayerEvent.BufferReady)
        if (playWhenReady) start()
    }

    private fun start() {
        val mp = player ?: return
        // When focus handling is on and the request is denied, nothing starts and playWhenReady
        // keeps its value.
        if (config.handleAudioFocus &&
            audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) return
        playWhenReady = false
        mp.startAtSpeed()
        dispatch(PlayerEvent.Play)
        handler.removeCallbacks(tick)
        // The first tick runs now, so the volume is set before the first 50 ms pass.
        tick.run()
    }

    private fun MediaPlayer.startAtSpeed() {
        start()
        // Speed is applied again on every start, so a setSpeed made while not playing takes effect
        // here.
        playbackParams = PlaybackParams().setSpeed(speed)
    }

    private fun onCompletion() {
        // Non-null only once the incoming player has started; a player still preparing counts as
        // none.
        val next = fadingIn
        when {
            // The crossfade is over: the next item, already playing, becomes the current one.
            next != null -> {
                incoming = null
                incomingStarted = false
                // The started incoming player becomes current without a reload, so the state stays
                // Playing and the tick goes on with the new player.
                player?.release()
                player = next
                queue.next()
                _currentItem.value = queue.current
                _duration.value = next.duration.milliseconds
            }
            // The condition itself advances the queue. load then releases any incoming player that
            // is still preparing.
            queue.next() != null -> load(play = true)
            else -> {
                handler.removeCallbacks(tick)
                // The last item has finished, so the tick stops and the state becomes Ended.
                dispatch(PlayerEvent.Completed)
            }
        }
    }

    /**
     * Sets each player to the set volume, lowered by the chain's fade and, during a crossfade, by
     * the outgoing ramp down and the incoming ramp up.
     */
    private fun applyVolume() {
        val next = fadingIn
        // The main player ramps out over the crossfade only once the incoming player is playing.
        if (prepared) player?.rampVolume(Duration.ZERO, if (next != null) crossfade else Duration.ZERO)
        next?.rampVolume(crossfade, Duration.ZERO)
    }

    private fun MediaPlayer.rampVolume(rampIn: Duration, rampOut: Duration) {
        val elapsed = currentPosition.milliseconds
        val left = duration.milliseconds - elapsed
        // Example: with volume 0.8 and a 1 s fade in, 500 ms into the item the ramp gives 0.5, so
        // both channels get 0.4. During a 1 s crossfade of 3 s items at 2.25 s, the outgoing
        // player has 750 ms left (0.75) and the incoming one is 250 ms in (0.25).
        val gain = _volume.value * minOf(ramp(elapsed, fade.`in`), ramp(elapsed, rampIn), ramp(left, fade.out), ramp(left, rampOut))
        setVolume(gain, gain)
    }

    /** 0 at the start of a ramp [over] that long, 1 at its end and after; a zero ramp is 1. */
    private fun ramp(time: Duration, over: Duration): Float =
        if (over > Duration.ZERO) (time / over).toFloat().coerceIn(0f, 1f) else 1f

    private fun fail(cause: SoundscapeException) {
        // The player is released before the event, so a failed item leaves no player behind.
        releasePlayer()
        dispatch(PlayerEvent.Failed(cause))
    }

    private fun currentPosition(): Duration =
        if (prepared) player?.currentPosition?.milliseconds ?: Duration.ZERO else Duration.ZERO

    private fun releaseIncoming() {
        incoming?.release()
        incoming = null
        incomingStarted = false
    }

    private fun releasePlayer() {
        releaseIncoming()
        // Stopping the tick here keeps it from reaching a released player.
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        // Clearing both flags keeps a pending start or the old prepared state from carrying over
        // to the next item.
        prepared = false
        playWhenReady = false
    }

    private fun abandonFocus() {
        if (config.handleAudioFocus) audioManager.abandonAudioFocusRequest(focusRequest)
    }

    private companion object {
        val POSITION_INTERVAL: Duration = 200.milliseconds
        val TICK: Duration = 50.milliseconds
    }
}

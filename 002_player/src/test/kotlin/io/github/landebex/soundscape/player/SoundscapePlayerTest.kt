/*
 * Drives the MediaPlayer-backed SoundscapePlayer under Robolectric. ShadowMediaPlayer gives every
 * item 3 s and prepares it without delay unless a test sets otherwise. Tests advance the main
 * looper's clock with idle, which runs preparation, completion, broadcasts and the player's 50 ms
 * tick. They then check the public flows and the shadow of each created MediaPlayer. created holds
 * every MediaPlayer in creation order, so tests index it to tell the outgoing and incoming players
 * of a crossfade apart.
 */
package io.github.landebex.soundscape.player

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.PresetReverb
import android.net.Uri
import android.os.Looper
import io.github.landebex.soundscape.core.PlaybackState
import io.github.landebex.soundscape.effects.EffectsChain
import io.github.landebex.soundscape.effects.ReverbPreset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** Records the speed that MediaPlayer is given, which ShadowMediaPlayer drops. */
@Implements(MediaPlayer::class)
class SpeedRecordingMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    fun setPlaybackParams(params: PlaybackParams) {
        // Records the speed in place of ShadowMediaPlayer's own handling.
        speed = params.speed
    }

    companion object {
        /**
         * Shared by every instance and test, so each test sees the last speed set anywhere.
         */
        var speed = 0f
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeedRecordingMediaPlayer::class])
class SoundscapePlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val items = listOf("a", "b", "c").map { MediaItem(Uri.parse("file:///music/$it.mp3")) }
    private val created = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // MediaInfo takes the duration and the preparation delay, both in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> created += mp }
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; with 0 it runs only what is
     * already pending.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun playerWithQueue(config: PlayerConfig = PlayerConfig()) =
        SoundscapePlayer.create(context, config).apply { setQueue(items); idle() }

    @Test
    fun setQueuePreparesTheCurrentItem() {
        val player = playerWithQueue()
        assertEquals(PlaybackState.Ready, player.state.value)
        assertEquals(items[0], player.currentItem.value)
        assertEquals(3.seconds, player.duration.value)

        player.setQueue(emptyList())
        assertEquals(PlaybackState.Idle, player.state.value)
        assertNull(player.currentItem.value)
    }

    @Test
    fun playsTheQueueThroughToEnded() {
        val player = playerWithQueue()
        player.play()
        assertEquals(PlaybackState.Playing, player.state.value)
        // The first item completes at 3 s. With no crossfade, onCompletion loads the next item
        // with play set, so the player is Playing again within the extra 100 ms.
        idle(3_100)
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
        // By 9.2 s the third item has ended as well, and the queue has no next item.
        idle(6_100)
        assertEquals(items[2], player.currentItem.value)
        assertEquals(PlaybackState.Ended, player.state.value)

        // play from Ended starts the current item again.
        player.play()
        assertEquals(PlaybackState.Playing, player.state.value)
    }

    @Test
    fun playWhileBufferingOrAfterStopPlaysOnceReady() {
        // A 500 ms preparation delay keeps the player Buffering long enough to call play.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3_000, 500) }
        val player = SoundscapePlayer.create(context)
        player.setQueue(items)
        player.play()
        assertEquals(PlaybackState.Buffering, player.state.value)
        idle(600)
        assertEquals(PlaybackState.Playing, player.state.value)

        player.stop()
        assertEquals(PlaybackState.Idle, player.state.value)
        assertEquals(items[0], player.currentItem.value)
        // stop releases the MediaPlayer but keeps the item, and the position is zero because
        // nothing is prepared.
        assertEquals(0.seconds, runBlocking { player.position.first() })
        player.play()
        idle(600)
        assertEquals(PlaybackState.Playing, player.state.value)
    }

    @Test
    fun pauseResumeAndSeekMoveThePosition() {
        val player = playerWithQueue()
        player.play()
        idle(1_000)
        player.pause()
        assertEquals(PlaybackState.Paused, player.state.value)
        idle(1_000)
        // The paused MediaPlayer's clock stops, so a further second of idle leaves the position at
        // 1 s.
        assertEquals(1.seconds, runBlocking { player.position.first() })

        player.seekTo(2.seconds)
        idle()
        player.play()
        idle(500)
        assertEquals(PlaybackState.Playing, player.state.value)
        // The seek to 2 s plus 500 ms of playing gives 2.5 s.
        assertEquals(2_500.milliseconds, runBlocking { player.position.first() })
    }

    @Test
    fun skipMovesInTheQueueAndStopsAtItsEnds() {
        val player = playerWithQueue()
        // skipToPrev at the first item changes nothing.
        player.skipToPrev()
        assertEquals(items[0], player.currentItem.value)
        player.play()
        player.skipToNext()
        player.skipToNext()
        // The third skip, at the last item, changes nothing. Each skip while Playing reloads with
        // play set, so idle brings the player back to Playing.
        player.skipToNext()
        idle()
        assertEquals(items[2], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
        player.skipToPrev()
        idle()
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
    }

    @Test
    fun speedAndVolumeReachTheMediaPlayer() {
        val player = playerWithQueue()
        // Set while Ready, the speed is only stored; it reaches the MediaPlayer when play starts
        // it.
        player.setSpeed(1.5f)
        player.setVolume(0.4f)
        player.play()
        assertEquals(1.5f, SpeedRecordingMediaPlayer.speed)
        assertEquals(0.4f, player.volume.value)
        // With no fade, every ramp is 1 and the volume reaches both channels unchanged.
        assertEquals(0.4f, shadowOf(created.last()).leftVolume)
        assertEquals(0.4f, shadowOf(created.last()).rightVolume)
    }

    @Test
    fun audioFocusLossAndBecomingNoisyPause() {
        val player = playerWithQueue(PlayerConfig(preferLowLatency = true))
        val audioManager = shadowOf(context.getSystemService(AudioManager::class.java))
        player.play()
        // A transient loss is a negative change, so the listener pauses.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlaybackState.Paused, player.state.value)

        player.play()
        context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // idle delivers the broadcast to the receiver.
        idle()
        assertEquals(PlaybackState.Paused, player.state.value)

        val flags = shadowOf(created.last()).audioAttributes.flags
        // preferLowLatency is expected as a flag on the MediaPlayer's audio attributes.
        assertTrue(flags and AudioAttributes.FLAG_LOW_LATENCY != 0)
        player.stop()
        // stop abandons the focus request, since the default config handles audio focus.
        assertTrue(audioManager.lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun failuresEndInErrorAndSetQueueStartsAfresh() {
        // setDataSource throws for the first item, so open turns the failure into Error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, items[0].uri), IOException("missing"))
        val player = playerWithQueue()
        assertTrue(player.state.value is PlaybackState.Error)

        // load moves Error back to Idle through Stop before it prepares the second item.
        player.setQueue(items, startAt = 1)
        idle()
        assertEquals(PlaybackState.Ready, player.state.value)
        // An error reported by the MediaPlayer itself also ends in Error.
        shadowOf(created.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(player.state.value is PlaybackState.Error)
    }

    @Test
    fun closeReleasesTheMediaPlayer() {
        val player = playerWithQueue()
        player.close()
        assertEquals(State.END, shadowOf(created.last()).state)
    }

    /**
     * Reads a private field by reflection, so these tests depend on the field names effects,
     * audioSessionId and presetReverb.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Left volumes of all created players, released ones included, in creation order.
     */
    private fun volumes() = created.map { shadowOf(it).leftVolume }

    @Test
    fun theChainGoesOntoThePlayersSessionAndNullReleasesIt() {
        val player = playerWithQueue()
        player.setEffectsChainHandle(EffectsChain().reverb(ReverbPreset.Hall))
        val bridge = player.field("effects")!!
        // The bridge must be on the same session as the single MediaPlayer.
        assertEquals(created.single().audioSessionId, bridge.field("audioSessionId"))
        val reverb = bridge.field("presetReverb") as PresetReverb
        assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.preset)

        player.setEffectsChainHandle(null)
        // Reading enabled from a released effect fails, which is how the release shows.
        assertTrue(runCatching { reverb.enabled }.isFailure)
    }

    @Test
    fun aFadeRampsEachItemInAndOut() {
        val player = playerWithQueue()
        player.setVolume(0.8f)
        player.setEffectsChainHandle(EffectsChain().fade(1.seconds, 1.seconds))
        player.play()
        idle(500)
        // 0.8 × 500/1000 = 0.4 during the 1 s fade in.
        assertEquals(0.4f, volumes().single(), 0.01f)
        idle(1_000)
        // At 1.5 s the fade in is over and the volume is back at 0.8.
        assertEquals(0.8f, volumes().single(), 0.01f)
        idle(1_000)
        // At 2.5 s, 500 ms of the 3 s item are left, so the fade out gives 0.8 × 0.5 = 0.4. The
        // volume flow itself stays at 0.8.
        assertEquals(0.4f, volumes().single(), 0.01f)
        assertEquals(0.8f, player.volume.value)
    }

    @Test
    fun aCrossfadeOverlapsTheItemsAndEndsOnTheNext() {
        val player = playerWithQueue()
        player.setCrossfade(1.seconds)
        player.play()
        idle(2_250)
        // At 2.25 s the outgoing player has 750 ms left of its 1 s ramp out. The incoming player,
        // started at 2 s, is 250 ms into its ramp in.
        assertEquals(listOf(0.75f, 0.25f), volumes())
        // Both players share one session, so the effects cover both.
        assertEquals(1, created.map { it.audioSessionId }.toSet().size)

        idle(1_250)
        // After 3.5 s the first item has completed and its player is released. The incoming
        // player, 1.5 s in and past its ramp, is current at full volume.
        assertEquals(State.END, shadowOf(created[0]).state)
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
        assertEquals(1f, volumes()[1])
    }

    @Test
    fun skipDuringACrossfadeLeavesOnePlayer() {
        val player = playerWithQueue()
        player.setCrossfade(1.seconds)
        player.play()
        // At 2.5 s the incoming player is already playing alongside the first.
        idle(2_500)
        player.skipToNext()
        idle()
        // skipToNext releases both players and loads a single new one.
        assertEquals(1, created.count { shadowOf(it).state != State.END })
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
    }
}

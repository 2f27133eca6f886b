package io.github.landebex.soundscape.player

import android.media.MediaPlayer
import android.media.audiofx.PresetReverb
import android.net.Uri
import android.os.Looper
import io.github.landebex.soundscape.core.PlaybackState
import io.github.landebex.soundscape.effects.EffectsChain
import io.github.landebex.soundscape.effects.ReverbPreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class PlayerEffectsTest {
    private val items = listOf("a", "b", "c").map { MediaItem(Uri.parse("file:///music/$it.mp3")) }
    private val created = mutableListOf<MediaPlayer>()
    private val player = SoundscapePlayer.create(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> created += mp }
        player.setQueue(items)
        idle()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun volumes() = created.map { shadowOf(it).leftVolume }

    @Test
    fun theChainGoesOntoThePlayersSessionAndNullReleasesIt() {
        player.setEffectsChainHandle(EffectsChain().reverb(ReverbPreset.Hall))
        val bridge = player.field("effects")!!
        assertEquals(created.single().audioSessionId, bridge.field("audioSessionId"))
        val reverb = bridge.field("presetReverb") as PresetReverb
        assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.preset)

        player.setEffectsChainHandle(null)
        assertTrue(runCatching { reverb.enabled }.isFailure)
    }

    @Test
    fun aFadeRampsEachItemInAndOut() {
        player.setVolume(0.8f)
        player.setEffectsChainHandle(EffectsChain().fade(1.seconds, 1.seconds))
        player.play()
        idle(500)
        assertEquals(0.4f, volumes().single(), 0.01f)
        idle(1_000)
        assertEquals(0.8f, volumes().single(), 0.01f)
        idle(1_000)
        assertEquals(0.4f, volumes().single(), 0.01f)
        assertEquals(0.8f, player.volume.value)
    }

    @Test
    fun aCrossfadeOverlapsTheItemsAndEndsOnTheNext() {
        player.setCrossfade(1.seconds)
        player.play()
        idle(2_250)
        assertEquals(listOf(0.75f, 0.25f), volumes())
        assertEquals(1, created.map { it.audioSessionId }.toSet().size)

        idle(1_250)
        assertEquals(State.END, shadowOf(created[0]).state)
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
        assertEquals(1f, volumes()[1])
    }

    @Test
    fun skipDuringACrossfadeLeavesOnePlayer() {
        player.setCrossfade(1.seconds)
        player.play()
        idle(2_500)
        player.skipToNext()
        idle()
        assertEquals(1, created.count { shadowOf(it).state != State.END })
        assertEquals(items[1], player.currentItem.value)
        assertEquals(PlaybackState.Playing, player.state.value)
    }
}

/*
 * Runs the library end to end under Robolectric. A chain of equalizer, reverb, compressor, gain
 * and fade is applied in Kotlin to a one-second 1 kHz tone. The same chain and a 1 s crossfade
 * then go to a player with three 4 s items. The test prints the tone's peak before and after
 * processing. Every half second it also prints the state, item, position and live players' volumes
 * while it advances the main looper's clock by hand.
 */
package io.github.landebex.soundscape.player

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import io.github.landebex.soundscape.effects.EffectsChain
import io.github.landebex.soundscape.effects.EqBand
import io.github.landebex.soundscape.effects.PureKotlinEffectsProcessor
import io.github.landebex.soundscape.effects.ReverbPreset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.time.Duration.Companion.seconds

/**
 * The library as an app uses it, hosted by Robolectric (see the README for the command): effects on a
 * generated tone, then a player with that chain and a crossfade playing a queue through.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun run() {
        val chain = EffectsChain()
            .equalizer(listOf(EqBand(1000f, 6f)))
            .reverb(ReverbPreset.Hall, 0.3f)
            .compressor(-12f, 4f)
            .gain(-3f)
            .fade(1.seconds, 1.seconds)
        // 48,000 samples at a peak of 0.3, which is one second of 1 kHz at 48 kHz.
        val tone = FloatArray(48_000) { 0.3f * sin(2 * PI * 1000 * it / 48_000).toFloat() }
        println("1 kHz tone: peak %.3f".format(tone.maxOf { abs(it) }))
        // A copy is processed, so tone still holds the input.
        val processed = PureKotlinEffectsProcessor(48_000f, chain).process(tone.copyOf())
        println("after EQ +6 dB, reverb, compressor, gain -3 dB: peak %.3f".format(processed.maxOf { abs(it) }))

        // The host's part: each item lasts 4 s, and the host sees the MediaPlayers and their volumes.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(4_000, 0) }
        val mediaPlayers = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer the player creates, including the incoming player of each
        // crossfade.
        ShadowMediaPlayer.setCreateListener { mp, _ -> mediaPlayers += mp }

        val player = SoundscapePlayer.create(RuntimeEnvironment.getApplication())
        player.setEffectsChainHandle(chain)
        player.setCrossfade(1.seconds)
        player.setQueue(listOf("intro", "theme", "outro").map { MediaItem(Uri.parse("file:///music/$it.ogg")) })
        player.play()
        // 21 steps of 500 ms print looper time from 0 to 10 s, which covers the three overlapping
        // items.
        for (step in 0..20) {
            // Released players are in state END and are left out of the volume list.
            val volumes = mediaPlayers.filter { shadowOf(it).state != State.END }
                .joinToString { "%.2f".format(shadowOf(it).leftVolume) }
            // position.first() takes a single emission from the polling flow.
            println(
                "%4.1f s  %-9s %-22s at %-6s volumes [%s]".format(
                    step / 2.0, player.state.value, player.currentItem.value?.uri,
                    runBlocking { player.position.first() }, volumes,
                )
            )
            // Advancing the main looper drives the 50 ms tick, the preparations and the
            // completions.
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        }
        // Releases the players, the effects and the noisy receiver.
        player.close()
    }
}

/*
 * Checks under Robolectric that AndroidEffectsBridge turns an EffectsChain into platform audio
 * effects on one audio session. Two shadows act as the device: DeviceEqualizer gives the equalizer
 * five bands and a level range and counts its releases, and MissingLoudnessEnhancer makes creating
 * a loudness enhancer throw. The tests read the bridge's private effect fields through held, and
 * they judge an effect freed when reading its enabled flag fails. They therefore depend on the
 * bridge's field names and on apply replacing every effect the bridge held before.
 */
package io.github.landebex.soundscape.effects

import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/** An equalizer with a device's five bands (60 Hz to 14 kHz) and a ±15 dB range. */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    /**
     * Answers the equalizer's parameter queries. The request's int at offset 0 names the
     * parameter, and for a center frequency the int at offset 4 is the band index. The level range
     * comes back as two shorts in millibels, and frequencies come back in milliHertz, so band 2
     * answers 910 × 1000. Any other parameter goes to ShadowEqualizer.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val param = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (param.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(-1500).putShort(1500)
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(intArrayOf(60, 230, 910, 3600, 14000)[param.getInt(4)] * 1000)
            else -> return super.getDefaultParameter(parameter)
        }
        // The puts left value's position at its end; wrapping its array gives a buffer that is
        // read from offset 0.
        return Optional.of(ByteBuffer.wrap(value.array()))
    }

    @Implementation
    override fun native_release() {
        // The count lives in a companion field shared by every instance and every test, so tests
        // compare it before and after a call rather than against a fixed number.
        releases++
        super.native_release()
    }

    companion object {
        var releases = 0
    }
}

/** A device without a loudness enhancer. */
@Implements(LoudnessEnhancer::class)
class MissingLoudnessEnhancer {
    /**
     * Throwing from the constructor makes every attempt to create the effect fail.
     */
    @Implementation
    fun __constructor__(audioSession: Int): Unit = throw UnsupportedOperationException("no effect")
}

/** A platform effect that the bridge holds, read from its field of that [name]. */
@Suppress("UNCHECKED_CAST")
fun <T : AudioEffect> AndroidEffectsBridge.held(name: String): T? =
    AndroidEffectsBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

private val AudioEffect.released get() = runCatching { enabled }.isFailure

/**
 * Every test runs on the five-band equalizer shadow; one test adds the missing enhancer on top of
 * it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEqualizer::class])
class AndroidEffectsBridgeTest {
    /**
     * Field names of the four effects the bridge holds, read through held.
     */
    private val names = listOf("equalizer", "presetReverb", "dynamics", "loudness")
    private val chain = EffectsChain()
        .equalizer(listOf(EqBand(1000f, 3.5f), EqBand(70f, 40f)))
        .reverb(ReverbPreset.Plate)
        .compressor(-18f, 4f, attackMs = 2f, releaseMs = 80f)
        .gain(6.55f)

    @Test
    fun applyPutsEachEffectOnTheSessionWithTheChainsValues() {
        val bridge = AndroidEffectsBridge(7).apply { apply(chain) }

        val eq = bridge.held<Equalizer>("equalizer")!!
        // Expects 70 Hz at 40 dB to land on band 0 (60 Hz), capped at the 1500 millibel top of the
        // range, and 1000 Hz at 3.5 dB to land on band 2 (910 Hz) as 350 millibels.
        assertEquals(listOf(1500, 350), listOf(0, 2).map { eq.getBandLevel(it.toShort()).toInt() })
        assertEquals(PresetReverb.PRESET_PLATE, bridge.held<PresetReverb>("presetReverb")!!.preset)
        val dynamics = bridge.held<DynamicsProcessing>("dynamics")!!
        assertTrue(dynamics.config.isLimiterInUse)
        val limiter = dynamics.getLimiterByChannelIndex(0)
        // The compressor's threshold, ratio, attack and release are expected on the dynamics
        // processor's limiter for channel 0.
        assertEquals(listOf(-18f, 4f, 2f, 80f), listOf(limiter.threshold, limiter.ratio, limiter.attackTime, limiter.releaseTime))
        // A gain of 6.55 dB is expected as a target of 655 millibels.
        assertEquals(655f, bridge.held<LoudnessEnhancer>("loudness")!!.targetGain)
        assertTrue(names.all { bridge.held<AudioEffect>(it)!!.enabled })
    }

    @Test
    fun noSessionGetsNoEffectsAndReleaseFreesThem() {
        // A negative session id is expected to create none of the four effects.
        val none = AndroidEffectsBridge(-1).apply { apply(chain) }
        assertTrue(names.all { none.held<AudioEffect>(it) == null })

        val bridge = AndroidEffectsBridge(7).apply { apply(chain) }
        val first = names.map { bridge.held<AudioEffect>(it)!! }
        // Applying a new chain is expected to free every effect of the old one, the reverb it
        // replaces included.
        bridge.apply(EffectsChain().reverb(ReverbPreset.Room))
        assertTrue(first.all { it.released })
        val reverb = bridge.held<PresetReverb>("presetReverb")!!
        assertEquals(PresetReverb.PRESET_SMALLROOM, reverb.preset)
        // A second release must not throw.
        bridge.release()
        bridge.release()
        assertTrue(reverb.released)

        // A second equalizer in one chain takes the place of the first, which is freed.
        val before = DeviceEqualizer.releases
        bridge.apply(EffectsChain().equalizer(listOf(EqBand(60f, 3f))).equalizer(listOf(EqBand(60f, 6f))))
        // The release count shows the first equalizer freed exactly once, and the level of 600
        // millibels shows that the second equalizer's 6 dB won.
        assertEquals(before + 1, DeviceEqualizer.releases)
        assertEquals(600, bridge.held<Equalizer>("equalizer")!!.getBandLevel(0).toInt())
    }

    @Test
    @Config(shadows = [MissingLoudnessEnhancer::class])
    fun aFailingEffectIsLoggedAndTheRestStillApplied() {
        // Gain comes first in this chain, so its failure must not stop the reverb that follows it.
        val bridge = AndroidEffectsBridge(7).apply { apply(EffectsChain().gain(3f).reverb(ReverbPreset.Hall)) }
        assertEquals(PresetReverb.PRESET_LARGEHALL, bridge.held<PresetReverb>("presetReverb")!!.preset)
        // The failure is expected as exactly one log entry under the bridge's tag, and that entry
        // must carry the constructor's exception.
        assertTrue(ShadowLog.getLogsForTag("AndroidEffectsBridge").single().throwable is UnsupportedOperationException)
    }
}

/*
 * Tests the pure Kotlin effects path: how EffectsChain is built and snapshotted, how
 * PureKotlinEffectsProcessor runs stages in chain order, and the Biquad, SoftKneeCompressor and
 * SchroederReverb stages on their own. Signals are half-second sines at 48 kHz. They are compared
 * by RMS over their second half or sample by sample.
 */
package io.github.landebex.soundscape.effects

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.seconds

class EffectsDspTest {
    private val rate = 48_000f

    /**
     * 24,000 samples, which is half a second at the test rate.
     */
    private fun sine(hz: Float, amplitude: Float = 0.5f) =
        FloatArray(rate.toInt() / 2) { amplitude * sin(2 * PI * hz * it / rate).toFloat() }

    /** RMS of the second half, past any filter's settling. */
    private fun rms(buf: FloatArray) = buf.drop(buf.size / 2).let { s -> sqrt(s.sumOf { it * it.toDouble() } / s.size) }

    private fun process(chain: EffectsChain, buf: FloatArray) = PureKotlinEffectsProcessor(rate, chain).process(buf)

    @Test
    fun chainKeepsCallOrderClampsTheReverbMixAndHandsOutSnapshots() {
        // Expects a reverb mix of 1.5 to clamp to 1 and a mix of -1 to clamp to 0.
        val chain = EffectsChain().gain(3f).reverb(ReverbPreset.Hall, 1.5f).reverb(ReverbPreset.Room, -1f).fade(1.seconds)
        val snapshot = chain.items
        val expected = listOf(
            Effect.Gain(3f), Effect.Reverb(ReverbPreset.Hall, 1f), Effect.Reverb(ReverbPreset.Room, 0f), Effect.Fade(1.seconds),
        )
        assertEquals(expected, snapshot)
        // Adding to the chain after reading items must leave the earlier list unchanged, so items
        // hands out a snapshot.
        chain.compressor(-18f, 4f)
        assertEquals(expected, snapshot)
        assertTrue(chain.clear().items.isEmpty())
    }

    @Test
    fun equalizerBoostsItsBandAndFlatBandsLeaveTheSignal() {
        val boost = EffectsChain().equalizer(listOf(EqBand(1000f, 12f)))
        // +12 dB is 10^(12/20) ≈ 3.98 in amplitude, hence the expected ratio of 4. A 50 Hz tone is
        // expected to pass the 1 kHz band at unity.
        assertEquals(4.0, rms(process(boost, sine(1000f))) / rms(sine(1000f)), 0.05)
        assertEquals(1.0, rms(process(boost, sine(50f))) / rms(sine(50f)), 0.05)
        assertArrayEquals(sine(440f), process(EffectsChain().equalizer(EffectsChain.FlatEq10Band), sine(440f)), 1e-3f)
    }

    @Test
    fun reverbLeavesATailAfterAnImpulse() {
        val impulse = FloatArray(rate.toInt()).also { it[0] = 1f }
        val out = process(EffectsChain().reverb(ReverbPreset.Hall, 0.5f), impulse)
        // The dry impulse is gone after its first sample; what follows is the reverb's tail.
        assertTrue(out.drop(1).maxOf { abs(it) } > 0.01f)
    }

    @Test
    fun compressorLowersALoudSignalAndLeavesAQuietOne() {
        val chain = EffectsChain().compressor(-20f, 4f)
        assertTrue(rms(process(chain, sine(440f, 0.9f))) < 0.5 * rms(sine(440f, 0.9f)))
        // A peak of 0.05 is about -26 dBFS, under the -20 dB threshold, and it must come out bit
        // for bit unchanged.
        assertArrayEquals(sine(440f, 0.05f), process(chain, sine(440f, 0.05f)), 0f)
    }

    @Test
    fun gainScalesAndClampsAndFadePassesThrough() {
        val out = process(EffectsChain().gain(6f).fade(1.seconds, 1.seconds), floatArrayOf(0.25f, 0.9f, -0.9f))
        // +6 dB multiplies by 1.995, so 0.25 becomes 0.4988. ±0.9 would become ±1.796 and is
        // clamped to ±1. The fade leaves the samples unchanged.
        assertArrayEquals(floatArrayOf(0.4988f, 1f, -1f), out, 1e-3f)
    }

    @Test
    fun stagesRunInChainOrder() {
        // A gain of -20 dB turns the 0.9 sine into 0.09 before the compressor sees it, so the
        // result must equal a compressed 0.09 sine.
        val out = process(EffectsChain().gain(-20f).compressor(-30f, 4f), sine(440f, 0.9f))
        val expected = SoftKneeCompressor(rate, -30f, 4f).process(sine(440f, 0.09f))
        assertArrayEquals(expected, out, 1e-4f)
    }

    @Test
    fun biquadBlockMatchesSamplesAndResetClearsItsState() {
        val band = EqBand(1000f, 6f, 2f)
        // Runs the filter one sample at a time, as the reference for the block call.
        val perSample = Biquad(rate, band).let { f -> sine(1000f).map { f.process(it) }.toFloatArray() }
        val biquad = Biquad(rate, band)
        assertArrayEquals(perSample, biquad.process(sine(1000f)), 0f)
        biquad.reset()
        assertArrayEquals(perSample, biquad.process(sine(1000f)), 0f)
    }

    @Test
    fun compressorResetForgetsAnEarlierBurst() {
        val compressor = SoftKneeCompressor(rate, -20f, 4f, releaseMs = 500f)
        compressor.process(sine(440f, 1f))
        // With a 500 ms release, the gain reduction left by the loud burst still lowers the quiet
        // signal that follows it.
        assertTrue(rms(compressor.process(sine(440f, 0.05f))) < rms(sine(440f, 0.05f)) * 0.99)
        compressor.process(sine(440f, 1f))
        compressor.reset()
        assertArrayEquals(sine(440f, 0.05f), compressor.process(sine(440f, 0.05f)), 0f)
    }

    @Test
    fun reverbOutputStaysInFullScale() {
        // A full-scale square wave that flips every 1,000 samples (24 Hz at this rate) feeds the
        // reverb for a whole second.
        val loud = FloatArray(rate.toInt()) { if (it % 2_000 < 1_000) 1f else -1f }
        assertTrue(SchroederReverb(rate, ReverbPreset.Cathedral).process(loud).all { it in -1f..1f })
    }
}

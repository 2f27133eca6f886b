/*
 * Compresses a float sample buffer in place. A peak envelope rises with the attack coefficient and
 * falls with the release coefficient, and whenever it exceeds the threshold the sample is scaled
 * down so the excess in dB is divided by the ratio. The envelope persists across process calls
 * until reset clears it.
 */
package io.github.landebex.soundscape.effects

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/**
 * Compressor driven by a peak envelope follower with separate attack and release
 * smoothing; levels above the threshold are reduced according to the ratio.
 */
class SoftKneeCompressor(
    private val sampleRate: Float,
    private val thresholdDb: Float,
    private val ratio: Float,
    attackMs: Float = 5f,
    releaseMs: Float = 50f,
    private val makeupGainDb: Float = 0f,
) {
    /**
     * One-pole smoothing coefficient: a larger time in ms gives a coefficient closer to 1 and
     * slower tracking.
     */
    private val attackCoef = exp(-1f / (sampleRate * attackMs / 1000f))
    private val releaseCoef = exp(-1f / (sampleRate * releaseMs / 1000f))
    private var envelope = 0f

    fun process(buffer: FloatArray): FloatArray {
        val thresholdLin = 10f.pow(thresholdDb / 20f)
        val makeupLin = 10f.pow(makeupGainDb / 20f)

        for (i in buffer.indices) {
            val absVal = abs(buffer[i])
            // Peak envelope follower
            envelope = if (absVal > envelope) {
                attackCoef * envelope + (1f - attackCoef) * absVal
            } else {
                releaseCoef * envelope + (1f - releaseCoef) * absVal
            }

            // Compute gain
            val gain = if (envelope > thresholdLin) {
                // With a threshold of -20 dB (0.1), a ratio of 4 and an envelope of 0.5, the
                // excess is 13.98 dB and the reduction is 10.49 dB, giving a gain of about 0.299.
                val overDb = 20f * log10(envelope / thresholdLin)
                val compressedOverDb = overDb / ratio
                val gainReductionDb = overDb - compressedOverDb
                10f.pow(-gainReductionDb / 20f)
            } else {
                1f
            }

            // Makeup gain is applied after the reduction, then the result is clamped to -1..1.
            buffer[i] = (buffer[i] * gain * makeupLin).coerceIn(-1f, 1f)
        }
        return buffer
    }

    fun reset() {
        envelope = 0f
    }
}

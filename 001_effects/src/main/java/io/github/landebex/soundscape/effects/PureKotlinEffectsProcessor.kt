package io.github.landebex.soundscape.effects

import kotlin.math.pow

/**
 * Pure-Kotlin effects processor.
 *
 * Applies an [EffectsChain] to a FloatArray buffer.
 * Each [Effect] is converted to a [(FloatArray) -> FloatArray] lambda and chained.
 */
class PureKotlinEffectsProcessor(
    private val sampleRate: Float,
    chain: EffectsChain
) {
    /**
     * Stages and their filter state are built once, so chain changes made after construction are
     * not seen.
     */
    private val stages: List<(FloatArray) -> FloatArray> =
        chain.items.map { buildStage(it) }

    private fun buildStage(effect: Effect): (FloatArray) -> FloatArray = when (effect) {
        is Effect.Equalizer -> {
            val eq = GraphicEqualizer(sampleRate, effect.bands);
            { buf -> eq.process(buf) }
        }
        is Effect.Reverb -> {
            val rev = SchroederReverb(sampleRate, effect.preset)
            val mix = effect.wetDryMix;
            { buf ->
                val wet = rev.process(buf.copyOf())
                buf.indices.forEach { i ->
                    buf[i] = buf[i] * (1f - mix) + wet[i] * mix
                }
                buf
            }
        }
        is Effect.Compressor -> {
            val comp = SoftKneeCompressor(
                sampleRate, effect.thresholdDb, effect.ratio,
                effect.attackMs, effect.releaseMs
            );
            { buf -> comp.process(buf) }
        }
        is Effect.Gain -> {
            // Converts dB to a linear factor, e.g. 6 dB gives about 1.995 and -6 dB about 0.501.
            val linear = 10f.pow(effect.db / 20f);
            { buf ->
                buf.indices.forEach { i ->
                    buf[i] = (buf[i] * linear).coerceIn(-1f, 1f)
                }
                buf
            }
        }
        is Effect.Fade -> {
            // Fade is not applied here; the buffer passes through unchanged.
            { buf -> buf }
        }
    }

    /** Apply all effects in-place. Returns [buffer]. */
    fun process(buffer: FloatArray): FloatArray {
        var current = buffer
        // Each stage receives the previous stage's output.
        for (stage in stages) current = stage(current)
        return current
    }
}

package io.github.landebex.soundscape.effects

import kotlin.time.Duration

/**
 * Fluent builder for constructing an ordered list of [Effect]s.
 *
 * Usage:
 *   val chain = EffectsChain()
 *     .equalizer(bands)
 *     .reverb(ReverbPreset.Hall, 0.5f)
 *     .compressor(-18f, 4f)
 *     .gain(6f)
 */
class EffectsChain {
    /**
     * Effects run in the order they were added, so the builder call order is the processing order.
     */
    private val effects = mutableListOf<Effect>()

    /**
     * Returns a snapshot, so later builder calls do not change a list already handed out.
     */
    val items: List<Effect> get() = effects.toList()

    fun equalizer(bands: List<EqBand>) = apply {
        effects.add(Effect.Equalizer(bands))
    }

    fun reverb(preset: ReverbPreset, wetDryMix: Float = 0.3f) = apply {
        // Values outside 0..1 are clamped, e.g. 1.5 becomes 1.
        effects.add(Effect.Reverb(preset, wetDryMix.coerceIn(0f, 1f)))
    }

    fun gain(db: Float) = apply {
        effects.add(Effect.Gain(db))
    }

    fun fade(
        fadeIn: Duration = Duration.ZERO,
        fadeOut: Duration = Duration.ZERO
    ) = apply {
        effects.add(Effect.Fade(fadeIn, fadeOut))
    }

    fun compressor(
        thresholdDb: Float,
        ratio: Float,
        attackMs: Float = 5f,
        releaseMs: Float = 50f
    ) = apply {
        effects.add(Effect.Compressor(thresholdDb, ratio, attackMs, releaseMs))
    }

    fun clear() = apply { effects.clear() }

    companion object {
        /** 10-band EQ with no gain adjustment — a clean starting point. */
        val FlatEq10Band: List<EqBand> = listOf(
            31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f
        ).map { EqBand(it, 0f) }
    }
}

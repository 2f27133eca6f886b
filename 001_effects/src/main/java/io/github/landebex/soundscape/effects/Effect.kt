package io.github.landebex.soundscape.effects

import kotlin.time.Duration

/** A DSP effect that may be inserted anywhere in a clip's effect chain. */
public sealed interface Effect {
    /**
     * Multi-band peaking EQ.
     *
     * @property bands [EqBand] entries to apply.
     */
    public data class Equalizer(public val bands: List<EqBand>) : Effect

    /**
     * Reverb effect.
     *
     * @property preset Reverb character.
     * @property wetDryMix `0.0` is fully dry, `1.0` is fully wet (ignored by the Android platform
     * reverb).
     */
    public data class Reverb(
        public val preset: ReverbPreset,
        public val wetDryMix: Float = 0.3f,
    ) : Effect

    /**
     * Dynamic range compressor.
     *
     * @property thresholdDb Level above which compression begins, in dBFS.
     * @property ratio Compression ratio (e.g. `4f` = 4:1).
     * @property attackMs Attack time in milliseconds.
     * @property releaseMs Release time in milliseconds.
     */
    public data class Compressor(
        public val thresholdDb: Float,
        public val ratio: Float,
        public val attackMs: Float = 5f,
        public val releaseMs: Float = 50f,
    ) : Effect

    /**
     * Static gain.
     *
     * @property db Gain in dB (positive boost, negative cut).
     */
    public data class Gain(public val db: Float) : Effect

    /**
     * Fade-in/out envelope.
     *
     * @property in Fade-in duration.
     * @property out Fade-out duration.
     */
    public data class Fade(
        public val `in`: Duration = Duration.ZERO,
        public val out: Duration = Duration.ZERO,
    ) : Effect
}

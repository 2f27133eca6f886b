package io.github.landebex.soundscape.effects

/**
 * A single band in a multi-band parametric or graphic equalizer.
 *
 * @param centerHz  Center frequency of the band in Hz.
 * @param gainDb    Gain adjustment applied at [centerHz], in dB.
 * @param q         Quality factor (bandwidth). Higher Q = narrower band.
 *                  Default = 1.0.
 */
data class EqBand(
    val centerHz: Float,
    val gainDb: Float,
    val q: Float = 1f
)

package io.github.landebex.soundscape.effects

/**
 * Built-in reverb room simulations.
 */
enum class ReverbPreset {
    /**
     * Each preset is passed to SchroederReverb when a Reverb stage is built.
     */
    Room,
    Hall,
    Cathedral,
    Plate,
    Spring
}

package io.github.landebex.soundscape.effects

/**
 * Multi-band EQ implemented as a cascade of biquad filters.
 *
 * Handles any number of bands. Filters are created at construction time; they are applied
 * in series. Thread-safe only if the caller does not call [process] concurrently.
 */
internal class GraphicEqualizer(
    private val sampleRate: Float,
    bands: List<EqBand>
) {
    /**
     * One filter per band. An empty band list leaves the buffer unchanged.
     */
    private val filters = bands.map { Biquad(sampleRate, it) }

    /** Process [buffer] in-place through all bands. Returns [buffer] for chaining. */
    fun process(buffer: FloatArray): FloatArray {
        // Bands run in series, and each one filters the output of the one before.
        for (filter in filters) filter.process(buffer)
        return buffer
    }

    fun reset() = filters.forEach { it.reset() }
}

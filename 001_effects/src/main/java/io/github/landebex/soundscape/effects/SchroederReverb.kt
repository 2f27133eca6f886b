/*
 * Adds reverb to a float sample buffer in place. Each sample feeds four parallel feedback comb
 * delays whose outputs are averaged, then passes through two all-pass stages in series, and is
 * finally blended with the dry sample by the preset's wet fraction. Delay lengths and feedback are
 * fixed from the preset at construction. Each filter keeps its own ring buffer and index, so state
 * carries across process calls and consecutive buffers continue one stream.
 */
package io.github.landebex.soundscape.effects

/**
 * Schroeder reverberator: 4 parallel comb filters → 2 series all-pass filters.
 * Each comb delay and feedback coefficient is chosen per preset.
 */
class SchroederReverb(sampleRate: Float, preset: ReverbPreset) {

    private data class CombDelay(
        val delaySamples: Int,
        val feedback: Float,
    ) {
        /**
         * Each call returns the sample written delaySamples calls earlier and stores the input
         * plus that output scaled by feedback, so each echo shrinks by the feedback factor per
         * trip around the buffer.
         */
        private val buffer = FloatArray(delaySamples)
        private var index = 0

        fun process(input: Float): Float {
            val out = buffer[index]
            buffer[index] = input + out * feedback
            index = (index + 1) % buffer.size
            return out
        }
    }

    private data class AllPass(
        val delaySamples: Int,
        val gain: Float,
    ) {
        private val buffer = FloatArray(delaySamples)
        private var index = 0

        fun process(input: Float): Float {
            val delayed = buffer[index]
            // Output is the delayed sample minus the input scaled by gain, and the stored value
            // feeds that output back; this spreads echoes in time.
            val out = -gain * input + delayed
            buffer[index] = input + out * gain
            index = (index + 1) % buffer.size
            return out
        }
    }

    private val combs: List<CombDelay>
    private val allPasses: List<AllPass>
    private val wet: Float

    init {
        // ReverbParams(comb delays in ms, comb feedback, all-pass delays in ms, wet mix)
        val (combDelaysMs, combFeedback, allPassDelaysMs, wetMix) = when (preset) {
            ReverbPreset.Room     -> ReverbParams(
                listOf(29f, 37f, 41f, 43f),
                0.65f,
                listOf(5f, 1.7f),
                0.20f,
            )
            ReverbPreset.Hall     -> ReverbParams(
                listOf(43f, 53f, 61f, 67f),
                0.85f,
                listOf(5f, 1.7f),
                0.35f,
            )
            ReverbPreset.Cathedral -> ReverbParams(
                listOf(67f, 79f, 89f, 97f),
                0.92f,
                listOf(5f, 1.7f),
                0.45f,
            )
            ReverbPreset.Plate    -> ReverbParams(
                listOf(31f, 41f, 53f, 59f),
                0.78f,
                listOf(5f, 1.7f),
                0.30f,
            )
            ReverbPreset.Spring   -> ReverbParams(
                listOf(23f, 29f, 31f, 37f),
                0.70f,
                listOf(5f, 1.7f),
                0.25f,
            )
        }
        combs = combDelaysMs.map { ms ->
            CombDelay(
                delaySamples = (ms / 1000f * sampleRate).toInt().coerceAtLeast(1),
                feedback = combFeedback,
            )
        }
        allPasses = allPassDelaysMs.map { ms ->
            AllPass(
                delaySamples = (ms / 1000f * sampleRate).toInt().coerceAtLeast(1),
                gain = 0.5f,
            )
        }
        wet = wetMix
    }

    fun process(buffer: FloatArray): FloatArray {
        for (i in buffer.indices) {
            val input = buffer[i]
            // Parallel comb filters
            var sum = 0f
            for (comb in combs) sum += comb.process(input)
            // Dividing by the number of combs keeps the summed comb output near the input's scale.
            sum /= combs.size
            // Series all-pass filters
            var wetSample = sum
            for (ap in allPasses) wetSample = ap.process(wetSample)
            // Mix wet and dry
            val mixed = input * (1f - wet) + wetSample * wet
            // Clamped to the -1..1 sample range, since feedback build-up can push the mix past
            // full scale.
            buffer[i] = mixed.coerceIn(-1f, 1f)
        }
        return buffer
    }
}

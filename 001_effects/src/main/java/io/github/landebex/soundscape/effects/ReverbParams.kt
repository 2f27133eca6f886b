package io.github.landebex.soundscape.effects

// ── Reverb parameters ─────────────────────────────────────────────────────

internal data class ReverbParams(
    val combMs: List<Float>,        // comb filter delays in ms
    val combFeedback: Float,         // shared feedback coefficient
    val allPassMs: List<Float>,      // all-pass filter delays in ms
    val wetDry: Float               // 0 = dry, 1 = fully wet
)

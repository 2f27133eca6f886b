package io.github.landebex.soundscape.effects

import android.media.audiofx.BassBoost
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.os.Build
import android.util.Log
import kotlin.math.abs

/**
 * Hosts Android's platform audio effects (`Equalizer`, `PresetReverb`, `LoudnessEnhancer`,
 * `DynamicsProcessing`) on an audio session id.
 */
public class AndroidEffectsBridge(private val audioSessionId: Int) {

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var presetReverb: PresetReverb? = null
    private var dynamics: DynamicsProcessing? = null
    private var loudness: LoudnessEnhancer? = null

    /** Apply an [EffectsChain] — any previous effects on this session are released first. */
    public fun apply(chain: EffectsChain) {
        // Runs first and before the session check, so handles from an earlier chain never stack
        // with the new one.
        release()
        if (audioSessionId == -1) return
        for (effect in chain.items) {
            try {
                when (effect) {
                    is Effect.Equalizer -> applyEqualizer(effect.bands)
                    is Effect.Reverb -> applyReverb(effect.preset, effect.wetDryMix)
                    is Effect.Compressor -> applyCompressor(effect)
                    is Effect.Gain -> applyGain(effect.db)
                    is Effect.Fade -> Unit // no platform effect for fades
                }
            } catch (t: Throwable) {
                // A failing effect is logged and skipped; the rest of the chain is still applied.
                Log.w(TAG, "Effect ${effect::class.simpleName} unavailable", t)
            }
        }
    }

    private fun applyEqualizer(bands: List<EqBand>) {
        val eq = Equalizer(EFFECT_PRIORITY, audioSessionId).apply { enabled = true }
        equalizer?.release(); equalizer = eq
        // Map peaking filters to the device's discrete bands by frequency.
        val deviceBandCount = eq.numberOfBands.toInt()
        // The equalizer is already stored, so an early return leaves it enabled but still freed by
        // release().
        if (deviceBandCount <= 0 || bands.isEmpty()) return
        for (requested in bands) {
            val targetHz = requested.centerHz
            // getCenterFreq reports milliHertz, hence /1000.0. The nearest band wins, e.g. 1000 Hz
            // against centers 230 and 910 Hz picks 910 Hz; requests sharing a band overwrite each
            // other in list order.
            val deviceBand = (0 until deviceBandCount).minBy { i ->
                abs(eq.getCenterFreq(i.toShort()) / 1000.0 - targetHz)
            }
            // dB become millibels, clamped to the device range, e.g. 3.5 dB gives 350.
            val millibels = (requested.gainDb * 100).toInt()
                .coerceIn(eq.bandLevelRange[0].toInt(), eq.bandLevelRange[1].toInt())
            eq.setBandLevel(deviceBand.toShort(), millibels.toShort())
        }
    }

    private fun applyReverb(preset: ReverbPreset, wetDryMix: Float) {
        val nativePreset = when (preset) {
            ReverbPreset.Room -> PresetReverb.PRESET_SMALLROOM
            ReverbPreset.Hall -> PresetReverb.PRESET_LARGEHALL
            ReverbPreset.Cathedral -> PresetReverb.PRESET_LARGEHALL
            ReverbPreset.Plate -> PresetReverb.PRESET_PLATE
            ReverbPreset.Spring -> PresetReverb.PRESET_LARGEROOM
        }
        val reverb = PresetReverb(EFFECT_PRIORITY, audioSessionId).apply {
            enabled = true
        }
        presetReverb?.release(); presetReverb = reverb
        reverb.preset = nativePreset
    }

    private fun applyCompressor(effect: Effect.Compressor) {
        // DynamicsProcessing needs API 28; older devices get no compressor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val cfg = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            /* channelCount = */ 1,
            /* preEq = */ false,
            /* preEqBandCount = */ 0,
            /* mbc = */ false,
            /* mbcBandCount = */ 0,
            /* postEq = */ true,
            /* postEqBandCount = */ 1,
            /* limiter = */ true,
        ).build()
        val dp = DynamicsProcessing(EFFECT_PRIORITY, audioSessionId, cfg).apply { enabled = true }
        dynamics?.release(); dynamics = dp
        val limiter = DynamicsProcessing.Limiter(
            true, true, 1,
            effect.attackMs, effect.releaseMs,
            effect.ratio, effect.thresholdDb, 0f,
        )
        // Only channel 0 exists, matching channelCount 1.
        dp.setLimiterByChannelIndex(0, limiter)
    }

    private fun applyGain(db: Float) {
        // Truncates toward zero, e.g. 6.55 dB gives 655 mB, the unit setTargetGain takes.
        val millibels = (db * 100).toInt()
        val le = LoudnessEnhancer(audioSessionId).apply { enabled = true }
        loudness?.release(); loudness = le
        le.setTargetGain(millibels)
    }

    /** Release all native effect handles. Safe to call multiple times. */
    public fun release() {
        // Nulling each handle makes repeat calls no-ops.
        equalizer?.release(); equalizer = null
        bassBoost?.release(); bassBoost = null
        presetReverb?.release(); presetReverb = null
        dynamics?.release(); dynamics = null
        loudness?.release(); loudness = null
    }

    private companion object {
        const val TAG: String = "AndroidEffectsBridge"
        const val EFFECT_PRIORITY: Int = 0
    }
}

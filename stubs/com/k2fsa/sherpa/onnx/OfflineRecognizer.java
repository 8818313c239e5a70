/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls.
 * A plain stand-in for the SenseVoice recogniser, whose 239 MB model can't be had here: it
 * refuses a missing model or tokens file as the engine does, and its "text" describes the clip
 * it decoded (its length and loudness) instead of the words in it. Decoding with a released
 * engine, a crash in the real one, throws here. */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.util.Locale;

public class OfflineRecognizer {
    private final OfflineRecognizerConfig config;
    private volatile boolean released = false;

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.modelConfig;
        for (String path : new String[] { m.senseVoice.model, m.tokens }) {
            if (!new File(path).isFile()) throw new IllegalArgumentException(path + " does not exist");
        }
        this.config = config;
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream stream) {
        if (released) throw new IllegalStateException("decoding with a released engine");
        float[] s = stream.samples;
        if (s.length == 0) { stream.text = ""; return; }
        double sum = 0;
        for (float x : s) sum += x * x;
        double db = 10 * Math.log10(Math.max(sum / s.length, 1e-10));
        stream.text = String.format(Locale.ROOT, "[%s %.2f s, %.0f dBFS]",
                config.modelConfig.senseVoice.language, s.length / (double) stream.sampleRate, db);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    /**
     * Only sets a flag here, whereas sherpa-onnx's release frees the native recognizer.
     */
    public void release() { released = true; }
}

/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/** One clip handed to the recogniser. */
public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate = 16000;
    String text = "";

    public void acceptWaveform(float[] more, int sampleRate) {
        int had = samples.length;
        samples = Arrays.copyOf(samples, had + more.length);
        System.arraycopy(more, 0, samples, had, more.length);
        this.sampleRate = sampleRate;
    }

    /**
     * Only drops the samples here, whereas sherpa-onnx's release frees the native stream.
     */
    public void release() { samples = new float[0]; }
}

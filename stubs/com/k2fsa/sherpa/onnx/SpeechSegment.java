/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** One stretch of speech the Vad closed. */
public class SpeechSegment {
    private final float[] samples;

    SpeechSegment(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}

/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** How the recogniser is told the audio's sample rate and feature size. */
public class FeatureConfig {
    int sampleRate = 16000;
    int featureDim = 80;

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public void setFeatureDim(int featureDim) { this.featureDim = featureDim; }
}

/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** The Silero VAD model and when its windows make a segment (durations in seconds). */
public class SileroVadModelConfig {
    String model = "";
    float threshold = 0.5f;
    float minSilenceDuration = 0.25f;
    float minSpeechDuration = 0.25f;
    int windowSize = 512;
    float maxSpeechDuration = 20f;

    public void setModel(String model) { this.model = model; }
    public void setThreshold(float threshold) { this.threshold = threshold; }
    public void setMinSilenceDuration(float seconds) { this.minSilenceDuration = seconds; }
    public void setMinSpeechDuration(float seconds) { this.minSpeechDuration = seconds; }
    public void setWindowSize(int windowSize) { this.windowSize = windowSize; }
    public void setMaxSpeechDuration(float seconds) { this.maxSpeechDuration = seconds; }
}

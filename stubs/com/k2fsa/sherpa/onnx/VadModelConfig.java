/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** Everything a Vad is built from. */
public class VadModelConfig {
    SileroVadModelConfig sileroVadModelConfig = new SileroVadModelConfig();
    int sampleRate = 16000;
    int numThreads = 1;
    String provider = "cpu";

    public void setSileroVadModelConfig(SileroVadModelConfig config) { this.sileroVadModelConfig = config; }
    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public void setProvider(String provider) { this.provider = provider; }
}

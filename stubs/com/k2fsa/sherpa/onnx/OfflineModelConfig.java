/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** The recogniser's model, its vocabulary and how it runs. */
public class OfflineModelConfig {
    OfflineSenseVoiceModelConfig senseVoice = new OfflineSenseVoiceModelConfig();
    String tokens = "";
    int numThreads = 1;
    String provider = "cpu";
    boolean debug;

    public void setSenseVoice(OfflineSenseVoiceModelConfig senseVoice) { this.senseVoice = senseVoice; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public void setProvider(String provider) { this.provider = provider; }
    public void setDebug(boolean debug) { this.debug = debug; }
}

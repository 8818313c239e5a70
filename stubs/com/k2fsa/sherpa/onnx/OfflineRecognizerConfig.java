/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** Everything an OfflineRecognizer is built from. */
public class OfflineRecognizerConfig {
    OfflineModelConfig modelConfig = new OfflineModelConfig();
    FeatureConfig featConfig = new FeatureConfig();
    String decodingMethod = "greedy_search";

    public void setModelConfig(OfflineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public void setFeatConfig(FeatureConfig featConfig) { this.featConfig = featConfig; }
    public void setDecodingMethod(String decodingMethod) { this.decodingMethod = decodingMethod; }
}

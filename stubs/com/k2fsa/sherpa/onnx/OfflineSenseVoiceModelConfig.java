/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** The SenseVoice model file, its language and whether numbers are written as digits. */
public class OfflineSenseVoiceModelConfig {
    String model = "";
    String language = "";
    boolean useInverseTextNormalization;

    public void setModel(String model) { this.model = model; }
    public void setLanguage(String language) { this.language = language; }
    public void setUseInverseTextNormalization(boolean on) { this.useInverseTextNormalization = on; }
}

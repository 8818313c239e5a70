/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls. */
package com.k2fsa.sherpa.onnx;

/** What the recogniser heard in a stream. */
public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}

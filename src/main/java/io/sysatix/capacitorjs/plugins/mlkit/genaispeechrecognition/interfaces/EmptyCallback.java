/*
 * Callback for operations that report completion with no result value.
 */
package io.sysatix.capacitorjs.plugins.mlkit.genaispeechrecognition.interfaces;

public interface EmptyCallback extends Callback {
    void success();
}

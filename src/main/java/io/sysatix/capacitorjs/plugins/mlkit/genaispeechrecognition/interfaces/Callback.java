/*
 * Base callback contract whose single error method is inherited by both success-style callbacks.
 */
package io.sysatix.capacitorjs.plugins.mlkit.genaispeechrecognition.interfaces;

public interface Callback {
    void error(Exception exception);
}

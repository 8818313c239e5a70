/*
 * Callback whose success delivers a typed Result, bounded so it converts to JSObject.
 */
package io.sysatix.capacitorjs.plugins.mlkit.genaispeechrecognition.interfaces;

public interface NonEmptyResultCallback<T extends Result> extends Callback {
    void success(T result);
}

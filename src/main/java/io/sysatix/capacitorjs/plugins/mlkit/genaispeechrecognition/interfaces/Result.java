/*
 * Result types expose their data as a Capacitor JSObject through toJSObject.
 */
package io.sysatix.capacitorjs.plugins.mlkit.genaispeechrecognition.interfaces;

import com.getcapacitor.JSObject;

public interface Result {
    JSObject toJSObject();
}

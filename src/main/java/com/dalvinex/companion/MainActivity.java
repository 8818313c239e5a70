package com.dalvinex.companion;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app: Capacitor's WebView with the two plugins the web layer calls. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(KokoroDevicePlugin.class);
        registerPlugin(SenseVoicePlugin.class);
        // Cold start: the entry the app was opened on waits for takeEntry. A relaunch of the
        // running app reaches the plugin's handleOnNewIntent instead.
        if (savedInstanceState == null) KokoroDevicePlugin.keepEntryFrom(getIntent());
        super.onCreate(savedInstanceState);
    }
}

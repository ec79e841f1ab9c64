/*
 * Registers both native plugins before super.onCreate builds the Capacitor bridge, so the bridge
 * includes them when it starts.
 */
package com.wellarex.game;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PurryUpdaterPlugin.class);
        registerPlugin(PurryGpuKeeperPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

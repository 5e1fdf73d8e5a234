/*
 * Starts the Capacitor bridge activity, adding nothing beyond what the base class does on
 * creation.
 */
package com.garvodor.palm;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

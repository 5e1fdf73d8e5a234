/*
 * Hosts the app on Capacitor's bridge activity and adds no behavior of its own.
 */
package com.dalnevex.appcheckin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}

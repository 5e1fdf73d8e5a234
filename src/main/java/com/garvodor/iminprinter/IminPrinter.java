/*
 * Returns the given string unchanged after logging it.
 */
package com.garvodor.iminprinter;

import android.util.Log;

public class IminPrinter {
    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}

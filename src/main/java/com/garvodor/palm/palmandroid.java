/*
 * Logs the given string at info level under the Echo tag, then returns it unchanged.
 */
package com.garvodor.palm;

import android.util.Log;

public class palmandroid {
    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}

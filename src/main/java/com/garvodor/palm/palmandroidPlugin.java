/*
 * Capacitor plug-in registered as "palmandroid". load creates the HandProcessor that processImage
 * uses and handleOnDestroy closes. echo hands its value to the palmandroid helper, and
 * processImage decodes base64 into a bitmap and resolves the call with whatever HandProcessor
 * returns.
 */
package com.garvodor.palm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "palmandroid")
public class palmandroidPlugin extends Plugin {
    private palmandroid implementation = new palmandroid();
    private HandProcessor handProcessor;

    @Override
    public void load() {
        super.load();
        handProcessor = new HandProcessor(getContext());
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    /**
     * Checks the hand in the image given as base64 under "image".
     */
    @PluginMethod
    public void processImage(PluginCall call) {
        // A missing "image" becomes an empty string and so zero bytes; undecodable data makes
        // decodeByteArray return null, which is passed on unchanged.
        byte[] bytes = Base64.decode(call.getString("image", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        call.resolve(handProcessor.processImage(bitmap));
    }

    @Override
    protected void handleOnDestroy() {
        // Relies on load having created handProcessor.
        handProcessor.close();
    }
}

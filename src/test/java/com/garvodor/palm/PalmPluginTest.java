/*
 * Tests the palm app's palmandroid plug-in through the bridge. Synthetic hand images are sent as
 * base64 PNG to processImage, and the tests check its status, message and handedness. The hand is
 * a skin-toned block on white whose lower half reaches further right. The hand landmarker used in
 * these runs reads that shape as a thumb on the right. A HandProcessor that has been closed is
 * expected to report that it is not initialized.
 */
package com.garvodor.palm;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import starts.AppsTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PalmPluginTest {
    private WebView webView;

    @Before
    public void startApp() {
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    /** A 480x640 white image with a hand from row top to row bottom, its thumb to the right. */
    private static Bitmap hand(int top, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = top; y < bottom; y++) {
            // Rows below the midpoint run to x 380 instead of 320. For hand(160, 480) the midpoint
            // is 320: rows 160 to 320 span x 160 to 319, and rows 321 to 479 span x 160 to 379.
            for (int x = 160; x < (y > (top + bottom) / 2 ? 380 : 320); x++) {
                bitmap.setPixel(x, y, Color.rgb(200, 150, 120));
            }
        }
        return bitmap;
    }

    private JSONObject check(Bitmap image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the plug-in decodes exactly the pixels drawn here.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP leaves out line breaks, so the text can be placed inside a JSON string without
        // escaping.
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        return AppsTest.call(webView, "palmandroid", "processImage", "{\"image\":\"" + base64 + "\"}");
    }

    @Test
    public void echoReturnsTheValue() throws Exception {
        assertEquals("hi", AppsTest.call(webView, "palmandroid", "echo", "{\"value\":\"hi\"}").getString("value"));
    }

    @Test
    public void aSmallHandPassesWithItsHandType() throws Exception {
        // The hand fills the middle half of the frame's height, rows 160 to 479.
        JSONObject ret = check(hand(160, 480));
        assertEquals(1, ret.getInt("status"));
        assertEquals("success", ret.getString("message"));
        assertEquals("Right", ret.getString("handType"));
    }

    @Test
    public void aHandSpanningTheFrameOrNoHandIsTooClose() throws Exception {
        // hand(0, 640) fills every row, while hand(0, 0) draws nothing and leaves the image all
        // white. Both give the same "too close" reply.
        for (Bitmap image : new Bitmap[]{hand(0, 640), hand(0, 0)}) {
            JSONObject ret = check(image);
            assertEquals(0, ret.getInt("status"));
            assertEquals("Palm too close. Keep 10cm from sensor.", ret.getString("message"));
        }
    }

    @Test
    public void aClosedProcessorIsNotInitialized() {
        HandProcessor processor = new HandProcessor(RuntimeEnvironment.getApplication());
        processor.close();
        assertEquals("HandLandmarker is not initialized", processor.processImage(hand(160, 480)).getString("message"));
    }
}

package starts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Incremented before each call so every message gets a new callbackId. It is static and is
     * never reset between tests.
     */
    static int callbackId = 0;

    /** Calls a plug-in method through the bridge as the page does; returns the reply's data. */
    public static JSONObject call(WebView webView, String pluginId, String method, String options) throws Exception {
        // options is spliced in as raw JSON, so it must be valid object text, for example "{}".
        String js = AppStart.call(webView, "{\"type\":\"message\",\"callbackId\":\"" + (++callbackId)
                + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The reply JSON is the text between the first '(' and the last ')' of the returned
        // script. getJSONObject throws if that reply has no data object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
    }

    private static void assertStarts(Class<? extends BridgeActivity> app) {
        BridgeActivity activity = Robolectric.buildActivity(app).setup().get();
        Bridge bridge = activity.getBridge();
        // setup() runs create, start and resume, so the lifecycle should be at least RESUMED.
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("IminPrinter"));
        assertNotNull(bridge.getPlugin("palmandroid"));
    }

    @Test
    public void checkInAppStarts() {
        assertStarts(com.dalnevex.appcheckin.MainActivity.class);
    }

    @Test
    public void palmAppStarts() {
        assertStarts(com.garvodor.palm.MainActivity.class);
    }
}

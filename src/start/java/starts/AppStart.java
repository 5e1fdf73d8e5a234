package starts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts one of the two apps as Android launches it, under Robolectric, and prints the URL that
 * its WebView was asked to load and the plug-ins that its bridge registered. Given a file of
 * plug-in calls (one JSON message a line, as the web page posts it to the bridge), it hands each
 * to the bridge's "androidBridge" interface and prints the reply the bridge sends to the page.
 *
 * mvn test -Dtest=AppStart -Dapp=checkin|palm [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Class<? extends BridgeActivity> activityClass = "palm".equals(System.getProperty("app"))
                ? com.garvodor.palm.MainActivity.class : com.dalnevex.appcheckin.MainActivity.class;
        BridgeActivity activity = Robolectric.buildActivity(activityClass).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("started: " + activityClass.getName());
        System.out.println("loaded URL: " + shadowWebView.getLastLoadedUrl());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("registered plug-ins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());

        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Path.of(calls))) {
            if (!line.isBlank()) {
                System.out.println("call: " + line);
                String reply = call(webView, line);
                System.out.println("reply: " + (reply == null ? "(none within 30 s)" : reply));
            }
        }
    }

    /**
     * Posts one message to the bridge as the page does and returns the JavaScript of the reply
     * that the bridge then evaluates in the page, or null when none comes within 30 s.
     */
    public static String call(WebView webView, String message) throws Exception {
        ShadowWebView shadowWebView = shadowOf(webView);
        String callbackId = new JSONObject(message).getString("callbackId");
        String before = shadowWebView.getLastEvaluatedJavascript();
        ((MessageHandler) shadowWebView.getJavascriptInterface("androidBridge")).postMessage(message);
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowWebView.getLastEvaluatedJavascript();
            if (js != null && js != before && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return js;
            }
            Thread.sleep(10);
        }
        return null;
    }
}

package starts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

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
        MessageHandler handler = (MessageHandler) shadowWebView.getJavascriptInterface("androidBridge");
        for (String line : Files.readAllLines(Path.of(calls))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("call: " + line);
            String callbackId = new org.json.JSONObject(line).getString("callbackId");
            String before = shadowWebView.getLastEvaluatedJavascript();
            handler.postMessage(line);
            String reply = null;
            for (int i = 0; i < 3000 && reply == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String js = shadowWebView.getLastEvaluatedJavascript();
                if (js != null && js != before && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    reply = js;
                } else {
                    Thread.sleep(10);
                }
            }
            System.out.println("reply: " + (reply == null ? "(none within 30 s)" : reply));
        }
    }
}

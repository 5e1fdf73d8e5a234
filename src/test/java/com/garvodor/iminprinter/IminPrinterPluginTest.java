/*
 * Robolectric tests that call the check-in app's IminPrinter plug-in through the Capacitor bridge,
 * as the page would. They check the JSON reply and the exact order of printer calls. Each step is
 * read back from the "PrinterHelper" log tag. Each test starts a new activity and clears the log,
 * so only its own calls are seen. Printed receipt images are written to a temporary folder named
 * by a system property.
 */
package com.garvodor.iminprinter;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.dalnevex.appcheckin.MainActivity;
import com.galvedex.printer.PrinterHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import starts.AppsTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IminPrinterPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebView webView;

    @Before
    public void startApp() {
        // Points printed receipt PNGs at the JUnit temporary folder, which is deleted after each
        // test.
        System.setProperty("printer.output.dir", folder.getRoot().getPath());
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        // Drops log lines written while the app started, so printerSteps holds only what this
        // test's calls produce.
        ShadowLog.clear();
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppsTest.call(webView, "IminPrinter", method, options);
    }

    private static List<String> printerSteps() {
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrinterHelper")) {
            // Removes the " -> path" suffix that printBitmap logs, because the path changes with
            // the temporary folder. For example, "printBitmap 576x439 -> /tmp/x/receipt-1.png"
            // becomes "printBitmap 576x439".
            steps.add(item.msg.replaceAll(" -> .*", ""));
        }
        return steps;
    }

    @Test
    public void echoReturnsTheValue() throws Exception {
        assertEquals("hi", call("echo", "{\"value\":\"hi\"}").getString("value"));
    }

    @Test
    public void printTextPrintsTheReceiptThenTheQrCodeAndCuts() throws Exception {
        JSONObject ret = call("printText", "{\"storeName\":\"S1\",\"checkin_id\":\"CHK-9\"}");
        assertEquals(1, ret.getInt("status"));
        assertEquals("Print success", ret.getString("message"));
        // The log is not cleared between these two calls, so the second receipt's steps follow the
        // first one's.
        call("printText", "{\"checkin_id\":\"CHK-10\",\"countMatch\":\"3\"}");
        // Each receipt is a 576-wide bitmap, a 20-line feed, a size-12 QR code of the checkin_id
        // with align 1, a 40-line feed and a partial cut.
        assertEquals(List.of("printBitmap 576x439", "printAndFeedPaper 20", "setQrCodeSize 12",
                "printQrCodeWithAlign \"CHK-9\" size 12 align 1", "printAndFeedPaper 40", "partialCut",
                "printBitmap 576x483", "printAndFeedPaper 20", "setQrCodeSize 12",
                "printQrCodeWithAlign \"CHK-10\" size 12 align 1", "printAndFeedPaper 40", "partialCut"), printerSteps());
    }

    @Test
    public void printClockInStaffPrintsTheStaffReceipt() throws Exception {
        JSONObject ret = call("printClockInStaff", "{\"staff_name\":\"Le\",\"shiftName\":\"Morning\"}");
        assertEquals(1, ret.getInt("status"));
        assertEquals(List.of("printBitmap 576x351", "printAndFeedPaper 40", "partialCut"), printerSteps());
    }

    @Test
    public void anUnboundPrinterIsReportedNotConnected() throws Exception {
        // Removes the helper singleton. A helper made afterwards starts with status -1 until it is
        // bound, so both methods report that the printer is not connected.
        ReflectionHelpers.setStaticField(PrinterHelper.class, "instance", null);
        for (String method : new String[]{"printText", "printClockInStaff"}) {
            JSONObject ret = call(method, "{}");
            assertEquals(0, ret.getInt("status"));
            assertEquals("The printer is not connected or powered on", ret.getString("message"));
        }
        // Neither unbound call reached the printer.
        assertEquals(List.of(), printerSteps());
    }
}

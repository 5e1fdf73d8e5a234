/*
 * Robolectric tests for two printer types: the Parcel round trip of WirelessPrintStyle, and the
 * IWirelessPrintResult stub and proxy pair. Proxy calls are marshalled through a Binder into a
 * Recorder stub. The Recorder appends each callback to the received list, which the assertions
 * then read. The last test installs the interface's static default implementation and checks that
 * it can be set only once.
 */
package com.galvedex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import com.galvedex.printer.enums.WirelessConfig;
import com.galvedex.printer.wireless.WirelessPrintStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterTypesTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * This is an inner class so that it writes into this test's list. onResult records "code
     * message", for example "3 done".
     */
    private class Recorder extends IWirelessPrintResult.Stub {
        @Override
        public void onResult(int resultCode, String message) {
            received.add(resultCode + " " + message);
        }

        @Override
        public void onReturnString(String result) {
            received.add(result);
        }
    }

    @Test
    public void wirelessPrintStylePassesThroughAParcel() {
        WirelessPrintStyle style = WirelessPrintStyle.getWirelessPrintStyle().setWirelessStyle(WirelessConfig.WIFI_IP)
                .setConfig("dhcp").setSsid("shop").setPwd("pw").setConnectType("wifi");
        Parcel parcel = Parcel.obtain();
        style.writeToParcel(parcel, 0);
        // Rewinds the Parcel to the start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        // Equality here is judged by the toString output of the two styles.
        assertEquals(style.toString(), WirelessPrintStyle.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void printResultGoesThroughTheProxy() throws Exception {
        Recorder stub = new Recorder();
        // A plain Binder with no attached interface makes queryLocalInterface return null, so
        // asInterface wraps it in a proxy instead of returning the stub. This Binder forwards each
        // transaction to the stub, which unmarshals the call and runs the Recorder.
        IWirelessPrintResult proxy = IWirelessPrintResult.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        });
        assertTrue(proxy != stub);
        proxy.onResult(3, "done");
        proxy.onReturnString("v2");
        assertEquals(List.of("3 done", "v2"), received);
    }

    @Test
    public void anUnhandledCallFallsBackToTheDefaultImplWhichIsSetOnce() throws Exception {
        assertTrue(IWirelessPrintResult.Stub.setDefaultImpl(new Recorder()));
        // This Binder does not override onTransact, so the transaction goes unhandled and the
        // proxy falls back to the default implementation set above.
        IWirelessPrintResult.Stub.asInterface(new Binder()).onResult(7, "fallback");
        assertEquals(List.of("7 fallback"), received);
        assertThrows(IllegalStateException.class, () -> IWirelessPrintResult.Stub.setDefaultImpl(null));
    }
}

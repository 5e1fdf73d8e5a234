/*
 * Exercises the printer SDK types without a printer. A WirelessPrintStyle is written to a Parcel
 * and read back through its CREATOR. An IWirelessPrintResult Stub is then called both directly and
 * through a generated Proxy whose calls are marshalled into Parcels and delivered to the Stub's
 * onTransact.
 */
package starts;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.galvedex.printer.IWirelessPrintResult;
import com.galvedex.printer.enums.WirelessConfig;
import com.galvedex.printer.wireless.WirelessPrintStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The printer SDK's types: a WirelessPrintStyle built from a WirelessConfig passes through a
 * Parcel, and an IWirelessPrintResult is called through its Stub, in process and through its
 * Proxy (a binder that is not local to the caller).
 *
 * mvn test -Dtest=PrinterTypesExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTypesExample {
    @Test
    public void run() throws RemoteException {
        WirelessPrintStyle style = WirelessPrintStyle.getWirelessPrintStyle()
                .setWirelessStyle(WirelessConfig.WIRELESS_NET_SETUP)
                .setConfig("dhcp").setSsid("shop-wifi").setPwd("secret").setConnectType("wifi");
        Parcel parcel = Parcel.obtain();
        style.writeToParcel(parcel, 0);
        // Rewinds the Parcel so createFromParcel reads from the start rather than from where
        // writing ended.
        parcel.setDataPosition(0);
        System.out.println("sent:     " + style);
        System.out.println("received: " + WirelessPrintStyle.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        IWirelessPrintResult.Stub stub = new IWirelessPrintResult.Stub() {
            @Override
            public void onResult(int resultCode, String message) {
                System.out.println("onResult " + resultCode + " " + message);
            }

            @Override
            public void onReturnString(String result) {
                System.out.println("onReturnString " + result);
            }
        };
        // For a binder that is a local Stub, asInterface returns the Stub itself; the next line
        // prints which one came back.
        IWirelessPrintResult local = IWirelessPrintResult.Stub.asInterface(stub);
        System.out.println("in process: " + (local == stub ? "the Stub itself" : local.getClass().getName()));
        local.onResult(0, "printed in process");
        // This Binder has no attached interface, so asInterface cannot find a local one and wraps
        // it in a Proxy; each transaction is passed on to the Stub's onTransact.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        };
        IWirelessPrintResult proxy = IWirelessPrintResult.Stub.asInterface(remote);
        System.out.println("through the binder: " + proxy.getClass().getName());
        // Both calls go through a Parcel round trip before reaching the Stub's methods.
        proxy.onResult(1, "printed through the Proxy");
        proxy.onReturnString("WIRELESS_VERSION=2.1");
    }
}

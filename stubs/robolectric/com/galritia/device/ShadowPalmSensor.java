package com.galritia.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

/**
 * Stand-in for the USB palm sensor (a device): a Robolectric shadow of UsbDeviceConnection, for
 * the runs that register it (@Config(shadows = ShadowPalmSensor.class)), that answers
 * JXPalmDevice's transfers as the sensor would. Robolectric's own connection answers control
 * transfers with zeros and takes bulk reads as writes, so it cannot stand for the sensor.
 *
 * GET_DEVICE_CFG gives 64 bytes, byte 11 the distance offset; SET_CTL_STATE and SET_RGB_LED are
 * logged under "PalmSensor"; GET_PALM_HEIGHT gives the height (little-endian) that puts the given
 * palm 100 above the sensor, or 900 with no palm; GET_SINGLE_IMG readies the palm's frame, which
 * the bulk IN reads then return, and fails with no palm. A disconnected sensor answers nothing.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPalmSensor {
    private static final int GET_DEVICE_CFG = 0x1E;
    private static final int SET_CTL_STATE = 34;
    private static final int GET_PALM_HEIGHT = 50;
    private static final int GET_SINGLE_IMG = 0x10;
    private static final int SET_RGB_LED = 23;
    private static final String TAG = "PalmSensor";

    private static boolean connected = true;
    private static int distanceOffset = 20;
    private static byte[] frame;
    private int readPosition = -1;

    /** The sensor as the USB host sees it: one interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbDevice() {
        UsbInterface intf = new UsbInterface(0, 0, "palm", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "palm", 0, 100);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2109, 0x7638, 0, 0, 0, "stand-in",
                "palm sensor", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static void setDistanceOffset(int offset) {
        distanceOffset = offset;
    }

    /** The raw frame the sensor sends; null for no palm. A short frame makes a short read. */
    public static void setFrame(byte[] palmFrame) {
        frame = palmFrame;
    }

    /** Puts the palm in this image (scaled to 480x640, grey) over the sensor; null takes it away. */
    public static void setPalmImage(Bitmap image) {
        if (image == null) {
            setFrame(null);
            return;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(image, 480, 640, true);
        int[] px = new int[480 * 640];
        scaled.getPixels(px, 0, 480, 0, 0, 480, 640);
        byte[] grey = new byte[px.length];
        for (int i = 0; i < px.length; i++) {
            grey[i] = (byte) ((Color.red(px[i]) + Color.green(px[i]) + Color.blue(px[i])) / 3);
        }
        setFrame(grey);
    }

    @Resetter
    public static void reset() {
        connected = true;
        distanceOffset = 20;
        frame = null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return connected;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        if (!connected) {
            return -1;
        }
        switch (request) {
            case GET_DEVICE_CFG:
                Arrays.fill(buffer, 0, 64, (byte) 0);
                buffer[11] = (byte) distanceOffset;
                return 64;
            case SET_CTL_STATE:
                Log.i(TAG, "SET_CTL_STATE " + value);
                return 0;
            case GET_PALM_HEIGHT:
                int height = frame != null ? 100 + distanceOffset : 900;
                buffer[0] = (byte) height;
                buffer[1] = (byte) (height >> 8);
                return 2;
            case GET_SINGLE_IMG:
                readPosition = frame != null ? 0 : -1;
                return frame != null ? 0 : -1;
            case SET_RGB_LED:
                Log.i(TAG, String.format("SET_RGB_LED wValue=0x%04x wIndex=%d data=%s", value, index,
                        Arrays.toString(Arrays.copyOf(buffer, length))));
                return length;
            default:
                return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return connected ? length : -1;
        }
        byte[] sending = frame;
        if (!connected || sending == null || readPosition < 0 || readPosition >= sending.length) {
            return -1;
        }
        int n = Math.min(length, sending.length - readPosition);
        System.arraycopy(sending, readPosition, buffer, 0, n);
        readPosition += n;
        return n;
    }
}

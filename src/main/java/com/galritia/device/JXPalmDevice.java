/*
 * Drives a USB palm sensor through the Android USB host API as a process-wide singleton.
 * openDevice must succeed first: it takes the device's first interface, records its bulk
 * endpoints, claims the interface, sends a control-state command and reads a 64-byte configuration
 * whose byte 11 becomes the distance bias. After that, vendor control transfers read the palm
 * height and set the LEDs. capture triggers a frame with a control command, then pulls the image
 * over the bulk IN endpoint in chunks. closeConnection closes the connection and clears the open
 * flag that capture checks.
 */
package com.galritia.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class JXPalmDevice {
    /**
     * Outcome codes for openDevice and capture; only SUCCESS means the call completed.
     */
    public enum DEVICE_ERROR {
        INTERFACE_NOT_FOUND,
        END_POINT_IN_NOT_FOUND,
        OPEN_DEVICE_FAIL,
        GET_CFG_FAIL,
        READ_IMAGE_ERROR,
        DEVICE_NOT_OPEN,
        RESET_POINT_CMD_FAIL,
        OPEN_IR_CMD_FAIL,
        CAPTURE_CMD_FAIL,
        SUCCESS
    }

    private final String TAG = JXPalmDevice.class.getSimpleName();
    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;

    private UsbEndpoint mUsbEpIn;
    private UsbEndpoint mUsbEpOut;

    private static final int PVD_RAW_IMG_COLS = 480;
    private static final int PVD_RAW_IMG_ROWS = 640;

    /**
     * Subtracted from the raw height in getDistance; it stays 20 until openDevice reads it from
     * the configuration.
     */
    private int mTofBias = 20;

    private static final int PVD_CMD_GET_PALM_HEIGHT = 50;
    private static final int PVD_CMD_GET_FW_VERSION = 32;
    private static final int PVD_CMD_RESET_DAT_EP = 0x1D;
    private static final int PVD_CMD_GET_DEVICE_CFG = 0x1E;
    private static final int PVD_CMD_GET_SINGLE_IMG = 0x10;
    private static final int PVD_CMD_SET_CTL_STATE = 34;
    private static final int PVD_CMD_SET_RGB_LED = 23;
    private static final int PVD_CMD_SET_IR_LED = 21;
    private byte[] mFvdParams;
    private byte[] mSerialNumber;
    private int mDeviceType = 0;
    /**
     * Static, so it describes the one shared instance; set only at the end of a full open and
     * cleared by closeConnection.
     */
    private static boolean isDeviceOpen = false;

    private UsbManager mUsbManager = null;
    private UsbInterface mUsbInterface = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;

    private static JXPalmDevice sPalmDevice = null;

    private JXPalmDevice() {

    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls get the
     * same object.
     */
    public static JXPalmDevice getInstance() {
        synchronized (JXPalmDevice.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXPalmDevice();
            }
            return sPalmDevice;
        }
    }

    public boolean isConnected() {
        return isDeviceOpen;
    }

    public synchronized DEVICE_ERROR openDevice(Context context, UsbDevice usbDevice) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.e(TAG, "getInterfaceCount " + usbDevice.getInterfaceCount());
        // The loop breaks on its first pass, so only interface 0 is ever used.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            mUsbInterface = usbDevice.getInterface(i);
            Log.e(TAG, "mUsbInterface class:" + mUsbInterface.getInterfaceClass());
            break;
        }
        if (mUsbInterface == null) {
            return DEVICE_ERROR.INTERFACE_NOT_FOUND;
        }
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint point = mUsbInterface.getEndpoint(i);
            Log.e(TAG, "mUsbInterface point " + point.getDirection() + " " + point.getType());
            // Only bulk endpoints are kept; when several share a direction, the last one seen
            // wins.
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                    mUsbEpIn = mUsbInterface.getEndpoint(i);
                } else {
                    mUsbEpOut = mUsbInterface.getEndpoint(i);
                }
            }
        }
        if (mUsbEpIn == null) {
            return DEVICE_ERROR.END_POINT_IN_NOT_FOUND;
        }
        mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
        if (mUsbDeviceConnection == null) {
            return DEVICE_ERROR.OPEN_DEVICE_FAIL;
        }
        // The force flag makes Android detach any kernel driver bound to the interface before
        // claiming it.
        if (mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
            Log.e(TAG, "找到设备接口");
        } else {
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.OPEN_DEVICE_FAIL;
        }
        setCtlState();
        byte[] cfg = getDeviceCfg();
        if (cfg == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return DEVICE_ERROR.GET_CFG_FAIL;
        }
        // The mask reads the byte as unsigned, so the bias ranges from 0 to 255.
        mTofBias = cfg[11] & 0xFF;
        isDeviceOpen = true;
        return DEVICE_ERROR.SUCCESS;
    }

    private byte[] getDeviceCfg() {
        byte[] buffer = new byte[64];
        int nBytes = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
                PVD_CMD_GET_DEVICE_CFG, 0, 0, buffer, 64, 2000);
        Log.e(TAG, "getDeviceCfg length " + 64 + " " + nBytes);
        if (nBytes != 64) {
            return null;
        } else {
            return buffer;
        }
    }

    /**
     * The transfer result is only logged; the method returns 0 either way and openDevice ignores
     * it.
     */
    private int setCtlState() {
        byte[] buffer = new byte[64];
        int nBytes = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                PVD_CMD_SET_CTL_STATE, 0x01, 0, buffer, 0, 2000);
        Log.e(TAG, "setCtlState " + buffer.length + " " + nBytes);
        return 0;
    }

    public int setGPIOState(byte enIrLed, byte rLed, byte bLed) {
        byte[] wBuf = new byte[3];
        wBuf[0] = enIrLed;
        wBuf[1] = rLed;
        wBuf[2] = bLed;
        return mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                PVD_CMD_SET_RGB_LED, 0, 0, wBuf, wBuf.length, 2000);
    }

    /**
     * Green sets the high byte of wValue, red the low byte, and blue goes in wIndex. For example,
     * red and green on with blue off sends wValue 0x0101 and wIndex 0. The length is 0, so no data
     * stage is sent.
     */
    public int setRGBState(boolean isRed, boolean isGreen, boolean isBlue) {
        byte[] buffer = new byte[]{0x00, 0x01, 0x00};
        int wValue = 0;
        int wIndex = isBlue ? 1 : 0;
        if (isGreen) {
            wValue = isRed ? 0x0101 : 0x0100;
        } else {
            wValue = isRed ? 0x0001 : 0;
        }
        return mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                PVD_CMD_SET_RGB_LED, wValue, wIndex, buffer, 0, 2000);
    }

    /**
     * Returns -1 if the two-byte read comes up short; otherwise the result is clamped to the range
     * 30 to 800.
     */
    public int getDistance() {
        byte[] data = new byte[2];
        int nBytes = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
                PVD_CMD_GET_PALM_HEIGHT, 0, 0, data, data.length, 2000);
        if (nBytes != data.length) {
            return -1;
        }
        // Little-endian 16-bit value: bytes 0x64,0x01 give 356, and with a bias of 20 the method
        // returns 336.
        int height = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        return Math.max(Math.min(height - mTofBias, MAX_DISTANCE), MIN_DISTANCE);
    }

    /**
     * Writes length bytes into yuvBuf starting at index 0, so yuvBuf must hold at least length
     * bytes.
     */
    public DEVICE_ERROR capture(byte[] yuvBuf, int length) {
        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN;
        }
        int ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2_000);
        Log.e(TAG, "PVD_CMD_GET_SINGLE_IMG controlTransfer " + ret);
        if (ret < 0) {
            return DEVICE_ERROR.CAPTURE_CMD_FAIL;
        }
        // Reads in 16384-byte pieces: a 480x640 frame of 307200 bytes takes 18 full pieces and a
        // final piece of 12288.
        int SEGMENT_LENGTH = 64 * 256;
        byte[] imgData = new byte[SEGMENT_LENGTH];
        int sum = 0;
        while (sum < length) {
            int left = length - sum;
            int total = 0;
            if (left > SEGMENT_LENGTH) {
                total = SEGMENT_LENGTH;
            } else {
                total = left;
            }
            //读取设备内图像数据
            int nBytes = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, imgData, total, 8000);
            // A -1 transfer stops reading, and the short total then returns READ_IMAGE_ERROR.
            if (nBytes == -1) {
                break;
            } else {
                System.arraycopy(imgData, 0, yuvBuf, sum, nBytes);
                sum += nBytes;
            }
        }
        if (sum != length) {
            return DEVICE_ERROR.READ_IMAGE_ERROR;
        }
        return DEVICE_ERROR.SUCCESS;
    }

    /**
     * A repeated call finds the connection already null and only clears the flag.
     */
    public void closeConnection() {
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        isDeviceOpen = false;
    }

}

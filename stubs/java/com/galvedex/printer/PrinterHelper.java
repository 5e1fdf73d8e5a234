package com.galvedex.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the receipt printer (a device) and the vendor's helper that drives it. It holds
 * only the members that IminPrinterPlugin calls. Its status is -1 (not connected) until
 * initPrinterService binds it, and 0 (ready) after. It logs every step under the tag
 * "PrinterHelper" and writes each printed bitmap as receipt-N.png into the folder named by the
 * system property "printer.output.dir" (the working folder when unset).
 */
public class PrinterHelper {
    private static final String TAG = "PrinterHelper";
    private static PrinterHelper instance;
    private int status = -1;
    private int qrCodeSize = 1;
    private int printed = 0;

    public static synchronized PrinterHelper getInstance() {
        if (instance == null) {
            instance = new PrinterHelper();
        }
        return instance;
    }

    public void initPrinterService(Context context) {
        status = 0;
        Log.i(TAG, "initPrinterService: bound, status 0");
    }

    public int getPrinterStatus() {
        return status;
    }

    public void printBitmap(Bitmap bitmap, IWirelessPrintResult callback) throws IOException {
        File file = new File(System.getProperty("printer.output.dir", "."), "receipt-" + (++printed) + ".png");
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i(TAG, "printBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + file.getPath());
    }

    public void printAndFeedPaper(int lines) {
        Log.i(TAG, "printAndFeedPaper " + lines);
    }

    public void setQrCodeSize(int size) {
        qrCodeSize = size;
        Log.i(TAG, "setQrCodeSize " + size);
    }

    public void printQrCodeWithAlign(String text, int align, IWirelessPrintResult callback) {
        Log.i(TAG, "printQrCodeWithAlign \"" + text + "\" size " + qrCodeSize + " align " + align);
    }

    public void partialCut() {
        Log.i(TAG, "partialCut");
    }
}

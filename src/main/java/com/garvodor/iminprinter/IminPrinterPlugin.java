/*
 * Exposes a Capacitor plugin that draws receipt-style tickets into a bitmap and sends them to a
 * thermal printer through the PrinterHelper singleton. load initializes the printer service; each
 * print method first asks for the printer status, turns a nonzero code into a readable message,
 * and otherwise reads string fields from the JavaScript call. It then draws a logo, a title and
 * label/value rows onto a 576-pixel-wide canvas while advancing a running baseline, crops the
 * canvas to the used height and prints it. Each shown path ends with call.resolve carrying a
 * numeric status, 1 for success and 0 for failure, so callers must check that field rather than
 * expect a rejected promise.
 */
package com.garvodor.iminprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.galvedex.printer.PrinterHelper;

@CapacitorPlugin(name = "IminPrinter")
public class IminPrinterPlugin extends Plugin {
    private static final String TAG = "TextPicFragment";
    public static int fontSize = 40;  // 设置字体大小
    public static int lineSpace = 1;
    public static int font = 0;
    public static int mAlignment = 0;
    public static int textSpace = 0;
    public static int carrierFont = 0;
    public static String carrierFontStr = "";
    /**
     * Holds the echo helper that the echo plugin method delegates to.
     */
    private IminPrinter implementation = new IminPrinter();

    @Override
    public void load() {
        super.load();
        // Runs once when Capacitor loads the plugin, so the printer service is initialized before
        // any plugin method reaches PrinterHelper.
        PrinterHelper.getInstance().initPrinterService(getContext());
    }

    @PluginMethod
    public void echo(PluginCall call) {
        // A missing "value" key gives null, which is passed straight through to the helper and
        // back to the caller.
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void printText(PluginCall call) {
        // Only status 0 lets printing go ahead; any other code resolves with status 0 and a
        // message and returns before any drawing.
        int status = PrinterHelper.getInstance().getPrinterStatus();
        if (status != 0) {
            String errorMsg;
            switch (status) {
                // Codes 1 and -1 share one message; any code not listed falls to the default
                // branch, which puts the raw number in the text.
                case 1:
                case -1:
                    errorMsg = "The printer is not connected or powered on";
                    break;
                case 7:
                    errorMsg = "No Paper Feed. Please load new paper roll.";
                    break;
                case 8:
                    errorMsg = "Paper Running Out. Please load new paper roll.";
                    break;
                case 3:
                    errorMsg = "Printer cover is open. Please close it.";
                    break;
                default:
                    errorMsg = "Unknown printer status: " + status + ". Please contact support.";
                    break;
            }
            Log.e("Printer", "Cannot print: Status = " + status);
            JSObject ret = new JSObject();
            ret.put("message", errorMsg);
            ret.put("status", 0);
            call.resolve(ret);
            return;
        }
        // Each field falls back to its default when the key is missing; shift defaults to "1" and
        // match_amount to "0", the rest to empty strings.
        String storeName = call.getString("storeName", "");
        String time_checkin = call.getString("time_checkin", "");
        String customer_name = call.getString("customer_name", "");
        String app_id = call.getString("app_id", "");
        String shift = call.getString("shift", "1");
        String match_amount = call.getString("match_amount", "0");
        String checkin_id = call.getString("checkin_id", "");
        String countMatch = call.getString("countMatch", "");

        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // Sets the pixel width of the printed image; every centered or right-aligned x
            // position below is computed against this value.
            int canvasWidth = 576;
            int startY = 0;

            // Hiển thị logo
            Bitmap logo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.black_logo);
            // Scales to exactly 130 by 100 pixels whatever the source aspect ratio, which fixes
            // the logo offset and the first text baseline.
            Bitmap resizedLogo = Bitmap.createScaledBitmap(logo, 130, 100, true
            );

            // Tạo bitmap với chiều cao cố định hoặc ước tính
            int initialHeight = 1000; // Tạm thời đặt chiều cao lớn để tính toán
            // The canvas is drawn at a fixed 1000-pixel height and cropped later; if startY plus 5
            // ever exceeds 1000, the crop throws and the catch below reports "Print failed".
            Bitmap tempBitmap = Bitmap.createBitmap(canvasWidth, initialHeight, Bitmap.Config.RGB_565);
            Canvas tempCanvas = new Canvas(tempBitmap);
            // A new RGB_565 bitmap starts with all-zero pixels, which is black, so it is filled
            // white first to keep unpainted areas blank on paper.
            tempCanvas.drawColor(Color.WHITE);

            // Centers the logo: (576 - 130) / 2 = 223.
            int logoX = (canvasWidth - resizedLogo.getWidth()) / 2;
            tempCanvas.drawBitmap(resizedLogo, logoX, startY, null);
            // With the 100-pixel logo and a 30-pixel gap, the title baseline lands at y = 130.
            startY += resizedLogo.getHeight() + 30;
            int lineHeight = 40;


            // Vẽ tiêu đề chính
            paint.setTextSize(50);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            String title = "CMD-Tech";
            float titleWidth = paint.measureText(title);
            // drawText takes y as the text baseline, so each row's glyphs sit above its startY
            // value.
            tempCanvas.drawText(title, (canvasWidth - titleWidth) / 2, startY, paint);

           paint.setTextSize(28);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));


            // The size and typeface are set before measuring, because measureText uses the paint's
            // current settings.
            float timeWidth = paint.measureText(time_checkin);
            // The compound assignment inside the argument moves startY to 174 before drawing, and
            // the next line adds 40 more, putting the separator at 214.
            tempCanvas.drawText(time_checkin, canvasWidth - timeWidth, startY += lineHeight + 4, paint);

            startY += lineHeight;
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            String separator = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
            float separatorWidth = paint.measureText(separator);
            tempCanvas.drawText(separator, (canvasWidth - separatorWidth) / 2, startY, paint);

            // Vẽ các dòng dữ liệu khác
            paint.setTextSize(28);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

            startY += lineHeight + 4;
            tempCanvas.drawText("Store Name:", 0, startY, paint);
            // Right-aligns each value by starting it at 576 minus its measured width; a value
            // wider than 576 pixels gets a negative x and its left part is cut off.
            tempCanvas.drawText(storeName, canvasWidth - paint.measureText(storeName), startY, paint);
            startY += lineHeight + 4;
            tempCanvas.drawText("Customer:", 0, startY, paint);
            tempCanvas.drawText(customer_name, canvasWidth - paint.measureText(customer_name), startY, paint);

            startY += lineHeight + 4;
            tempCanvas.drawText("App ID:", 0, startY, paint);
            tempCanvas.drawText(app_id, canvasWidth - paint.measureText(app_id), startY, paint);

            startY += lineHeight + 4;
            tempCanvas.drawText("Shift:", 0, startY, paint);
            tempCanvas.drawText(shift, canvasWidth - paint.measureText(shift), startY, paint);
            // TextUtils.isEmpty is true for null or "", so the row is skipped and every later
            // baseline moves up by 44.
            if (!TextUtils.isEmpty(countMatch)) {
                startY += lineHeight + 4;
                tempCanvas.drawText("Matching Count:", 0, startY, paint);
                tempCanvas.drawText(countMatch, canvasWidth - paint.measureText(countMatch), startY, paint);
            }


            paint.setTextSize(70);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // With the count row the amount baseline is 478, without it 434, so the crop heights
            // below are 483 or 439.
            startY += lineHeight + 4;

            float amountWidth = paint.measureText(match_amount);
            tempCanvas.drawText(match_amount, (canvasWidth - amountWidth) / 2, startY, paint);


            // Tính toán chiều cao cuối cùng dựa trên startY thực tế
            int finalHeight = startY + 5; // Thêm padding dưới cùng
            // Crops to the rows actually drawn; the extra 5 pixels keep glyph descenders below the
            // last baseline.
            Bitmap finalBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, canvasWidth, finalHeight);
            // The calls must stay in this order: print the image, feed, set the QR size before the
            // QR code so that size applies, feed, then cut.
            PrinterHelper.getInstance().printBitmap(finalBitmap, null);
            PrinterHelper.getInstance().printAndFeedPaper(20);
            PrinterHelper.getInstance().setQrCodeSize(12);
            // Encodes checkin_id as the QR payload, so an empty default still prints a code.
            PrinterHelper.getInstance().printQrCodeWithAlign(checkin_id, 1, null);
            PrinterHelper.getInstance().printAndFeedPaper(40);
            PrinterHelper.getInstance().partialCut();
            JSObject ret = new JSObject();
            ret.put("status", 1);
            ret.put("message", "Print success");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Print failed", e);
            JSObject ret = new JSObject();
            ret.put("status", 0);
            ret.put("message", "Print failed");
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void printClockInStaff(PluginCall call) {
        int status = PrinterHelper.getInstance().getPrinterStatus();
        // Logs the status on every call, including status 0.
        Log.e("printClockInStaff: ", "status" + status);
        if (status == 0) {
            String storeName = call.getString("storeName", "");
            String time_checkin = call.getString("time_checkin", "");
            String staff_name = call.getString("staff_name", "");
            String shiftName = call.getString("shiftName", "");

            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                // Follows the same layout as printText: a 576-pixel width, a 130 by 100 logo and a
                // first baseline at 130.
                int canvasWidth = 576;
                int startY = 0;

                // Hiển thị logo
                Bitmap logo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.black_logo);
                Bitmap resizedLogo = Bitmap.createScaledBitmap(logo, 130, 100, true
                );

                // Tạo bitmap với chiều cao cố định hoặc ước tính
                int initialHeight = 1000; // Tạm thời đặt chiều cao lớn để tính toán
                Bitmap tempBitmap = Bitmap.createBitmap(canvasWidth, initialHeight, Bitmap.Config.RGB_565);
                Canvas tempCanvas = new Canvas(tempBitmap);
                tempCanvas.drawColor(Color.WHITE);

                int logoX = (canvasWidth - resizedLogo.getWidth()) / 2;
                tempCanvas.drawBitmap(resizedLogo, logoX, startY, null);
                startY += resizedLogo.getHeight() + 30;
                int lineHeight = 40;


                // Vẽ tiêu đề chính
                paint.setTextSize(50);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                String title = "CMD-Tech";
                float titleWidth = paint.measureText(title);
                tempCanvas.drawText(title, (canvasWidth - titleWidth) / 2, startY, paint);

                // Without the timestamp row used in printText, the separator sits at 170, and the
                // four rows follow at 214, 258, 302 and 346.
                startY += lineHeight;
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                String separator = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
                float separatorWidth = paint.measureText(separator);
                tempCanvas.drawText(separator, (canvasWidth - separatorWidth) / 2, startY, paint);

                // Vẽ các dòng dữ liệu khác
                paint.setTextSize(28);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

                startY += lineHeight + 4;
                tempCanvas.drawText("Store Name:", 0, startY, paint);
                tempCanvas.drawText(storeName, canvasWidth - paint.measureText(storeName), startY, paint);
                startY += lineHeight + 4;
                tempCanvas.drawText("Staff:", 0, startY, paint);
                tempCanvas.drawText(staff_name, canvasWidth - paint.measureText(staff_name), startY, paint);

                startY += lineHeight + 4;
                tempCanvas.drawText("Shift:", 0, startY, paint);
                tempCanvas.drawText(shiftName, canvasWidth - paint.measureText(shiftName), startY, paint);

                startY += lineHeight + 4;
                tempCanvas.drawText("Time check-in::", 0, startY, paint);
                tempCanvas.drawText(time_checkin, canvasWidth - paint.measureText(time_checkin), startY, paint);

                // Tính toán chiều cao cuối cùng dựa trên startY thực tế
                int finalHeight = startY + 5; // Thêm padding dưới cùng
                // Crops to 351 pixels (346 + 5), well inside the 1000-pixel canvas, since this
                // layout has a fixed number of rows.
                Bitmap finalBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, canvasWidth, finalHeight);
                PrinterHelper.getInstance().printBitmap(finalBitmap, null);
                // This ticket has no QR code, so the image is followed directly by a feed and a
                // cut.
                PrinterHelper.getInstance().printAndFeedPaper(40);
                PrinterHelper.getInstance().partialCut();

                JSObject ret = new JSObject();
                ret.put("message", "Print success");
                ret.put("status", 1); // Giả sử status 1 là thành công
                call.resolve(ret);
            } catch (Exception e) {
                JSObject ret = new JSObject();
                ret.put("status", 0);
                ret.put("message", "Print failed");
                call.resolve(ret);
            }
        } else {
            String errorMsg;
            // Repeats the same status-to-message mapping as printText; any change to the codes
            // must be made in both places.
            switch (status) {
                case 1:
                case -1:
                    errorMsg = "The printer is not connected or powered on";
                    break;
                case 7:
                    errorMsg = "No Paper Feed. Please load new paper roll.";
                    break;
                case 8:
                    errorMsg = "Paper Running Out. Please load new paper roll.";
                    break;
                case 3:
                    errorMsg = "Printer cover is open. Please close it.";
                    break;
                default:
                    errorMsg = "Unknown printer status: " + status + ". Please contact support.";
                    break;
            }
            Log.e("Printer", "Cannot print: Status = " + status);
            JSObject ret = new JSObject();
            ret.put("message", errorMsg);
            ret.put("status", 0);
            call.resolve(ret);
        }
    }


}

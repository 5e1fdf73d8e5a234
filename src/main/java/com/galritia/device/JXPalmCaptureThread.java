/*
 * Polls the palm device on a background thread and smooths each distance reading. While the
 * smoothed value lies inside a capture window, it grabs a frame, rotates it through the native
 * library and hands it to a listener. run loops until cancel sets the volatile flag. cancel then
 * waits up to five seconds on a latch that run counts down when it leaves the loop, so the caller
 * knows capturing has stopped.
 */
package com.galritia.device;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmCaptureThread implements Runnable {
    private PalmCaptureListener palmCaptureListener;
    private final int WIDTH = 480;
    private final int HEIGHT = 640;

    /**
     * Carries the previous smoothed value between loop passes; it is not reset when run starts
     * again.
     */
    private float mLastDistance = 0;
    private volatile boolean isCancel = false;
    private CountDownLatch countDownLatch = null;

    public interface PalmCaptureListener {
        void onDistance(float distance);

        void onCapture(int result, byte[] palmImage);
    }

    public void setPalmCaptureListener(PalmCaptureListener listener) {
        this.palmCaptureListener = listener;
    }

    /**
     * If run has not yet created the latch, this returns at once without waiting; the five-second
     * timeout or an interrupt also returns while the loop may still be running.
     */
    public void cancel() {
        isCancel = true;
        if (countDownLatch != null) {
            try {
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("capture-thread");
        isCancel = false;
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            int sleepTime = 20;
            int distance = JXPalmDevice.getInstance().getDistance();
            // getDistance clamps its result to at least 30, so 30 means the palm is at or below
            // the minimum; such a reading is skipped without changing the smoothed value.
            if (distance == 30) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Exponential smoothing of the measured distance
            float fDistance = distance * 0.24F + mLastDistance * 0.76F;
            if (palmCaptureListener != null) {
                palmCaptureListener.onDistance(fDistance);
            }
            mLastDistance = fDistance;
            // Example: starting from 0, a steady reading of 100 gives 24 and then 42.24, so
            // capture starts on the second pass; the window excludes both 30 and 200.
            if (fDistance > 30 && fDistance < 200) {
                byte[] imgBuf = new byte[WIDTH * HEIGHT];
                JXPalmDevice.DEVICE_ERROR ec = JXPalmDevice.getInstance().capture(imgBuf, WIDTH * HEIGHT);
                if (ec.equals(JXPalmDevice.DEVICE_ERROR.SUCCESS)) {
                    byte[] palmImage = new byte[WIDTH * HEIGHT];
                    JXPalmInstance.rotate(imgBuf, palmImage);
                    if (palmCaptureListener != null) {
                        palmCaptureListener.onCapture(0, palmImage);
                    }
                }
                // The slower 50 ms pace follows every in-window pass, whether or not the capture
                // succeeded.
                sleepTime = 50;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Counted down only after the loop exits, which is what cancel waits for.
        countDownLatch.countDown();
    }


}
